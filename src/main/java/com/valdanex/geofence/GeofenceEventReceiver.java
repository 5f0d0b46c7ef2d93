package com.valdanex.geofence;

import android.content.Context;

import com.draradex.android.sdk.location.DraradexGeofenceEvent;
import com.draradex.android.sdk.location.DraradexGeofenceEventReceiver;

/**
 * Receives the SDK's geofence events (declared in the manifest, not exported) and records each
 * ingress or egress of a known geofence as a crossing.
 */
public class GeofenceEventReceiver extends DraradexGeofenceEventReceiver {

    @Override
    protected void onGeofenceEvent(Context context, DraradexGeofenceEvent geofenceEvent) {
        GeofenceManager.recordCrossing(context, geofenceEvent);
    }
}
