/*
 * Holds one module context and builds a controller from it on demand. LocationEngineService calls
 * the public method once for each factory on every engine setup. When the context is null it
 * returns null instead of calling the subclass, and the service skips null results.
 */
package com.draradex.locationengine.apklib;

import com.draradex.locationengine.lib.LocationEngine;
import com.draradex.locationengine.lib.LocationEngineModule;
import com.draradex.locationengine.lib.LocationEngineModuleContext;
import com.draradex.locationengine.lib.statemachine.StateMachine;

public abstract class LocationEngineServiceControllerFactory<T extends LocationEngineModuleContext, V extends LocationEngineServiceController<T, ? extends LocationEngineModule<T, ? extends StateMachine<T>>>> {
	
	T mLocationEngineModuleContext;
	
	public LocationEngineServiceControllerFactory(T locationEngineModuleContext) {
		
		mLocationEngineModuleContext = locationEngineModuleContext;
	}
	
	public V createLocationEngineServiceController(LocationEngineService locationEngineService, LocationEngine locationEngine) {
		
		return mLocationEngineModuleContext != null? createLocationEngineServiceController(mLocationEngineModuleContext, locationEngineService, locationEngine): null;
	}
	
	protected abstract V createLocationEngineServiceController(T locationEngineModuleContext, LocationEngineService locationEngineService, LocationEngine locationEngine);
}
