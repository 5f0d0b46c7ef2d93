/*
 * Concrete engine application that keeps debug mode off and registers the geofence service
 * controller factory as its only factory. The factory is built from the shared base context and
 * the application context that the parent constructor passes in.
 */
package com.draradex.locationengine.apklib;

import android.content.Context;

import com.draradex.locationengine.apklib.geofence.LocationEngineGeofenceServiceControllerFactory;
import com.draradex.locationengine.lib.LocationEngineBaseContext;

import java.util.ArrayList;
import java.util.List;

public class DefaultLocationEngineApplication extends LocationEngineApplication {

    public DefaultLocationEngineApplication(final Context context) {
        super(context);
    }

    protected List<LocationEngineServiceControllerFactory> createLocationEngineServiceControllerFactories(final LocationEngineBaseContext baseContext, final Context applicationContext) {

        // A capacity of one matches the single factory added below. The parent keeps this list
        // exactly as it is returned.
        final List<LocationEngineServiceControllerFactory> factories = new ArrayList<LocationEngineServiceControllerFactory>(1);

        factories.add(new LocationEngineGeofenceServiceControllerFactory(baseContext, applicationContext));

        return factories;
    }

    @Override
    protected boolean getDebug() {
        return false;
    }
}
