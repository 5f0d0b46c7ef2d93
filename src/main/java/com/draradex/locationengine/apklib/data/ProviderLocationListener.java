package com.draradex.locationengine.apklib.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Process;

import com.draradex.locationengine.apklib.util.ServiceUtils;
import com.draradex.locationengine.lib.data.ErrorDataService;
import com.draradex.locationengine.lib.model.ModelErrorData;
import com.draradex.locationengine.lib.model.ModelLocationData;
import com.draradex.logging.ConfigurableLevel;
import com.draradex.logging.LogUtils;

/**
 * The one listener a location data service registers with the location manager between start and
 * stop or destroy: it turns each fix of its provider into a model and hands it to the service's
 * broadcast.
 *
 */
class ProviderLocationListener implements LocationListener {

    /**
     * The service's broadcast for the fixes of its provider.
     */
    interface Broadcaster {
        void broadcast(ModelLocationData locationData);
    }

    final String mTag;
    /**
     * The back-reference to the service; stop and destroy clear it.
     */
    Broadcaster mBroadcaster;

    ProviderLocationListener(String tag, Broadcaster broadcaster) {
        mTag = tag;
        mBroadcaster = broadcaster;
    }

    /**
     * Asks for the provider's updates if one of the permissions is granted; a missing permission or
     * a failure goes to the error data service.
     *
     * @return the registered listener, or null
     */
    static ProviderLocationListener request(String tag, Context context, LocationManager locationManager, ErrorDataService errorDataService,
                                            String provider, Broadcaster broadcaster, String... permissions) {
        for (String permission : permissions) {
            if (context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
                try {
                    ProviderLocationListener listener = new ProviderLocationListener(tag, broadcaster);
                    // Fixes are delivered on the looper of the thread that starts the service.
                    locationManager.requestLocationUpdates(provider, 0L, 0.0F, listener);
                    return listener;
                }
                catch (Exception ex) {
                    LogUtils.severe(tag, ex);
                    errorDataService.broadcastErrorData(new ModelErrorData(ex));
                    return null;
                }
            }
        }

        errorDataService.broadcastErrorData(new ModelErrorData("Permission not granted: " + permissions[0]));
        return null;
    }

    /**
     * Removes the updates, logging a failure, and cuts the back-reference so a fix already in
     * flight is ignored.
     */
    void stop(LocationManager locationManager) {
        try {
            locationManager.removeUpdates(this);
        }
        catch (Exception ex) {
            LogUtils.severe(mTag, ex);
        }
        mBroadcaster = null;
    }

    /**
     * Removes the updates if the location manager is still there, and cuts the back-reference.
     */
    void destroy(LocationManager locationManager) {
        if (locationManager != null)
            locationManager.removeUpdates(this);

        mBroadcaster = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        Broadcaster broadcaster = mBroadcaster;
        // A fix that arrives after stop or destroy finds no service and is dropped.
        if (broadcaster != null && location != null) {
            LogUtils.log(mTag, ConfigurableLevel.FINE, "onLocationChanged");
            broadcaster.broadcast(ServiceUtils.toNetworkLocationData(mTag, location));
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
