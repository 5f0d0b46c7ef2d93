/*
 * Runs geofence requests from client apps and turns geofence breaches into broadcasts to each
 * app's receiver. The public methods addGeofence, removeGeofence and removeGeofences check the
 * client's tags and return a Status at once, then hand the client to sendMessage with an id that
 * onMessage maps to the matching on* handler, which does the work through the shared
 * GeofenceManager. monitoringGeofence is the only request answered directly. Starting is two-step:
 * startLocationEngineModule starts the geofence data service and waits, and the status callback
 * starts the module once that service reports it is up. Ingress keys kept in the simple data store
 * survive a killed process and are pruned when a geofence is removed.
 */
package com.draradex.locationengine.apklib.geofence;

import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.draradex.locationengine.apklib.LocationEngineService;
import com.draradex.locationengine.apklib.LocationEngineServiceController;
import com.draradex.locationengine.apklib.model.Client;
import com.draradex.locationengine.apklib.model.ClientKey;
import com.draradex.locationengine.apklib.model.Status;
import com.draradex.locationengine.apklib.util.ServiceUtils;
import com.draradex.locationengine.lib.LocationEngine;
import com.draradex.locationengine.lib.LocationEngineSimpleDataStore;
import com.draradex.locationengine.lib.concurrent.DurableLocationEngineServiceComponent;
import com.draradex.locationengine.lib.geofence.GeofenceManager;
import com.draradex.locationengine.lib.geofence.LocationEngineGeofenceContext;
import com.draradex.locationengine.lib.geofence.LocationEngineGeofenceModule;
import com.draradex.locationengine.lib.geofence.data.GeofenceDataService;
import com.draradex.locationengine.lib.geofence.model.ModelGeofenceBreachData;
import com.draradex.locationengine.lib.geofence.model.ModelGeofenceData;
import com.draradex.locationengine.lib.geofence.model.ModelGeofenceKey;
import com.draradex.locationengine.lib.geofence.model.ModelGeofenceLocationData;
import com.draradex.locationengine.lib.geofence.util.Deserializer;
import com.draradex.locationengine.lib.geofence.util.Serializer;
import com.draradex.locationengine.lib.model.ModelLocationData;
import com.draradex.logging.ConfigurableLevel;
import com.draradex.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * The location class responsible for handling messages from the LocationEngineService Binder
 *
 */
public class LocationEngineGeofenceServiceController extends
		LocationEngineServiceController<LocationEngineGeofenceContext, LocationEngineGeofenceModule> implements
		DurableLocationEngineServiceComponent.OnLocationEngineServiceComponentStatusListener,
		GeofenceManager.OnGeofenceManagerStatusListener {

	/**
	 * Log tag, also passed to the base controller as its name.
	 */
	static final String TAG = "LocationEngineGeofenceServiceController";

	/**
	 * Client type for every record this controller saves, looks up or removes; a ClientKey is this
	 * type plus the owning package name.
	 */
	static final String TYPE_GEOFENCE = "Geofence";

	/**
	 * Message ids for sendMessage; onMessage switches on these three values and ignores any other.
	 */
	static final int MESSAGES_ADD_GEOFENCE = 0;
	static final int MESSAGES_REMOVE_GEOFENCE = 1;
	static final int MESSAGES_REMOVE_GEOFENCES = 2;

	/**
	 * Both fields are set once in the constructor and nulled in
	 * onDestroyLocationEngineServiceController, so each method copies one to a local and
	 * null-checks it before use.
	 */
	GeofenceDataService mGeofenceDataService;
	GeofenceManager mGeofenceManager;

	public LocationEngineGeofenceServiceController(LocationEngineGeofenceContext locationEngineGeofenceContext,
			LocationEngineGeofenceModule locationEngineGeofenceModule, LocationEngineService locationEngineService,
			LocationEngine locationEngine) {
		// This controller handles only the TYPE_GEOFENCE client type.
		super(TAG, locationEngineGeofenceContext, locationEngineGeofenceModule, locationEngineService,
				locationEngine, new String[] { TYPE_GEOFENCE });
		mGeofenceManager = locationEngineGeofenceContext.getGeofenceManager();
		mGeofenceDataService = locationEngineGeofenceContext.getGeofenceDataService();
		// Registered here and removed only on destroy, so removals reach onGeofenceRemoved for as
		// long as the controller lives.
		mGeofenceManager.addGeofenceManagerStatusListener(this);
	}

	/**
	 * Handles message to modify geofence.
	 * 
	 * @param client
	 *            Client information such as id, latitude, longitude, and radius
	 *            of geofence
	 */
	public Status addGeofence(Client client) {
		// Only validates and queues; a 200 code means the request was accepted, not that the
		// geofence exists yet.
		LogUtils.log(TAG, ConfigurableLevel.FINE, "addGeofence");
		GeofenceManager geofenceManager = mGeofenceManager;
		Status status = new Status();
		if (geofenceManager != null) {
			try {
				// make sure geofence key information is available
				String id = client != null ? client.getTag("geofenceId") : null;
				// A blank id, such as "  ", fails just as a missing one does.
				if (id == null || id.trim().length() == 0) {
					status.setCode(500);
					status.setMessage("Missing parameter: id");
					return status;
				}
				// make sure geofence location information is available
				double lat = client != null ? client.getDoubleTag("geofenceLatitude", -91.0) : -91.0;
				if (lat < -90 || lat > 90) {
					status.setCode(500);
					status.setMessage("Invalid parameter: latitude");
					return status;
				}
				// -181.0 works the same way for a missing longitude, outside [-180, 180].
				double lon = client != null ? client.getDoubleTag("geofenceLongitude", -181.0) : -181.0;
				if (lon < -180 || lon > 180) {
					status.setCode(500);
					status.setMessage("Invalid parameter: longitude");
					return status;
				}
				int rad = client != null ? client.getIntTag("geofenceRadius", 0) : 0;
				// Radius is whole metres with a floor of 50: 49 or a missing tag (default 0) is
				// rejected, 50 passes.
				if (rad < 50) {
					status.setCode(500);
					status.setMessage("radius cannot be less than 50m");
					return status;
				}
				// get package name
				String packageName = client != null ? client.getPackageName() : null;
				if (packageName == null) {
					status.setCode(500);
					status.setMessage("Missing parameter: packageName");
					return status;
				}
				// get receiver class name
				String receiverClassName = client != null ? client.getReceiverClass() : null;
				if (receiverClassName == null) {
					status.setCode(500);
					status.setMessage("Missing parameter: receiverClass");
					return status;
				}
				// Code is set before sendMessage, so if sendMessage throws, the catch below
				// overwrites it with 500 and the exception message.
				status.setCode(200);
				sendMessage(MESSAGES_ADD_GEOFENCE, client);
			} catch (Exception e) {
				status.setCode(500);
				status.setMessage(e.getMessage());
				e.printStackTrace();
				LogUtils.severe(TAG, e);
			}
		} else {
			status.setCode(500);
			status.setMessage("geofencer not running");
		}
		return status;

	}

	/**
	 * Checks if geofence is being monitored.
	 * 
	 * @param client
	 *            Client information such as id.
	 */
	public Status monitoringGeofence(Client client) {
		LogUtils.log(TAG, ConfigurableLevel.FINE, "monitoringGeofence");
		GeofenceManager geofenceManager = mGeofenceManager;
		Status status = new Status();
		if (geofenceManager != null) {
			try {
				// make sure geofence key information is available
				String id = client != null ? client.getTag("geofenceId") : null;
				if (id == null || id.trim().length() == 0) {
					status.setCode(500);
					status.setMessage("Missing parameter: id");
					return status;
				}
				// get package name
				String packageName = client != null ? client.getPackageName() : null;
				if (packageName == null) {
					status.setCode(500);
					status.setMessage("Missing parameter: packageName");
					return status;
				}
				status.setCode(200);
				// Answered synchronously, unlike add and remove: the result is true when the
				// manager holds a geofence under (id, packageName). A queued add that has not run
				// yet still reads as false.
				boolean isMonitoringGeofence = geofenceManager.getGeofence(new ModelGeofenceKey(id, packageName)) != null;
				status.setResult(isMonitoringGeofence);
			} catch (Exception e) {
				status.setCode(500);
				status.setMessage(e.getMessage());
				e.printStackTrace();
				LogUtils.severe(TAG, e);
			}
		} else {
			status.setCode(500);
			status.setMessage("geofencer not running");
		}
		return status;

	}

	/**
	 * Handles adding geofence.
	 * 
	 * @param client
	 *            Client information such as id, latitude, longitude, and radius
	 *            of geofence
	 */
	void onAddGeofence(Client client) {
		// Runs from onMessage, after addGeofence has checked the tags.
		GeofenceManager geofenceManager = mGeofenceManager;
		if (geofenceManager != null) {
			try {
				// get geofence attributes
				String id = client.removeTag("geofenceId");
				// The remove variants take the geofence values off the client before saveClient
				// stores it below.
				double lat = client.removeDoubleTag("geofenceLatitude", 0.0);
				double lon = client.removeDoubleTag("geofenceLongitude", 0.0);
				int rad = client.removeIntTag("geofenceRadius", 0);
				String packageName = client.getPackageName();

				// create geofence data object
				ModelGeofenceData geofenceData = new ModelGeofenceData(id, lat, lon, rad);
				geofenceData.setOwner(packageName);

				// check if geofence already exists
				ModelGeofenceData oldGeofenceData = geofenceManager.getGeofence(geofenceData.getKey());
				// Re-adding an existing key does not create a duplicate. updateGeofence is called
				// only when modify reports a change, so an identical repeat request leaves the
				// manager untouched.
				if (oldGeofenceData != null) {
					// modify the existing geofenceData with the passed
					// in values, return true if modified
					boolean modified = geofenceData.modify(oldGeofenceData);
					if (modified) {
						geofenceManager.updateGeofence(oldGeofenceData);
					} else {
						LogUtils.log(TAG, ConfigurableLevel.FINE, "geofence already exists");
					}
				} else {
					// create new geofence
					geofenceManager.addGeofence(geofenceData);
				}

				// record the client for future broadcasts
				client.setType(TYPE_GEOFENCE);
				// Saved on every add, even when nothing changed, so onLocationDataUpdate can find
				// this package's receiver under ClientKey(TYPE_GEOFENCE, owner).
				saveClient(client);
			} catch (Exception e) {
				e.printStackTrace();
				LogUtils.severe(TAG, e);
			}
		}
	}

	@Override
	protected void onDestroyLocationEngineServiceController() {

		// Unregisters both listeners and clears the fields, so queued handlers and public calls
		// see null and do nothing. The data service outlives this controller (one per
		// application), so it is stopped here: the module's queued stop runs too late to do it.
		if (mGeofenceManager != null) {
			mGeofenceManager.removeGeofenceManagerStatusListener(this);
			mGeofenceManager = null;
		}
		if (mGeofenceDataService != null) {
			mGeofenceDataService.removeLocationEngineServiceComponentStatusListener(this);
			mGeofenceDataService.stop(null);
			mGeofenceDataService = null;
		}
	}

	@Override
	public void onGeofenceAdded(ModelGeofenceData geofenceData) {
	}

	@Override
	public void onGeofenceUpdated(ModelGeofenceData geofenceData) {
	}

	@Override
	public void onGeofenceRemoved(ModelGeofenceData geofenceData) {
		LocationEngineGeofenceContext context = getLocationEngineModuleContext();
		// Both the context and its store must be present; otherwise the removal leaves the stored
		// ingress keys untouched.
		LocationEngineSimpleDataStore store = context != null ? context.getLocationEngineSimpleDataStore() : null;
		if (context != null && store != null) {

			// if geofence was in the ingress set, then remove the key
			String geofenceKeysJson = store.get("ingressGeofenceKeys");
			// The ingress keys are stored as one serialized string under "ingressGeofenceKeys";
			// startLocationEngineModule reads the same entry back after a killed process.
			List<ModelGeofenceKey> ingressKeys = geofenceKeysJson != null ? Deserializer
					.deserializeGeofenceKeys(geofenceKeysJson) : null;
			int nIngressKeys = ingressKeys != null ? ingressKeys.size() : 0;
			if (nIngressKeys > 0) {
				ModelGeofenceKey key = geofenceData.getKey();

				// remove key from set of ingress keys
				boolean isChanged = false;
				Iterator<ModelGeofenceKey> iter = ingressKeys.iterator();
				while (iter.hasNext()) {
					ModelGeofenceKey ingressKey = iter.next();
					if (key.equals(ingressKey)) {
						isChanged = true;
						iter.remove();
						// Only the first matching key is removed.
						break;
					}
				}
				// store the updated set if a change occurred
				if (isChanged) {
					// The store is rewritten only when a key was actually dropped, which avoids a
					// needless write for geofences that were never entered.
					store.add("ingressGeofenceKeys", Serializer.serializeGeofenceKeys(ingressKeys));
				}
			}
		}
	}

	@Override
	protected void onLocationDataUpdate(ModelLocationData locationData) {
		LocationEngineService service = getLocationEngineService();
		if (service != null) {
			try {
				// The cast assumes the module delivers geofence location data; a
				// ClassCastException falls into the outer catch and drops this update.
				ModelGeofenceLocationData geofenceLocationData = (ModelGeofenceLocationData) locationData;
				Queue<ModelGeofenceBreachData> geofenceBreachQueue = geofenceLocationData.getGeofenceBreachQueue();
				// peek and the for-each loop below only read the queue; no breach is taken off it
				// here.
				Object head = geofenceBreachQueue != null ? geofenceBreachQueue.peek() : null;
				if (head != null) {
					// process geofence breach data
					Map<String, Object[]> geofenceMap = new HashMap<String, Object[]>();
					for (ModelGeofenceBreachData modelGeofenceBreachData : geofenceBreachQueue) {
						ModelGeofenceData geofence = modelGeofenceBreachData.getGeofence();
						// construct pipe-separated geofence string
						StringBuilder geofenceBuilder = new StringBuilder();
						// Each entry reads as
						// ["id"|"lat"|"lon"|"radius"|"owner"|"nSigmaIngress"|"nSigmaEgress"], with
						// each value quoted and joined by pipes.
						geofenceBuilder.append("[").
						append("\"").append(geofence.getId()).append("\"|").
						append("\"").append(geofence.getLatitude()).append("\"|").
						append("\"").append(geofence.getLongitude()).append("\"|").
						append("\"").append(geofence.getRadius()).append("\"|").
						append("\"").append(geofence.getOwner()).append("\"|").
						append("\"").append(modelGeofenceBreachData.getnSigmaIngress()).append("\"|").
						append("\"").append(modelGeofenceBreachData.getnSigmaEgress()).append("\"").
						append("]");
						String geofenceString = geofenceBuilder.toString();
						String geofenceOwner = geofence.getOwner();
						Object[] info = geofenceMap.get(geofenceOwner);
						if (info == null) {
							info = new Object[] { 0, new ArrayList<String>() };
							geofenceMap.put(geofenceOwner, info);
						}
						int numGeofencesPerOwner = ((Integer) info[0]).intValue();
						List<String> geofenceStringArray = ((List<String>) info[1]);
						geofenceStringArray.add(geofenceString);
						numGeofencesPerOwner++;
						info[0] = numGeofencesPerOwner;
					}

					// call each client and send a broadcast event
					for (String geofenceOwner : geofenceMap.keySet()) {
						// Owners with no saved geofence client are skipped, so their breaches are
						// not broadcast.
						Client client = getClient(new ClientKey(TYPE_GEOFENCE, geofenceOwner));
						if (client != null) {
							Object[] info = geofenceMap.get(geofenceOwner);
							int numGeofencesPerOwner = ((Integer) info[0]).intValue();
							List<String> geofenceStringArray = ((List<String>) info[1]);
							String clientReceiverClass = client.getReceiverClass();
							// A receiver that is, or extends, that SDK receiver class gets all of
							// its breaches in one broadcast; any other receiver gets one broadcast
							// per breach. If either class cannot be loaded, the outer catch ends
							// processing for this whole update.
							boolean integratedExt = Class.forName("com.draradex.android.sdk.location.DraradexGeofenceEventsReceiver").isAssignableFrom(Class.forName(clientReceiverClass));
							if (integratedExt) {
								// integrated, send all values in one broadcast message
								Location location = ServiceUtils.toLocation(geofenceLocationData);
								// add extras bundle to location object so that the
								// geofence string array can be added
								Bundle locationExtras = new Bundle();
								locationExtras.putString("context",
										geofenceLocationData.getContext());
								locationExtras
										.putString("numGeofences", String.valueOf(numGeofencesPerOwner));
								for (int i = 0; i < numGeofencesPerOwner; i++) {
									String geofenceString = geofenceStringArray.get(i);
									locationExtras.putString("g_" + String.valueOf(i), geofenceString);
								}
								// add the extras to the location
								location.setExtras(locationExtras);

								// send broadcast intent
								Intent locationEventIntent = new Intent();
								// The intent names the receiver explicitly by package and class,
								// so only that component receives it.
								ComponentName componentName = new ComponentName(geofenceOwner, clientReceiverClass);
								locationEventIntent.setComponent(componentName);
								locationEventIntent.putExtra("location", location);
								service.sendBroadcast(locationEventIntent);
							} else {
								// non-integrated, send multiple broadcast events
								for (int i = 0; i < numGeofencesPerOwner; i++) {
									// Each broadcast has its own try, so one failed send does not
									// stop the rest for this owner.
									try {
										// copy the location object
										Location location = ServiceUtils.toLocation(geofenceLocationData);

										// add extras bundle to location object so that
										// the geofence string array can be added
										Bundle locationExtras = new Bundle();
										locationExtras.putString("context",
												geofenceLocationData.getContext());
										// For package A above, this path sends two broadcasts,
										// each with numGeofences "1" and its one string always
										// under g_0.
										locationExtras
												.putString("numGeofences", "1");
										String geofenceString = geofenceStringArray.get(i);
										locationExtras.putString("g_0", geofenceString);
										// add the extras to the location
										location.setExtras(locationExtras);

										// send broadcast intent
										Intent locationEventIntent = new Intent();
										ComponentName componentName = new ComponentName(geofenceOwner, clientReceiverClass);
										locationEventIntent.setComponent(componentName);
										locationEventIntent.putExtra("location", location);
										service.sendBroadcast(locationEventIntent);
									} catch (Exception e) {
										e.printStackTrace();
										LogUtils.severe(TAG, e);
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogUtils.severe(TAG, e);
			}
		}

	}

	@Override
	public void onLocationEngineServiceComponentStatus(boolean isStarted) {
		LogUtils.log(TAG, ConfigurableLevel.FINE, "onLocationEngineServiceComponentStatus:" + isStarted);

		GeofenceDataService gds = mGeofenceDataService;
		LocationEngine le = getLocationEngine();
		LocationEngineGeofenceModule lem = getLocationEngineModule();
		// Does nothing if the controller was destroyed (gds null) or the engine or module is gone.
		if (gds != null && le != null && lem != null) {
			// done listening for status of service component, remove listener
			if (isStarted) {
				// The listener is dropped only once the service reports it started; a false status
				// leaves it registered so a later start still starts the module.
				gds.removeLocationEngineServiceComponentStatusListener(this);

				// start module
				LogUtils.log(TAG, ConfigurableLevel.FINE, "starting module");
				// Calls the base version on purpose: this class's override would register again
				// and restart the data service rather than start the module.
				super.startLocationEngineModule(le, lem);
			}
		}
	}

	@Override
	protected void onMessage(int msgId, Object msgObj) {
		// Every message id carries a Client as its object.
		Client client = (Client) msgObj;
		switch (msgId) {
		case MESSAGES_ADD_GEOFENCE:
			onAddGeofence(client);
			break;
		case MESSAGES_REMOVE_GEOFENCE:
			onRemoveGeofence(client);
			break;
		case MESSAGES_REMOVE_GEOFENCES:
			onRemoveGeofences(client);
			break;
		default:
			break;
		}
	}

	/**
	 * Handles removing geofence.
	 * 
	 * @param client
	 *            Client information such as id
	 */
	void onRemoveGeofence(Client client) {
		GeofenceManager geofenceManager = mGeofenceManager;
		if (geofenceManager != null) {
			try {
				// get geofence key
				String id = client.removeTag("geofenceId");
				String packageName = client.getPackageName();

				// remove geofence
				ModelGeofenceData geofenceData = geofenceManager.getGeofence(new ModelGeofenceKey(id, packageName));
				if (geofenceData != null) {
					geofenceManager.removeGeofence(geofenceData);
				}
				// The client record is kept while the package still has geofences, so later
				// breaches can still reach its receiver.
				int numGeofences = geofenceManager.getNumGeofences(packageName);
				if (numGeofences == 0) {
					// The client is typed as in onAddGeofence before its key is taken, so the key
					// matches the saved record.
					client.setType(TYPE_GEOFENCE);
					removeClient(client.getKey());
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogUtils.severe(TAG, e);
			}
		}
	}

	/**
	 * Handles removing geofences.
	 * 
	 * @param client
	 *            Client information such as package name
	 */
	void onRemoveGeofences(Client client) {
		GeofenceManager geofenceManager = mGeofenceManager;
		if (geofenceManager != null) {
			try {
				// Removes every geofence the package owns; with none, only the client record is
				// removed.
				List<ModelGeofenceData> geofenceDataList = geofenceManager.getGeofences(client.getPackageName());
				int len = geofenceDataList != null ? geofenceDataList.size() : 0;
				if (len > 0) {
					// remove geofences
					for (int i = 0; i < len; i++) {
						// Each removal goes through the manager, which reports back to
						// onGeofenceRemoved to prune the stored ingress keys.
						geofenceManager.removeGeofence(geofenceDataList.get(i));
					}
				}
				client.setType(TYPE_GEOFENCE);
				// The client record is dropped unconditionally, since the package has no geofences
				// left.
				removeClient(client.getKey());
			} catch (Exception e) {
				e.printStackTrace();
				LogUtils.severe(TAG, e);
			}
		}
	}

	@Override
	protected void onStopLocationEngineModule(LocationEngineGeofenceModule geofenceModule) {
		if (mGeofenceDataService != null) {
			// Stops the data service but keeps the status listener registered.
			mGeofenceDataService.stop(null);
		}

	}

	/**
	 * Handles removing geofence.
	 * 
	 * @param client
	 *            Client information such as id
	 */
	public Status removeGeofence(Client client) {
		// Validates and queues like addGeofence; only the id and package name are needed.
		LogUtils.log(TAG, ConfigurableLevel.FINE, "removeGeofence");
		GeofenceManager geofenceManager = mGeofenceManager;
		Status status = new Status();
		if (geofenceManager != null) {
			try {
				// make sure geofence key information is available
				String id = client != null ? client.getTag("geofenceId") : null;
				if (id == null || id.trim().length() == 0) {
					status.setCode(500);
					status.setMessage("Missing parameter: id");
					return status;
				}
				// get package name
				String packageName = client != null ? client.getPackageName() : null;
				if (packageName == null) {
					status.setCode(500);
					status.setMessage("Missing parameter: packageName");
					return status;
				}
				status.setCode(200);
				sendMessage(MESSAGES_REMOVE_GEOFENCE, client);
			} catch (Exception e) {
				status.setCode(500);
				status.setMessage(e.getMessage());
				e.printStackTrace();
				LogUtils.severe(TAG, e);
			}
		} else {
			status.setCode(500);
			status.setMessage("geofencer not running");
		}
		return status;
	}

	/**
	 * Handles removing geofences.
	 * 
	 * @param client
	 *            Client information such as package name
	 */
	public Status removeGeofences(Client client) {
		// Only the package name is required, since every geofence it owns is removed.
		LogUtils.log(TAG, ConfigurableLevel.FINE, "removeGeofences");
		GeofenceManager geofenceManager = mGeofenceManager;
		Status status = new Status();
		if (geofenceManager != null) {
			try {
				String packageName = client != null ? client.getPackageName() : null;
				if (packageName == null) {
					status.setCode(500);
					status.setMessage("Missing parameter: packageName");
					return status;
				}
				status.setCode(200);
				sendMessage(MESSAGES_REMOVE_GEOFENCES, client);
			} catch (Exception e) {
				status.setCode(500);
				status.setMessage(e.getMessage());
				e.printStackTrace();
				LogUtils.severe(TAG, e);
			}
		} else {
			status.setCode(500);
			status.setMessage("geofencer not running");
		}
		return status;
	}

	@Override
	protected void startLocationEngineModule(LocationEngine locationEngine, LocationEngineGeofenceModule geofenceModule) {

		// Starting the module itself is deferred to onLocationEngineServiceComponentStatus.
		LogUtils.log(TAG, ConfigurableLevel.FINE, "startLocationEngineModule");

		LocationEngineGeofenceContext context = getLocationEngineModuleContext();
		LocationEngineSimpleDataStore store = context != null ? context.getLocationEngineSimpleDataStore() : null;
		GeofenceDataService gds = mGeofenceDataService;
		// If the context, store or data service is missing, nothing starts and no listener is
		// registered.
		if (context != null && store != null && gds != null) {

			// if the process was killed, then reload the ingress geofence keys, otherwise
			// assume that all geofence were deleted and a new set is being added
			HashMap<String, Object> runArgs = null;
			String ingressGeofenceKeysJson = store.get("ingressGeofenceKeys");
			// Saved ingress keys are reused only when "processKilled" is exactly "1"; otherwise
			// runArgs stays null and the service starts without prior ingress state.
			List<ModelGeofenceKey> ingressKeys = ingressGeofenceKeysJson != null
					&& "1".equals(store.get("processKilled")) ? Deserializer
					.deserializeGeofenceKeys(ingressGeofenceKeysJson) : null;
			if (ingressKeys != null) {
				runArgs = new HashMap<String, Object>();
				runArgs.put("ingressGeofenceKeys", ingressKeys);
			}

			// listen for the data service status, the module is started once it is up
			gds.addLocationEngineServiceComponentStatusListener(this);
			// start or restart the geofence data service
			gds.start(runArgs);
		}
	}
}
