/*
 * Base application object whose constructor does four things in order. It builds the engine's
 * shared base context from Android-backed data services, asks the subclass for its service
 * controller factories, opens the client database and publishes itself as the static instance.
 * Subclasses choose the factories and may override getDebug or createBaseContext. Both hooks run
 * from the base constructor, before any subclass field initializers have run, so overrides must
 * not depend on subclass fields.
 */
package com.draradex.locationengine.apklib;

import android.content.Context;

import com.draradex.locationengine.apklib.concurrent.DefaultNetworkLocationRunnerServiceFactory;
import com.draradex.locationengine.apklib.concurrent.DefaultRunnerServiceFactory;
import com.draradex.locationengine.apklib.concurrent.DefaultScheduledRunnerServiceFactory;
import com.draradex.locationengine.apklib.data.DefaultBatteryDataService;
import com.draradex.locationengine.apklib.data.DefaultLocationDataService;
import com.draradex.locationengine.apklib.data.DefaultLocationGroundTruthDataService;
import com.draradex.locationengine.apklib.data.DefaultNetworkLocationDataService;
import com.draradex.locationengine.apklib.data.DefaultPassiveLocationDataService;
import com.draradex.locationengine.apklib.data.DefaultProximityDataService;
import com.draradex.locationengine.apklib.data.DefaultSensorDataService;
import com.draradex.locationengine.apklib.data.DefaultSignificantMotionDataService;
import com.draradex.locationengine.apklib.data.DefaultWakeLockDataService;
import com.draradex.locationengine.apklib.data.DefaultWifiScanDataService;
import com.draradex.locationengine.lib.LocationEngineBaseContext;
import com.draradex.locationengine.lib.data.ErrorDataService;

import java.util.List;

public abstract class LocationEngineApplication {

    protected LocationEngineApplication(final Context context) {

        // Every service and the database receive only the application context. Nothing built here
        // is handed the possibly shorter-lived context the caller passed in.
        final Context applicationContext = context.getApplicationContext();

        mBaseContext = createBaseContext(applicationContext);

        // This call must come after the base context exists, because the factories are built from
        // it.
        mLocationEngineServiceControllerFactories =
                createLocationEngineServiceControllerFactories(mBaseContext, applicationContext);

        // initialize the database
        LocationEngineDatabase.getInstance(applicationContext);

        // The static instance is assigned last. getInstance returns null until some constructor
        // has finished, and a later construction replaces the earlier instance.
        sInstance = this;
    }

    protected LocationEngineBaseContext createBaseContext(final Context applicationContext) {

        // Each call creates new instances of every data service and runner factory, so two calls
        // give two unshared sets. The debug flag comes from the overridable getDebug.
        return new LocationEngineBaseContext.Builder()
                .setDebug(getDebug())
                .setBatteryDataService(new DefaultBatteryDataService(applicationContext))
                .setErrorDataService(new ErrorDataService<>())
                .setLocationDataService(new DefaultLocationDataService(applicationContext))
                .setLocationEngineProperties(new DefaultLocationEngineProperties(applicationContext))
                .setLocationEngineSimpleDataStore(
                        new DefaultLocationEngineSimpleDataStore(applicationContext))
                .setLocationGroundTruthDataService(
                        new DefaultLocationGroundTruthDataService(applicationContext))
                .setNetworkLocationDataService(new DefaultNetworkLocationDataService(applicationContext))
                .setPassiveLocationDataService(new DefaultPassiveLocationDataService(applicationContext))
                .setProximityDataService(new DefaultProximityDataService(applicationContext))
                .setNetworkLocationRunnerServiceFactory(
                        new DefaultNetworkLocationRunnerServiceFactory(applicationContext))
                .setRunnerServiceFactory(new DefaultRunnerServiceFactory(applicationContext))
                .setScheduledRunnerServiceFactory(
                        new DefaultScheduledRunnerServiceFactory(applicationContext))
                .setSensorDataService(new DefaultSensorDataService(applicationContext))
                .setSignificantMotionDataService(new DefaultSignificantMotionDataService(applicationContext))
                .setWakeLockDataService(new DefaultWakeLockDataService(applicationContext))
                .setWifiScanDataService(new DefaultWifiScanDataService(applicationContext)).build();
    }

    /**
     * Called once from the constructor with the freshly built base context. The returned list is
     * stored and handed out unchanged by getLocationEngineServiceControllerFactories.
     */
    protected abstract List<LocationEngineServiceControllerFactory> createLocationEngineServiceControllerFactories(
            LocationEngineBaseContext baseContext, Context applicationContext);

    protected boolean getDebug() {

        return false;
    }

    public final LocationEngineBaseContext getBaseContext() {
        return mBaseContext;
    }

    /**
     * @return the mLocationEngineServiceControllerFactories
     */
    public final List<LocationEngineServiceControllerFactory> getLocationEngineServiceControllerFactories() {
        return mLocationEngineServiceControllerFactories;
    }

    /**
     * @return the sInstance
     */
    public static LocationEngineApplication getInstance() {
        return sInstance;
    }

    /**
     * Written only by the constructor and read through getInstance.
     */
    static LocationEngineApplication sInstance;

    final LocationEngineBaseContext mBaseContext;

    final List<LocationEngineServiceControllerFactory> mLocationEngineServiceControllerFactories;
}
