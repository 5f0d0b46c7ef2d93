/*
 * Short-lived foreground service that acts on a "heartbeat" or a "shutdown" action. A "heartbeat"
 * intent builds a notification whose pending intent starts LocationEngineService. The service then
 * goes foreground with that notification and forwards a "heartbeat" action to
 * LocationEngineService. A "shutdown" intent starts a background thread that polls the running
 * services once a second. Polling ends when both services are foreground, when either one is
 * missing, or when a minute has passed; foreground is dropped where applicable and the service
 * stops itself.
 */
package com.draradex.locationengine.apklib;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import com.draradex.locationengine.apklib.util.ServiceUtils;
import com.draradex.logging.ConfigurableLevel;
import com.draradex.logging.LogUtils;

import java.util.List;

public class LocationEngineHeartbeatService extends Service {

	@Override
	public IBinder onBind(final Intent intent) {
		
		// This service is only started, never bound, so binding returns null.
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		String action;

		if (intent != null) {
			action = intent.getAction();
		}
		else {
			// A null intent leaves the action null, which matches neither branch.
			action = null;
		}

		if ("heartbeat".equals(action)) {

			// @formatter:off
			final Notification notification = ServiceUtils.getNotification(
					this,
					PendingIntent.getService(
							this,
							LocationEngineService.REQUEST_CODE_HEARTBEAT_SERVICE,
							new Intent(this, LocationEngineService.class),
							PendingIntent.FLAG_UPDATE_CURRENT));
			// @formatter:on

			if (notification != null) {
				
				// The service goes foreground only when a notification was built; otherwise
				// LocationEngineService is not started either.
				startForeground(ServiceUtils.FOREGROUND_NOTIFICATION_ID, notification);

				final Intent service = new Intent(this, LocationEngineService.class);

				service.setAction("heartbeat");

				startService(service);
			}
		}
		else if ("shutdown".equals(action)) {

			final ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			final String locationEngineServiceClassName = LocationEngineService.class.getName();
			final String locationEngineHeartbeatServiceClassName = LocationEngineHeartbeatService.class.getName();
			final String packageName = getPackageName();
			final long timestamp = System.currentTimeMillis();

			// Polling runs on its own HandlerThread, named with the start time, so the waiting
			// stays off the calling thread. The thread is quit once polling ends.
			final HandlerThread thread = new HandlerThread(TAG + "ShutdownThread" + timestamp);

			thread.start();

			final Handler handler = new Handler(thread.getLooper()) {

				@Override
				public void handleMessage(final Message msg) {

					LogUtils.log(TAG, ConfigurableLevel.FINE, "shutting down heartbeat");

					// Requests the full list of running services, then scans it for this package's
					// two service classes.
					final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

					final int servicesSize = services != null ? services.size() : 0;

					boolean shutdown = false;
					int[] locationEngineServiceInfo = null;
					int[] heartbeatServiceInfo = null;

					if (servicesSize > 0) {

						for (int i = 0; i < servicesSize; i++) {

							final ActivityManager.RunningServiceInfo info = services.get(i);

							final ComponentName component = info.service;

							final String componentPackageName = component.getPackageName();

							if (packageName.equals(componentPackageName)) {

								final String className = component.getClassName();

								if (locationEngineServiceClassName.equals(className)) {
									// One-element arrays hold 1 when the service is foreground and
									// 0 when it is not. Null means the service was not found
									// running.
									locationEngineServiceInfo = new int[] {
											info.foreground
												? 1
												: 0
									};
								}
								else if (locationEngineHeartbeatServiceClassName.equals(className)) {
									heartbeatServiceInfo = new int[] {
											info.foreground
												? 1
												: 0
									};
								}
								
								if (locationEngineServiceInfo != null && heartbeatServiceInfo != null) {

									break;
								}
							}
						}
					}

					if (locationEngineServiceInfo != null && heartbeatServiceInfo != null) {

						// Foreground and its notification are dropped only when both services
						// report foreground in the same poll.
						if (locationEngineServiceInfo[0] == 1 && heartbeatServiceInfo[0] == 1) {
							
							stopForeground(true);
							
							LogUtils.log(TAG, ConfigurableLevel.FINE, "shutdown heartbeat success");
							
							shutdown = true;
						}
					}

					if (shutdown == false) {

						final long elapsedTime = System.currentTimeMillis() - timestamp;

						// If either service is not running, polling ends without calling
						// stopForeground.
						if (locationEngineServiceInfo == null || heartbeatServiceInfo == null) {

							LogUtils.log(TAG, ConfigurableLevel.FINE, "shutdown heartbeat failed; one or more service(s) not running");
							
							shutdown = true;
						}
						else if (elapsedTime > 60000L) {

							// After 60000 ms, about sixty one-second polls, polling gives up. It
							// still drops foreground if this service holds it.
							LogUtils.log(TAG, ConfigurableLevel.FINE, "shutdown heartbeat failed; elapsedTime");
							
							if (heartbeatServiceInfo[0] == 1) {
								
								stopForeground(true);
							}
							
							shutdown = true;
						}
						else {
							// Otherwise the same handler polls again one second later.
							sendEmptyMessageDelayed(0, 1000);
						}
					}
						

					if (shutdown == true) {

						// Quitting the looper stops further polls, and stopSelf then ends the
						// service.
						thread.quit();

						stopSelf();
					}
				}
			};

			handler.sendEmptyMessage(0);
		}

		// Not sticky, so after killing the service the system does not restart it with a null
		// intent.
		return START_NOT_STICKY;
	}

	final static String TAG = "LocationEngineHeartbeatService";
}
