/*
 * Builds one geofence context with a new data service, the manager instance for the application
 * context and a default geofence service. It hands that context to the base factory, which
 * supplies it when creating controllers.
 */
package com.draradex.locationengine.apklib.geofence;

import android.content.Context;

import com.draradex.locationengine.apklib.LocationEngineService;
import com.draradex.locationengine.apklib.LocationEngineServiceControllerFactory;
import com.draradex.locationengine.lib.LocationEngine;
import com.draradex.locationengine.lib.LocationEngineBaseContext;
import com.draradex.locationengine.lib.geofence.LocationEngineGeofenceContext;
import com.draradex.locationengine.lib.geofence.LocationEngineGeofenceModule;
import com.draradex.locationengine.lib.geofence.data.GeofenceDataService;

/**
 * Factory that builds the geofence context and creates geofence service controllers.
 *
 */
public class LocationEngineGeofenceServiceControllerFactory extends
		LocationEngineServiceControllerFactory<LocationEngineGeofenceContext, LocationEngineGeofenceServiceController> {

	public LocationEngineGeofenceServiceControllerFactory(LocationEngineBaseContext locationEngineContext,
			Context applicationContext) {
		// The context is built once in the constructor, so every controller from this factory
		// shares the same data service and manager.
		super(new LocationEngineGeofenceContext.Builder(locationEngineContext)
				.setGeofenceDataService(new GeofenceDataService())
				.setGeofenceManager(DefaultGeofenceManager.getInstance(applicationContext))
				.setLocationEngineGeofenceService(new DefaultLocationEngineGeofenceService()).build());
	}

	@Override
	protected LocationEngineGeofenceServiceController createLocationEngineServiceController(
			LocationEngineGeofenceContext context, LocationEngineService locationEngineService,
			LocationEngine locationEngine) {
		// Each controller gets a new module over that shared context.
		return new LocationEngineGeofenceServiceController(context, new LocationEngineGeofenceModule(context),
				locationEngineService, locationEngine);
	}

}
