package com.draradex.android.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This class is responsible for receiving native Android intents containing geofence events.  The DraraDex
 * SDK code transforms the data from these native intents into a {@link #onGeofenceEvent(android.content.Context, com.draradex.android.sdk.location.DraradexGeofenceEvent)},
 * which the developer can override. 
 *
 * <p>This receiver must be added to the AndroidManifest.xml file.</p>
 */
public abstract class DraradexGeofenceEventReceiver extends BroadcastReceiver {
	
	/**
	 * This is called only with a non-null event; intents that fail to parse are dropped without
	 * notice.
	 */
	protected abstract void onGeofenceEvent(Context context, DraradexGeofenceEvent geofenceEvent);

	/*
	 * (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
	@Override
	public final void onReceive(Context context, Intent intent) {
		// Only the first entry, "g_0", is read, even when the location carries several.
		final DraradexGeofenceEvent geofenceEvent = DraradexGeofenceEvent.fromIntent(intent);
		if (geofenceEvent != null) {
			onGeofenceEvent(context, geofenceEvent);
		}
	}
}
