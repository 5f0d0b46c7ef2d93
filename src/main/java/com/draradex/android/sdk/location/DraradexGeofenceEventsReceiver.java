/*
 * Turns one broadcast carrying a Location into a list of geofence events and hands the whole list
 * to the subclass's onGeofenceEvents in a single call. The count comes from the "numGeofences"
 * extra, and each index is parsed by DraradexGeofenceEvent.fromLocation from its matching "g_"
 * entry. Any exception is logged and the callback is skipped.
 */
package com.draradex.android.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Use this class to receive an event for monitoring Geofence's ingress (enter) and egress (exit) geofence events.
 */
public abstract class DraradexGeofenceEventsReceiver extends BroadcastReceiver {
	
	static final String TAG = DraradexGeofenceEventsReceiver.class.getSimpleName();
	
	protected abstract void onGeofenceEvents(Context context, List<DraradexGeofenceEvent> geofenceEvents);

	/*
	 * (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
	@Override
	public final void onReceive(Context context, Intent intent) {
		try {
			Location location = intent != null ? intent.getParcelableExtra("location") : null;
			if (location != null) {
				Bundle bundle = location.getExtras();
				if (bundle != null) {
					String numGeofences = bundle.getString("numGeofences");
					if (numGeofences != null && numGeofences.trim().length() > 0) {
						// Non-numeric text throws here and is caught below, so no callback
						// happens; for example "2" gives indexes 0 and 1, read from "g_0" and
						// "g_1".
						int size = Integer.valueOf(numGeofences);
						if (size > 0) {
							List<DraradexGeofenceEvent> geofenceEvents = new ArrayList<DraradexGeofenceEvent>(size);
							for (int i = 0; i < size; i++) {
								// An entry that fromLocation cannot parse is added as null, so the
								// list keeps one slot per index.
								geofenceEvents.add(DraradexGeofenceEvent.fromLocation(location, i));
							}
							onGeofenceEvents(context, geofenceEvents);						
						}
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, null, e);
		}
	}
}
