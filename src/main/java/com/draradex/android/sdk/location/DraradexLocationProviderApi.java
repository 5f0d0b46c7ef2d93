package com.draradex.android.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.draradex.android.sdk.DraradexSdkRuntimeException;
import com.draradex.locationengine.apklib.LocationEngineService;
import com.draradex.locationengine.apklib.geofence.LocationEngineGeofenceServiceController;
import com.draradex.locationengine.apklib.model.Client;
import com.draradex.locationengine.apklib.model.Status;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Use this class to interface with the DraraDex Android SDK in order to register for ingress and egress monitoring events via Android Intents.
 * 
 * <p>The primary methods for accessing the API are: {@link #addGeofence(String, double, double, int, Class)},
 * {@link #removeGeofence(String)}, {@link #removeGeofences()}, and {@link #monitoringGeofence(String, DraradexMonitoringGeofenceCallback)}
 * (if the geofence was successfully registered for ingress and egress monitoring, the {@code DraradexMonitoringGeofenceCallback}'s
 * {@code onMonitoringGeofenceCallback} method is called containing the geofence's id {@code String} and the result of monitoring
 * {@code boolean}).</p>
 */
public class DraradexLocationProviderApi extends DraradexLocationProviderApiSupport {

	static final String TAG = DraradexLocationProviderApi.class.getName();
	
	static final int API_TYPE_ADD_GEOFENCE = 0;
	static final int API_TYPE_REMOVE_GEOFENCE = 1;
	static final int API_TYPE_REMOVE_GEOFENCES = 2;
	static final int API_TYPE_MONITORING_GEOFENCE = 3;

	/**
	 * Pending monitoringGeofence callbacks keyed by geofence id. A second registration for the
	 * same id replaces the first. Each entry is removed when invoke handles its id. The map is set
	 * to null by onDestroy.
	 */
	Map<String, DraradexMonitoringGeofenceCallback> mCallbacks;

	/**
	 * Replaced by getInstance once the current instance is destroyed.
	 */
	static DraradexLocationProviderApi sInstance;
	
	/**
     * Initializes and returns the singleton instance of this class.
     * 
     * @param context "{@code Context}"
     * @return {@code DraradexLocationProviderApi}
     */
	public static synchronized DraradexLocationProviderApi getInstance(Context context) {
		// A destroyed instance is never reused; the next call builds a fresh one with the given
		// context.
		if (isStopped()) {
			sInstance = new DraradexLocationProviderApi(context);
		}

		return sInstance;
	}

	/**
	 * @return {@code boolean} returns true if there is no instance or it has been destroyed.
	 */
	public static boolean isStopped() {
		// The field is read once into a local because this method is not synchronized; the null
		// check and the mDestroyed read must see the same instance.
		final DraradexLocationProviderApi instance = sInstance;
		// A value of 1 in mDestroyed counts as destroyed.
		return (instance == null || instance.mDestroyed.get() == 1);
	}	
	
	private DraradexLocationProviderApi(Context context) {
		super(context);
		mCallbacks = new ConcurrentHashMap<String, DraradexMonitoringGeofenceCallback>(); 
	}
	
	/**
     * <p>Creates a new geofence.</p>
     * 
     * <p>The radius (in meters) of the area of interest must be at least 50m.</p>
     * 
     * <p>Geofence latitude, where latitude values extend from -90 to +90 degrees.</p>
     * 
     * <p>Geofence longitude, where longitude values extend from -180 to +180 degrees.</p>
     * 
     * <p>The {@code receiverClass} should be a class of type {@code BroadcastReceiver} with an 
     * {@code onReceive} method implemented to receive geofence notifications.</p>
     * 
     * @param id "{@code String}"
     * @param latitude "{@code double}"
     * @param longitude "{@code double}"
     * @param radius "{@code int: meters}" the radius of the area of interest. 
     * @param receiverClass "{@code Class<? extends BroadcastReceiver>}" 
     */
	public void addGeofence(String id, double latitude, double longitude, int radius, Class<? extends BroadcastReceiver> receiverClass) {
		// When mContext is null, the call returns without validating or submitting anything.
		final Context context = this.mContext;
		if (context != null) {
			if (id == null || id.trim().length() == 0) {
				throw new DraradexSdkRuntimeException(500, "Missing parameter: id");
			}
			else if (latitude < -90 || latitude > 90) {
				throw new DraradexSdkRuntimeException(500, "Invalid parameter: latitude");
			}
			else if (longitude < -180 || longitude > 180) {
				throw new DraradexSdkRuntimeException(500, "Invalid parameter: longitude");
			}
			else if (radius < 50) {
				throw new DraradexSdkRuntimeException(500, "radius cannot be less than 50m");
			}
			else if (receiverClass == null) {
				throw new DraradexSdkRuntimeException(500, "Missing parameter: receiverClass");
			}
			else if (!BroadcastReceiver.class.isAssignableFrom(receiverClass)) {
				throw new DraradexSdkRuntimeException(500, "receiverClass must be a broadcast receiver");
			}
			
			final Client client = new Client();
			client.setPackageName(context.getPackageName());			
			client.setReceiverClass(receiverClass.getName());
			client.putTag("geofenceId", id);
			client.putTag("geofenceLatitude", String.valueOf(latitude));
			client.putTag("geofenceLongitude", String.valueOf(longitude));
			client.putTag("geofenceRadius", String.valueOf(radius));

			submit(client, API_TYPE_ADD_GEOFENCE, true);
		}
	}

	/**
     * Call this method when your application closes or when a new instance of this class is desired.
     */
	public void destroy() {
		submit(API_TYPE_SHUTDOWN_LOCATION_ENGINE_SERVICE, false);
	}

	@Override
	Status invoke(LocationEngineService locationEngineService, Client client, int apiType) {
		final LocationEngineGeofenceServiceController locationEngineServiceController = 
			locationEngineService.getLocationEngineServiceController(LocationEngineGeofenceServiceController.class);
		
		final Map<String, DraradexMonitoringGeofenceCallback> callbacks = this.mCallbacks;

		if (locationEngineServiceController != null && callbacks != null) {
			if (apiType == API_TYPE_ADD_GEOFENCE) {
				return locationEngineServiceController.addGeofence(client);
			}
			else if (apiType == API_TYPE_REMOVE_GEOFENCE) {
				return locationEngineServiceController.removeGeofence(client);
			}
			else if (apiType == API_TYPE_REMOVE_GEOFENCES) {
				return locationEngineServiceController.removeGeofences(client);
			}
			else if (apiType == API_TYPE_MONITORING_GEOFENCE) {
				final String geofenceId = client.getTag("geofenceId");
				final Set<String> geofenceIds = callbacks.keySet();
				DraradexMonitoringGeofenceCallback callback = null;
				// Locks the same map as onDestroy, so the lookup and removal cannot interleave
				// with clearing it.
				synchronized (callbacks) {
					for (final Iterator<String> it = geofenceIds.iterator(); it.hasNext();) {
			        	final String id = it.next();
			        	
			        	if (geofenceId.equals(id)) {
							callback = callbacks.get(id);
			        		// Removing the entry makes each registered callback fire at most once;
			        		// checking again needs another monitoringGeofence call.
			        		it.remove();
			        	}
			        }
				}
				
				// Without a registered callback, the controller is never queried.
				if (callback != null) {
					final Status status = locationEngineServiceController.monitoringGeofence(client);
					int code = (status != null ? status.getCode() : 0);
					// A null status counts as code 0. The callback runs only on 200; on any other
					// code it has already been removed without being called.
					if (code == 200) {
						// The result must be a Boolean; any other type throws ClassCastException
						// here.
						final Boolean result = (Boolean)status.getResult();
						callback.onMonitoringGeofenceCallback(geofenceId, result);
					}
					
					return status;
				}
			}
		}
		
		return null;
	}
	
	/**
     * <p>Notifies the callback if monitoring was a success or not.</p>
     * 
     * @param geofenceId "{@code String}"
     * @param callback "{@code DraradexMonitoringGeofenceCallback}"
     */
	public void monitoringGeofence(String geofenceId, DraradexMonitoringGeofenceCallback callback) {
		final Context context = this.mContext;
		final Map<String, DraradexMonitoringGeofenceCallback> callbacks = this.mCallbacks;
		if (context != null && callbacks != null) {
			if (geofenceId == null || geofenceId.trim().length() == 0) {
				throw new DraradexSdkRuntimeException(500, "Missing parameter: id");
			}
			else if (callback == null) {
				throw new DraradexSdkRuntimeException(500, "Missing parameter: callback");
			}
			else {
				// The callback is stored before submitting so it is already in place when invoke
				// handles the request.
				callbacks.put(geofenceId, callback);
			}
			
			final Client client = new Client();			
			client.setPackageName(context.getPackageName());
			client.putTag("geofenceId", geofenceId);
			
			submit(client, API_TYPE_MONITORING_GEOFENCE, false);
		}
	}

	@Override
	protected void onDestroy() {
		final Map<String, DraradexMonitoringGeofenceCallback> callbacks = this.mCallbacks;
		if (callbacks != null) {
			final Collection<DraradexMonitoringGeofenceCallback> monitoringGeofenceCallbacks = callbacks.values();
			synchronized (callbacks) {
				for (Iterator<DraradexMonitoringGeofenceCallback> it = monitoringGeofenceCallbacks.iterator(); it.hasNext();) {
					it.next();
					it.remove();
				}
			}	
			this.mCallbacks = null;
		}
	}

	/**
	 * <p>Removes the geofence from receiving notifications.</p>
	 * 
	 * @param geofenceId "{@code String}"
	 */
	public void removeGeofence(String geofenceId) {
		final Context context = this.mContext;
		if (context != null) {
			if (geofenceId == null || geofenceId.trim().length() == 0) {
				throw new DraradexSdkRuntimeException(500, "Missing parameter: id");
			}
			
			final Client client = new Client();
			client.setPackageName(context.getPackageName());
			client.putTag("geofenceId", geofenceId);
			
			submit(client, API_TYPE_REMOVE_GEOFENCE, false);
		}
	}
	
	/**
	 * <p>Removes all geofences from receiving notifications.</p>
	 */	
	public void removeGeofences() {
		final Context context = this.mContext;
		if (context != null) {
			final Client client = new Client();
			client.setPackageName(context.getPackageName());
			
			submit(client, API_TYPE_REMOVE_GEOFENCES, false);
		}
	}
}
