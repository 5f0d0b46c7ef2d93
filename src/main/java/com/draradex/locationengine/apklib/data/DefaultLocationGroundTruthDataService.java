/*
 * Supplies GPS fixes as ground-truth data while started, using the same single-listener lifecycle
 * as the other provider services. The error service comes from onLocationEngineContext and must be
 * present before onStart will register anything. Fixes reach broadcastGroundTruthLocationData,
 * which is given to ProviderLocationListener.request together with the GPS provider name and the
 * fine-location permission. onStop and the destroy hook pass the location manager back to the
 * listener they release.
 */
package com.draradex.locationengine.apklib.data;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;

import com.draradex.locationengine.lib.LocationEngineContext;
import com.draradex.locationengine.lib.data.ErrorDataService;
import com.draradex.locationengine.lib.data.LocationGroundTruthDataService;
import com.draradex.logging.ConfigurableLevel;
import com.draradex.logging.LogUtils;

import java.util.Map;

/**
 * Provides GPS fixes as ground truth while started.
 *
 */
public class DefaultLocationGroundTruthDataService extends LocationGroundTruthDataService<LocationEngineContext> {
    static final String TAG = "DefaultLocationGroundTruthDataService";

    Context mContext;
    LocationManager mLocationManager;
    ErrorDataService mErrorDataService;
    /**
     * Set only between start and stop or destroy; it is the one listener registered with the
     * location manager.
     */
    ProviderLocationListener mLocationListener;

    /**
     * Constructs a default.
     *
     * @param context context
     */
    public DefaultLocationGroundTruthDataService(Context context) {
        mContext = context;
        // A null manager from getSystemService leaves the service inert, because onStart requires
        // the manager.
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /* (non-Javadoc)
     * @see com.draradex.locationengine.lib.data.LocationGroundTruthDataService#onLocationEngineContext(com.draradex.locationengine.lib.LocationEngineContext)
     */
    @Override
    protected void onLocationEngineContext(LocationEngineContext locationEngineContext) {
        mErrorDataService = locationEngineContext.getErrorDataService();
    }

    /* (non-Javadoc)
     * @see com.draradex.locationengine.lib.data.LocationGroundTruthDataService#onDestroyLocationGroundTruthDataService()
     */
    @Override
    protected void onDestroyLocationGroundTruthDataService() {
        ProviderLocationListener listener = mLocationListener;
        if (listener != null) {
            // The manager is passed before the fields are nulled a few lines down, so the listener
            // still receives the real instance.
            listener.destroy(mLocationManager);
            mLocationListener = null;
        }

        mErrorDataService = null;
        mLocationManager = null;
        mContext = null;
    }

    /* (non-Javadoc)
     * @see com.draradex.locationengine.lib.LocationEngineServiceComponent#onStart(java.util.Map)
     */
    @Override
    protected void onStart(Map<String, Object> args) {
        LogUtils.log(TAG, ConfigurableLevel.FINE, "starting");

        Context context = mContext;
        LocationManager locationManager = mLocationManager;
        ErrorDataService errorDataService = mErrorDataService;

        // Registers at most once per start/stop cycle. When any dependency is missing, nothing
        // happens and mLocationListener stays null, which lets a later start retry.
        if ((context != null) && (locationManager != null) && (errorDataService != null) && (mLocationListener == null)) {
            mLocationListener = ProviderLocationListener.request(TAG, context, locationManager, errorDataService,
                    LocationManager.GPS_PROVIDER, this::broadcastGroundTruthLocationData, Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    /* (non-Javadoc)
     * @see com.draradex.locationengine.lib.LocationEngineServiceComponent#onStop(java.util.Map)
     */
    @Override
    protected void onStop(Map<String, Object> args) {
        LogUtils.log(TAG, ConfigurableLevel.FINE, "stopping");

        LocationManager locationManager = mLocationManager;
        ProviderLocationListener listener = mLocationListener;

        // The listener is cleared only after stop has been called on it. If the manager is gone,
        // the listener is kept so the destroy hook can still release it.
        if ((locationManager != null) && (listener != null)) {
            listener.stop(locationManager);
            mLocationListener = null;
        }
    }
}
