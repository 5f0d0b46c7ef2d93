package com.draradex.locationengine.apklib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.draradex.logging.ConfigurableLevel;
import com.draradex.logging.LogUtils;

/**
 * Turns heartbeat broadcasts into starts of LocationEngineService with "processKilled" set. Starts
 * are throttled to at most one per five minutes in each process, because sTimestamp is static and
 * lives only as long as the process. Example: heartbeats 0, 2 and 6 minutes after a start send a
 * start, throttle (120000 ms is below 300000), then send another start.
 */
public class LocationEngineServiceHeartbeatBroadcastReceiver extends BroadcastReceiver {
	static final String TAG = "LocationEngineServiceHeartbeatBroadcastReceiver";

	static long sTimestamp; // zero at class load, so the first heartbeat in a new process starts the service
	
	@Override
	public void onReceive(Context context, Intent intent) {

		LogUtils.log(TAG, ConfigurableLevel.FINE, "onReceive:" + intent.getAction());
		
		long now = System.currentTimeMillis();
		long elapsedTime = now - sTimestamp;
		
		LogUtils.log(TAG, ConfigurableLevel.FINE, "elapsedTime=" + elapsedTime);
		
		final long MILLISECONDS_PER_MINUTE = 60 * 1000l;
		// The timestamp is reset only when a start is sent, so throttled heartbeats do not extend
		// the wait.
		if (elapsedTime >= 5 * MILLISECONDS_PER_MINUTE) {
		
			// launch service
			//
			Intent serviceIntent = new Intent(context, LocationEngineService.class);
			serviceIntent.putExtra("processKilled", true);
	        
			context.startService(serviceIntent);
			
			// reset timestamp
			//
			sTimestamp = now;
		} else {
			
			LogUtils.log(TAG, ConfigurableLevel.FINE, "throttling heartbeat");
		}
	}
}
