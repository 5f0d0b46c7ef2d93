package com.draradex.locationengine.apklib.geofence;

import android.os.Build;

import com.draradex.locationengine.apklib.Params;
import com.draradex.locationengine.lib.geofence.LocationEngineGeofenceService;

/**
 * An implementation of the Draradex location engine geofence service that has default location update parameters
 * configured for the device.
 */
public class DefaultLocationEngineGeofenceService extends LocationEngineGeofenceService {

    /**
     * Parameters are chosen by the device's SDK level.
     */
    public DefaultLocationEngineGeofenceService() {
        // On API level 21 and above the first value is 15000, otherwise 20000; the second value is
        // 10000 on every level.
        super(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Params.LOLLIPOP_MAX_EXACT_DELAY_TIME : 20000L,
                10000L);
    }
}
