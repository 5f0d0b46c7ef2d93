package com.draradex.locationengine.apklib.data;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Process;

import com.draradex.locationengine.apklib.util.ServiceUtils;
import com.draradex.locationengine.lib.LocationEngineContext;
import com.draradex.locationengine.lib.data.ErrorDataService;
import com.draradex.locationengine.lib.data.PassiveLocationDataService;
import com.draradex.locationengine.lib.model.ModelErrorData;
import com.draradex.logging.ConfigurableLevel;
import com.draradex.logging.LogUtils;

import java.util.Map;

/**
 * Provides the fixes other requests produce (passive provider), without asking for any itself.
 *
 */
public class DefaultPassiveLocationDataService extends PassiveLocationDataService<LocationEngineContext> {
    static final String TAG = "DefaultPassiveLocationDataService";

    Context mContext;
    LocationManager mLocationManager;
    ErrorDataService mErrorDataService;
    /**
     * Set only between start and stop or destroy; it is the one listener registered with the
     * location manager.
     */
    InternalLocationListener mLocationListener;

    /**
     * Constructs a default.
     *
     * @param context context
     */
    public DefaultPassiveLocationDataService(Context context) {
        mContext = context;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /* (non-Javadoc)
     * @see com.draradex.locationengine.lib.data.PassiveLocationDataService#onLocationEngineContext(com.draradex.locationengine.lib.LocationEngineContext)
     */
    @Override
    protected void onLocationEngineContext(LocationEngineContext locationEngineContext) {
        mErrorDataService = locationEngineContext.getErrorDataService();
    }

    /* (non-Javadoc)
     * @see com.draradex.locationengine.lib.data.PassiveLocationDataService#onDestroyPassiveLocationDataService()
     */
    @Override
    protected void onDestroyPassiveLocationDataService() {
        InternalLocationListener listener = mLocationListener;
        if (listener != null) {
            LocationManager locationManager = mLocationManager;
            if (locationManager != null)
                locationManager.removeUpdates(listener);

            listener.mService = null;
            mLocationListener = null;
        }

        mErrorDataService = null;
        mLocationManager = null;
        mContext = null;
    }

    /**
     * Receives and broadcasts fixes.
     *
     */
    static class InternalLocationListener implements LocationListener {

        DefaultPassiveLocationDataService mService;

        InternalLocationListener(DefaultPassiveLocationDataService service) {
            mService = service;
        }

        @Override
        public void onLocationChanged(Location location) {
            DefaultPassiveLocationDataService service = mService;
            // A fix that arrives after stop or destroy finds no service and is dropped.
            if (service != null && location != null) {
                LogUtils.log(TAG, ConfigurableLevel.FINE, "onLocationChanged");
                service.broadcastPassiveLocationData(ServiceUtils.toNetworkLocationData(TAG, location));
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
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

        if ((context != null) && (locationManager != null) && (errorDataService != null) && (mLocationListener == null)) {
            final String permission = Manifest.permission.ACCESS_FINE_LOCATION;
            if (context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
                try {
                    InternalLocationListener listener = new InternalLocationListener(this);
                    // Fixes are delivered on the looper of the thread that starts the service.
                    locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0L, 0.0F, listener);
                    mLocationListener = listener;
                }
                catch (Exception ex) {
                    LogUtils.severe(TAG, ex);
                    errorDataService.broadcastErrorData(new ModelErrorData(ex));
                }
            }
            else
                errorDataService.broadcastErrorData(new ModelErrorData("Permission not granted: " + permission));
        }
    }

    /* (non-Javadoc)
     * @see com.draradex.locationengine.lib.LocationEngineServiceComponent#onStop(java.util.Map)
     */
    @Override
    protected void onStop(Map<String, Object> args) {
        LogUtils.log(TAG, ConfigurableLevel.FINE, "stopping");

        LocationManager locationManager = mLocationManager;
        InternalLocationListener listener = mLocationListener;

        if ((locationManager != null) && (listener != null)) {
            try {
                locationManager.removeUpdates(listener);
            }
            catch (Exception ex) {
                LogUtils.severe(TAG, ex);
            }
            // The back-reference is cut so a fix already in flight is ignored.
            listener.mService = null;
            mLocationListener = null;
        }
    }
}
