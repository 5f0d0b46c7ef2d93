/*
 * Runs as a sticky Android service that hosts one LocationEngine and the controllers built around
 * it. onCreate looks for a registered LocationEngineApplication and, if there is none, constructs
 * a default one by reflection. Once the application, its base context, its controller factories
 * and its properties are all present, onStartCommand creates the engine and one controller per
 * factory. It then asks for passive location updates delivered as heartbeat broadcasts, and may
 * start the heartbeat service. A "heartbeat" action moves the service to the foreground and tells
 * the heartbeat service to shut down. shutdown and onDestroy tear the engine and controllers down,
 * and only onDestroy nulls the controller map.
 */
package com.draradex.locationengine.apklib;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import com.draradex.locationengine.apklib.util.ServiceUtils;
import com.draradex.locationengine.lib.LocationEngine;
import com.draradex.locationengine.lib.LocationEngineBaseContext;
import com.draradex.locationengine.lib.LocationEngineProperties;
import com.draradex.logging.ConfigurableLevel;
import com.draradex.logging.LogUtils;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Main background service to the library. 
 *
 */
public class LocationEngineService extends Service {
	static final String TAG = "LocationEngineService";

	/**
	 * The request codes keep the service and broadcast PendingIntents apart. The broadcast one
	 * must be rebuilt with the same code, action and package in onDestroy, or the FLAG_NO_CREATE
	 * lookup would not find the registered intent.
	 */
	static final int REQUEST_CODE_HEARTBEAT_SERVICE = 123797696;
	static final int REQUEST_CODE_HEARTBEAT = 123797697;
		
	/**
	 * Set by the first onCreate and cleared in onDestroy, so a repeated onCreate on the same
	 * object skips initialisation and only logs.
	 */
	LocationEngineService mInstance;
	
	/**
	 * Handed out by onBind and nulled in onDestroy, so a bind after destruction receives null.
	 */
	LocalLocationEngineServiceBinder mBinder = new LocalLocationEngineServiceBinder(this);
	
	LocationManager mLocationManager;
	
	LocationEngine mLocationEngine;
	
	/**
	 * Keyed by each controller's concrete class. If two factories produce the same class, the
	 * later controller replaces the earlier. The field becomes null after onDestroy, which is why
	 * every reader checks it first.
	 */
	Map<Class<? extends LocationEngineServiceController>, LocationEngineServiceController> mLocationEngineServiceControllers = new ConcurrentHashMap<Class<? extends LocationEngineServiceController>, LocationEngineServiceController>();
	
	/**
	 * Looks up by exact class, so asking for a superclass of a registered controller returns null.
	 * The cast is unchecked. The result is null after onDestroy or when no factory produced that
	 * class.
	 */
	public <T extends LocationEngineServiceController> T getLocationEngineServiceController(Class<T> key) {

		Map<Class<? extends LocationEngineServiceController>, LocationEngineServiceController> locationEngineServiceControllers = mLocationEngineServiceControllers;
		
		if (locationEngineServiceControllers != null) {
			return (T)locationEngineServiceControllers.get(key);
		}

		return null;
	}

	/**
	 * Each controller is destroyed and then removed through the iterator, which leaves the map
	 * empty but still usable for onStartCommand to refill. ConcurrentHashMap does not lock on its
	 * own monitor, so the synchronized block only excludes other code that synchronizes on the
	 * same map, such as shutdown.
	 */
	void destroyLocationEngineServiceControllers() {
		
		// remove all controllers
		//
		Map<Class<? extends LocationEngineServiceController>, LocationEngineServiceController> locationEngineServiceControllers = mLocationEngineServiceControllers;
		
		if (locationEngineServiceControllers != null) {
			Collection<LocationEngineServiceController> values = locationEngineServiceControllers.values();
			synchronized(locationEngineServiceControllers) {
				for(Iterator<LocationEngineServiceController> iLocationEngineServiceController = values.iterator(); iLocationEngineServiceController.hasNext();) {
					iLocationEngineServiceController.next().destroy();
					iLocationEngineServiceController.remove();
				}
			}
		}		
	}	
	
	/**
	 * The flags choose between lookup and creation. FLAG_UPDATE_CURRENT creates or refreshes the
	 * intent used for registration, while FLAG_NO_CREATE only returns an existing one, or null.
	 */
	PendingIntent getHeartbeatPendingIntent(int flags) {

		Intent intent = new Intent("com.draradex.locationengine.apklib.locationEngine.intent.action.HEARTBEAT");
		
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		// From API 26 an implicit broadcast no longer reaches a manifest receiver; naming the
		// package lets the heartbeat reach LocationEngineServiceHeartbeatBroadcastReceiver.
		intent.setPackage(getPackageName());
		
		return PendingIntent.getBroadcast(this, REQUEST_CODE_HEARTBEAT, intent, flags);
	}
	
    /**
     * Joins the service object's hash code and the application's hash code with "|", so log lines
     * from different service or application instances can be told apart.
     */
    String getServiceName() {

        return Integer.toString(super.hashCode()) + "|" + Integer.toString(getApplication().hashCode());
    }
    

	@Override
	public IBinder onBind(Intent intent) {

		return mBinder;
	}

	@Override
	public void onCreate() {

		LogUtils.log(TAG, ConfigurableLevel.FINE, "[" + getServiceName() + "]onCreate");
		
		if (mInstance == null) {
			
			super.onCreate();
			
			mInstance = this;
			
			// The check after the try block decides success: if constructing the default class did
			// not leave an instance registered, the error is logged and the service carries on
			// without one. onStartCommand then returns early on every call.
			if (LocationEngineApplication.getInstance() == null) {

				try {
					
					LogUtils.log(TAG, ConfigurableLevel.FINE, "dynamically loading com.draradex.locationengine.apklib.DefaultLocationEngineApplication");

					@SuppressWarnings("rawtypes")
					Class defaultLocationEngineApplicationClass = Class.forName("com.draradex.locationengine.apklib.DefaultLocationEngineApplication");

					Constructor<?> c = defaultLocationEngineApplicationClass.getDeclaredConstructor(Context.class);

					c.newInstance(getApplicationContext());
				} catch (ClassNotFoundException e) {
					
					Log.e(TAG, "Initialization error: cannot find com.draradex.locationengine.apklib.DefaultLocationEngineApplication");
				} catch (Exception e) {
					
					Log.e(TAG, "Initialization error: cannot instantiate com.draradex.locationengine.apklib.DefaultLocationEngineApplication", e);
				}

				if (LocationEngineApplication.getInstance() == null) {

					Log.e(TAG, "Initialization error: com.draradex.locationengine.apklib.LocationEngineApplication not loaded");
				}
			}
		} else {
			
			LogUtils.log(TAG, ConfigurableLevel.FINE, "[" + getServiceName() + "]onCreate on existing instance");
		}
	}

	@Override
	public void onDestroy() {
		
		LogUtils.log(TAG, ConfigurableLevel.FINE, "[" + getServiceName() + "]onDestroy");

		super.onDestroy();
		
		mBinder = null;
		
		// The engine is destroyed before the controllers. Its reference is cleared so that a later
		// onStartCommand on a recreated service builds a new one.
		LocationEngine locationEngine = mLocationEngine;
		if (locationEngine != null) {
			
			locationEngine.destroy();
			
			mLocationEngine = null;
		}
		
		mInstance = null;

		Map<Class<? extends LocationEngineServiceController>, LocationEngineServiceController> locationEngineServiceControllers = mLocationEngineServiceControllers;
		if (locationEngineServiceControllers != null) {
			
			destroyLocationEngineServiceControllers();
			
			mLocationEngineServiceControllers = null;
		}		
		
		// remove location updates
		//
		// Returns null when the heartbeat was never registered, so there is then nothing to remove
		// or cancel.
		PendingIntent pendingIntentHeartbeat = getHeartbeatPendingIntent(PendingIntent.FLAG_NO_CREATE);
		if (pendingIntentHeartbeat != null) {
			
			LocationManager locationManager = mLocationManager;
			if (locationManager != null) {

				final String permission = android.Manifest.permission.ACCESS_FINE_LOCATION; // needed to use location updates
				// removeUpdates is only attempted with fine-location permission. The PendingIntent
				// is cancelled below either way, so a later FLAG_NO_CREATE lookup finds nothing.
				if (checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED) {

					try {
						
						locationManager.removeUpdates(pendingIntentHeartbeat);
					} catch (Exception e) {
						
						LogUtils.severe(TAG, e);
					}
				} else {
					
					LogUtils.severe(TAG, "Permission not granted: " + permission);
				}
			}	
			pendingIntentHeartbeat.cancel();
		}
		mLocationManager = null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		LogUtils.log(TAG, ConfigurableLevel.FINE, "[" + getServiceName() + "]onStartCommand");
		
		LocationEngineApplication locationEngineApplication = LocationEngineApplication.getInstance();
		LocationEngineBaseContext locationEngineContext = locationEngineApplication != null? locationEngineApplication.getBaseContext(): null;
		
		List<LocationEngineServiceControllerFactory> locationEngineServiceControllerFactories = locationEngineApplication != null? locationEngineApplication.getLocationEngineServiceControllerFactories(): null;
		Map<Class<? extends LocationEngineServiceController>, LocationEngineServiceController> locationEngineServiceControllers = mLocationEngineServiceControllers;
		LocationEngineProperties properties = locationEngineContext != null? locationEngineContext.getLocationEngineProperties(): null;
		// Any missing piece makes the call a no-op that still asks to be kept sticky. This
		// includes the null controller map after onDestroy.
		if (locationEngineApplication == null || locationEngineContext == null || locationEngineServiceControllerFactories == null || locationEngineServiceControllers == null || properties == null) {
			
			// no application properties
			//
			return Service.START_STICKY;
		}
		
		// Setup runs only while no engine exists. With an empty factory list the engine is never
		// created, so the location request and heartbeat-service start repeat on each command.
		if (mLocationEngine == null) {
			
			int size = locationEngineServiceControllerFactories.size();
			if (size > 0) {
				
				// create location engine
				//
				boolean processKilled = intent == null || intent.getBooleanExtra("processKilled", false);
				LogUtils.log(TAG, ConfigurableLevel.FINE, "processKilled=" + (processKilled? 1: 0));
				
				locationEngineContext.getLocationEngineSimpleDataStore().add("processKilled", String.valueOf(processKilled? 1: 0));
				
				mLocationEngine = new LocationEngine(locationEngineContext);
				
				// create controllers
				//				
				destroyLocationEngineServiceControllers(); // kill existing ones and re-instantiate
				
				for(int i = 0; i < size; i++) {
					
					LocationEngineServiceControllerFactory factory = locationEngineServiceControllerFactories.get(i);
					LocationEngineServiceController locationEngineServiceController = factory.createLocationEngineServiceController(this, mLocationEngine);
					if (locationEngineServiceController != null) {
						
						locationEngineServiceControllers.put(locationEngineServiceController.getClass(), locationEngineServiceController);
					}
				}
			}

			// register for passive location updates
			//
			if (mLocationManager == null) {
	
				// Fetched once and cached; onDestroy clears it after removing updates.
				mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			}
			
			LocationManager locationManager = mLocationManager;
			if (locationManager != null) {

				final String permission = android.Manifest.permission.ACCESS_FINE_LOCATION; // needed to use location updates
				if (checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED) {

					try {
						
						// enable receiver to listen for location broadcasts from the location manager 
						//
						ComponentName componentName = new ComponentName(this, LocationEngineServiceHeartbeatBroadcastReceiver.class);
						// The receiver is enabled here at runtime and disabled again in shutdown,
						// so heartbeats are only received while the engine is meant to run.
						getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
						
						PendingIntent pendingIntentHeartbeat = getHeartbeatPendingIntent(PendingIntent.FLAG_UPDATE_CURRENT);
		
						// register for passive location updates
						//
						locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0L, 0.0F, pendingIntentHeartbeat);
					} catch (Exception e) {
	
						LogUtils.severe(TAG, e);
					}
				} else {
					
					LogUtils.severe(TAG, "Permission not granted: " + permission);
				}
			}
			
			// A missing "background_service" property counts as false, so by default the heartbeat
			// service is started with the "heartbeat" action.
			if (!properties.getBooleanProperty("background_service", false)) {
				
				// start heartbeat service
				//
				Intent heartbeatServiceIntent = new Intent(this, LocationEngineHeartbeatService.class);
				heartbeatServiceIntent.setAction("heartbeat");
				
				startService(heartbeatServiceIntent);
			}
		}
		
		String action = intent != null? intent.getAction(): null;
		
		// Foreground promotion happens only when ServiceUtils returns a notification. Without one
		// the service stays in the background and the heartbeat service is left running.
		if ("heartbeat".equals(action)) {
			
			// run as foreground service
			//
			PendingIntent serviceIntent = PendingIntent.getService(this, REQUEST_CODE_HEARTBEAT_SERVICE, new Intent(this, LocationEngineService.class), PendingIntent.FLAG_UPDATE_CURRENT);
			
			Notification notification = ServiceUtils.getNotification(this, serviceIntent);
			if (notification != null) {
				
				startForeground(ServiceUtils.FOREGROUND_NOTIFICATION_ID, notification);
				
				// shutdown heartbeat service
				//
				Intent heartbeatServiceIntent = new Intent(this, LocationEngineHeartbeatService.class);
				heartbeatServiceIntent.setAction("shutdown");
				
				startService(heartbeatServiceIntent);
			}
		}
		
		return Service.START_STICKY;
	}

	/**
	 * Forces this service to stop itself
	 */
	@SuppressWarnings("unused")
	public void shutdown() {
		
		LogUtils.log(TAG, ConfigurableLevel.FINE, "shutdown");
		
		Map<Class<? extends LocationEngineServiceController>, LocationEngineServiceController> locationEngineServiceControllers = mLocationEngineServiceControllers;		
		LocationEngine locationEngine = mLocationEngine;
		if (locationEngineServiceControllers != null && locationEngine != null) {
			
			if (locationEngineServiceControllers.size() > 0) {

				// tell all the controllers to stop
				//
				Map<String, Object> additionalData = new HashMap<String, Object>(1);
				additionalData.put("shutdown", "1");
				
				Collection<LocationEngineServiceController> values = locationEngineServiceControllers.values();
				synchronized(locationEngineServiceControllers) {
					
					for (LocationEngineServiceController locationEngineServiceController: values) {
						
						locationEngineServiceController.stop(additionalData);
					}
				}
			}

			locationEngine.destroy();
			
			// Re-read from the field before the controllers are destroyed.
			locationEngineServiceControllers = mLocationEngineServiceControllers;
			if (locationEngineServiceControllers != null) {
				
				destroyLocationEngineServiceControllers();
			}		
			
			// disable receiver
			//
			ComponentName componentName = new ComponentName(this, LocationEngineServiceHeartbeatBroadcastReceiver.class);
			getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			
			stopForeground(true);
			
			stopSelf();
		}
	}
}
