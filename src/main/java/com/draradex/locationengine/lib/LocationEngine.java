package com.draradex.locationengine.lib;

import com.draradex.locationengine.lib.data.BatteryDataService;
import com.draradex.locationengine.lib.data.ErrorDataService;
import com.draradex.locationengine.lib.data.LocationDataService;
import com.draradex.locationengine.lib.data.NetworkLocationDataService;
import com.draradex.locationengine.lib.data.SensorDataService;
import com.draradex.locationengine.lib.model.ModelErrorData;
import com.draradex.locationengine.lib.model.ModelLocationData;
import com.draradex.logging.ConfigurableLevel;
import com.draradex.logging.LogUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The LocationEngine class listens to <code>location</code>,
 * <code>network location</code>, <code>sensor data</code> and
 * <code>error data</code> services and broadcasts results to its registered
 * {@link OnLocationEngineListener} <code>s</code> and
 * {@link OnLocationDataUpdateListener} <code>s</code>.
 */
public class LocationEngine extends LocationEngineServiceComponent implements
		ErrorDataService.OnErrorDataListener, LocationDataService.OnLocationDataServiceStatusListener,
		LocationDataService.OnPassiveLocationDataListener, NetworkLocationDataService.OnNetworkLocationDataServiceStatusListener,
		NetworkLocationDataService.OnPassiveNetworkLocationDataListener, SensorDataService.OnSensorDataServiceStatusListener {
	
	/**
	 * Log tag passed to every LogUtils call in this class.
	 */
	static final String TAG = "LocationEngine";
	
	/**
	 * Interface for interested parties to listen to location engine status
	 * and passive location data.
	 */
	public static interface OnLocationEngineListener {
		public void onLocationUpdateStatus(boolean active);
		public void onNetworkLocationUpdateStatus(boolean active);
		public void onPassiveLocationData(ModelLocationData locationData);
		public void onPassiveNetworkLocationData(ModelLocationData locationData);
		public void onSensorUpdateStatus(boolean active);
	}
	
	/**
	 * Interface for interested parties to listen to error data updates.
	 * 
	 */
	public static interface OnErrorDataUpdateListener {
		/**
		 * The engine always passes the listener being notified as the first argument.
		 */
		public void onErrorDataUpdate(OnErrorDataUpdateListener onErrorDataUpdateListener,
				ModelErrorData errorData);
	}

	/**
	 * Interface for interested parties to listen to location data updates.
	 * 
	 */
	public static interface OnLocationDataUpdateListener {
		/**
		 * As with error updates, the first argument is always the receiving listener itself.
		 */
		public void onLocationDataUpdate(OnLocationDataUpdateListener onLocationDataUpdateListener,
				ModelLocationData locationData);
	}

	/**
	 * The currently registered location engine modules.
	 * 
	 * @property location engine modules
	 */
	Queue<LocationEngineModule> mLocationEngineModules = new ConcurrentLinkedQueue<LocationEngineModule>();
	
	/**
	 * The currently registered location engine error data listeners.
	 * 
	 * 
	 * @property location engine error data listeners
	 */
	Queue<OnErrorDataUpdateListener> mErrorDataUpdateListeners = new ConcurrentLinkedQueue<OnErrorDataUpdateListener>();
	
	/**
	 * The currently registered location data update listeners.
	 * 
	 * 
	 * @property location data update listeners
	 */
	Queue<OnLocationDataUpdateListener> mLocationDataUpdateListeners = new ConcurrentLinkedQueue<OnLocationDataUpdateListener>();

	/**
	 * The currently registered location engine listeners.
	 * 
	 * 
	 * @property location engine listeners
	 */
	Queue<OnLocationEngineListener> mLocationEngineListeners = new ConcurrentLinkedQueue<OnLocationEngineListener>();
	
	/**
	 * The location engine base context.
	 * 
	 */
	LocationEngineBaseContext mBaseContext;
	
	/**
	 * The <code>location</code> engine battery data service.
	 * 
	 */
	BatteryDataService mBatteryDataService;

	/**
	 * The <code>location</code> engine error data service.
	 * 
	 */
	ErrorDataService mErrorDataService;
	
	/**
	 * The <code>location</code> engine location data service.
	 * 
	 */
	LocationDataService mLocationDataService;
	
	/**
	 * The <code>location</code> engine network location data service.
	 * 
	 */
	NetworkLocationDataService mNetworkLocationDataService;
	
	/**
	 * The <code>location</code> engine sensor data service.
	 * 
	 */
	SensorDataService mSensorDataService;
	
	/**
	 * Service references are read from the context once here, so replacing a service in the
	 * context later does not reach this engine.
	 */
	public LocationEngine(LocationEngineBaseContext baseContext) {
		super();
		
		mBaseContext = baseContext;
		
		mBatteryDataService = mBaseContext.getBatteryDataService();
		mErrorDataService = mBaseContext.getErrorDataService();
		mLocationDataService = mBaseContext.getLocationDataService();
		mNetworkLocationDataService = mBaseContext.getNetworkLocationDataService();
		mSensorDataService = mBaseContext.getSensorDataService();
		
		// Done after all service fields are set. onDestroy undoes it by passing null.
		mBaseContext.setLocationEngine(this);
	}
	
	/**
	 * Adds the <code>errorDataUpdateListener</code> to the listener queue if it
	 * is not already a member.
	 * 
	 * 
	 * @property errorDataUpdateListener
	 */
	public void addErrorDataUpdateListener(OnErrorDataUpdateListener errorDataUpdateListener) {
		// The field is read once because onDestroy sets it to null. The local keeps the null
		// check, the lock and the call on one queue object. After destroy, adding is a silent
		// no-op.
		Queue<OnErrorDataUpdateListener> errorDataUpdateListenersCopy = mErrorDataUpdateListeners;
		if (errorDataUpdateListenersCopy != null) {
			synchronized (errorDataUpdateListenersCopy) {
				registerListener(errorDataUpdateListenersCopy, errorDataUpdateListener);
			}
		}
	}

	/**
	 * Adds the <code>locationDataUpdateListener</code> to the listener queue if it
	 * is not already a member.
	 * 
	 * 
	 * @property locationDataUpdateListener
	 */
	public void addLocationDataUpdateListener(OnLocationDataUpdateListener locationDataUpdateListener) {
		Queue<OnLocationDataUpdateListener> locationDataUpdateListenersCopy = mLocationDataUpdateListeners;
		if (locationDataUpdateListenersCopy != null) {
			synchronized (locationDataUpdateListenersCopy) {
				registerListener(locationDataUpdateListenersCopy, locationDataUpdateListener);
			}
		}
	}

	/**
	 * Adds the <code>locationEngineListener</code> to the listener queue if it
	 * is not already a member.
	 * 
	 * 
	 * @property locationEngineListener
	 */
	public void addLocationEngineListener(OnLocationEngineListener locationEngineListener) {
		Queue<OnLocationEngineListener> locationEngineListenersCopy = mLocationEngineListeners;
		if (locationEngineListenersCopy != null) {
			synchronized (locationEngineListenersCopy) {
				// The engine subscribes to the location, network and sensor services only on the
				// step from no engine listeners to one. Holding the queue lock makes the add and
				// the head check one step against a concurrent add or remove.
				if (registerListener(locationEngineListenersCopy, locationEngineListener) == true) {
					if (locationEngineListenersCopy.peek() == locationEngineListener) {
						//
						// If this listener is at the head of the queue, it is
						// the first one, so register for notifications.
						//
						registerListeners();
					}
				}
			}
		}
	}

	/**
	 * Broadcasts the <code>locationData</code> to all registered
	 * {@link OnLocationDataUpdateListener} <code>s</code>.
	 * 
	 * @property locationData
	 */
	public void broadcastLocationDataUpdate(ModelLocationData locationData) {
		Queue<OnLocationDataUpdateListener> locationDataUpdateListenersCopy = mLocationDataUpdateListeners;
		if (locationDataUpdateListenersCopy != null) {
			synchronized (locationDataUpdateListenersCopy) {
				//
				// If there are listeners registered, notify them.
				//
				if (locationDataUpdateListenersCopy.peek() != null) {
					Iterator<OnLocationDataUpdateListener> locationDataUpdateListenerIterator = locationDataUpdateListenersCopy.iterator();
					while (locationDataUpdateListenerIterator.hasNext()) {
						// Each listener is called inside its own try, so an exception from one is
						// logged and the remaining listeners are still notified.
						try {
							OnLocationDataUpdateListener locationDataUpdateListener = locationDataUpdateListenerIterator.next();
							locationDataUpdateListener.onLocationDataUpdate(locationDataUpdateListener, locationData);
						} catch (Exception e) {
							e.printStackTrace();
							LogUtils.severe(TAG, e);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the Location Engine Base Context
	 * 
	 * @return the base context
	 */
	public LocationEngineBaseContext getBaseContext() {
		return mBaseContext;
	}

	@Override
	protected final void onDestroy() {
		//
		// Dispose of the location engine context.
		//
		if (mBaseContext != null) {
			// Clears the back-reference set in the constructor before the engine drops its own
			// reference to the context.
			mBaseContext.setLocationEngine(null);
			mBaseContext = null;
		}
		
		//
		// Dispose of the location engine data services, first unsubscribing from those that
		// engine listeners subscribed it to.
		//
		unregisterListeners();
		mBatteryDataService = null;
		// With the service fields null, onStart, onStop, registerListeners and unregisterListeners
		// all skip their work from here on.
		mErrorDataService = null;
		mLocationDataService = null;
		mNetworkLocationDataService = null;
		
		//
		// Dispose of the location engine modules list.
		//
		if (mLocationEngineModules != null) {
			// The lock keeps requestLocationEngineModule and removeLocationEngineModule from
			// interleaving with this loop.
			synchronized (mLocationEngineModules) {
				Iterator<LocationEngineModule> locationEngineModuleIterator = mLocationEngineModules.iterator();
				while (locationEngineModuleIterator.hasNext()) {
					LocationEngineModule locationEngineModule = locationEngineModuleIterator.next();
					// Modules get destroy() here, whereas removeLocationEngineModule calls
					// destroyStateMachine() instead. Each module is destroyed before it leaves the
					// queue.
					locationEngineModule.destroy();
					locationEngineModuleIterator.remove();
				}
			}
			//
			// Dispose of the reference to the location engine module list
			//
			mLocationEngineModules = null;
		}
		
		//
		// Dispose of the error data update listener list.
		//
		if (mErrorDataUpdateListeners != null) {
			// The queue is cleared before the field is dropped, so a caller that already copied
			// the reference finds no listeners left.
			mErrorDataUpdateListeners.clear();
			mErrorDataUpdateListeners = null;
		}
		
		//
		// Dispose of the location update listener list.
		//
		if (mLocationDataUpdateListeners != null) {
			mLocationDataUpdateListeners.clear();
			mLocationDataUpdateListeners = null;
		}
		
		//
		// Dispose of the location engine listener list.
		//
		if (mLocationEngineListeners != null) {
			mLocationEngineListeners.clear();
			mLocationEngineListeners = null;
		}
		
		//
		// Dispose of the sensor data service.
		//
		mSensorDataService = null;
	}

	@Override
	public void onErrorData(ModelErrorData errorData) {
		// Logs once per error while holding the lock, then notifies every listener. There is no
		// empty check here; with no listeners the loop simply does nothing.
		Queue<OnErrorDataUpdateListener> errorDataUpdateListenersCopy = mErrorDataUpdateListeners;
		if (errorDataUpdateListenersCopy != null) {
			synchronized (errorDataUpdateListenersCopy) {
				LogUtils.log(TAG, ConfigurableLevel.INFO, "errorData = " + errorData);

				//
				// Notify the registered error listeners.
				//
				Iterator<OnErrorDataUpdateListener> errorDataUpdateListenerIterator = errorDataUpdateListenersCopy.iterator();
				while (errorDataUpdateListenerIterator.hasNext()) {
					try {
						OnErrorDataUpdateListener errorDataUpdateListener = errorDataUpdateListenerIterator.next();
						errorDataUpdateListener.onErrorDataUpdate(errorDataUpdateListener, errorData);
					} catch (Exception e) {
						e.printStackTrace();
						LogUtils.severe(TAG, e);
					}
				}
			}
		}
	}

	@Override
	public void onLocationUpdate(boolean active) {
		// The engine is subscribed to this status from registerListeners, which runs when the
		// first engine listener is added.
		Queue<OnLocationEngineListener> locationEngineListenersCopy = mLocationEngineListeners;
		if (locationEngineListenersCopy != null) {
			synchronized (locationEngineListenersCopy) {
				Iterator<OnLocationEngineListener> locationEngineListenerIterator = locationEngineListenersCopy.iterator();
				while (locationEngineListenerIterator.hasNext()) {
					try {
						OnLocationEngineListener locationEngineListener = locationEngineListenerIterator.next();
						locationEngineListener.onLocationUpdateStatus(active);
					} catch (Exception e) {
						e.printStackTrace();
						LogUtils.severe(TAG, e);
					}
				}
			}
		}
	}

	@Override
	public void onNetworkLocationUpdate(boolean active) {
		Queue<OnLocationEngineListener> locationEngineListenersCopy = mLocationEngineListeners;
		if (locationEngineListenersCopy != null) {
			synchronized (locationEngineListenersCopy) {
				Iterator<OnLocationEngineListener> locationEngineListenerIterator = locationEngineListenersCopy.iterator();
				while (locationEngineListenerIterator.hasNext()) {
					try {
						OnLocationEngineListener locationEngineListener = locationEngineListenerIterator.next();
						locationEngineListener.onNetworkLocationUpdateStatus(active);
					} catch (Exception e) {
						e.printStackTrace();
						LogUtils.severe(TAG, e);
					}
				}
			}
		}
	}

	@Override
	public void onPassiveLocationData(ModelLocationData passiveLocationData) {
		Queue<OnLocationEngineListener> locationEngineListenersCopy = mLocationEngineListeners;
		if (locationEngineListenersCopy != null) {
			synchronized (locationEngineListenersCopy) {
				//
				// If there are listeners registered, notify them.
				//
				if (locationEngineListenersCopy.peek() != null) {
					Iterator<OnLocationEngineListener> locationEngineListenerIterator = locationEngineListenersCopy.iterator();
					while (locationEngineListenerIterator.hasNext()) {
						try {
							OnLocationEngineListener locationEngineListener = locationEngineListenerIterator.next();
							locationEngineListener.onPassiveLocationData(passiveLocationData);
						} catch (Exception e) {
							e.printStackTrace();
							LogUtils.severe(TAG, e);
						}
					}
				}
			}
		}
	}

	@Override
	public void onPassiveNetworkLocationData(ModelLocationData passiveNetworkLocationData) {
		Queue<OnLocationEngineListener> locationEngineListenersCopy = mLocationEngineListeners;
		if (locationEngineListenersCopy != null) {
			synchronized (locationEngineListenersCopy) {
				//
				// If there are listeners registered, notify them.
				//
				if (locationEngineListenersCopy.peek() != null) {
					// This log line reads the data outside any try. A null argument therefore
					// throws here, before any listener is notified, and only when listeners exist.
					LogUtils.log(TAG, ConfigurableLevel.INFO, "passiveNetworkLocationData = " + passiveNetworkLocationData.getTimestamp() + ", " + passiveNetworkLocationData.getProviderString() + ", " + passiveNetworkLocationData.getLatitude() + ", " + passiveNetworkLocationData.getLongitude() + ", " + passiveNetworkLocationData.getAltitude() + ", " + passiveNetworkLocationData.getSpeed() + ", " + passiveNetworkLocationData.getBearing() + ", " + passiveNetworkLocationData.getAccuracy());

					Iterator<OnLocationEngineListener> locationEngineListenerIterator = locationEngineListenersCopy.iterator();
					while (locationEngineListenerIterator.hasNext()) {
						try {
							OnLocationEngineListener locationEngineListener = locationEngineListenerIterator.next();
							locationEngineListener.onPassiveNetworkLocationData(passiveNetworkLocationData);
						} catch (Exception e) {
							e.printStackTrace();
							LogUtils.severe(TAG, e);
						}
					}
				}
			}
		}
	}

	@Override
	public void onSensorUpdate(boolean active) {
		Queue<OnLocationEngineListener> locationEngineListenersCopy = mLocationEngineListeners;
		if (locationEngineListenersCopy != null) {
			synchronized (locationEngineListenersCopy) {
				Iterator<OnLocationEngineListener> locationEngineListenerIterator = locationEngineListenersCopy.iterator();
				while (locationEngineListenerIterator.hasNext()) {
					try {
						OnLocationEngineListener locationEngineListener = locationEngineListenerIterator.next();
						locationEngineListener.onSensorUpdateStatus(active);
					} catch (Exception e) {
						e.printStackTrace();
						LogUtils.severe(TAG, e);
					}
				}
			}
		}
	}

	@Override
	protected void onStart(Map<String,Object> startOptions) {
		LogUtils.log(TAG, ConfigurableLevel.FINE, "onStart");
		// Both services must be present. If either is missing, neither is started.
		final BatteryDataService batteryDataServiceCopy = mBatteryDataService;
		final ErrorDataService errorDataServiceCopy = mErrorDataService;
		if (batteryDataServiceCopy != null && errorDataServiceCopy != null) {
			//
			// Set up the battery data service.
			//
			batteryDataServiceCopy.start();
			
			//
			// Set up the error data service.
			//
			errorDataServiceCopy.requestErrorDataUpdates(this);
		}
	}
	
	@Override
	protected void onStop(Map<String,Object> stopOptions) {
		LogUtils.log(TAG, ConfigurableLevel.FINE, "onStop");
		// Mirrors onStart: the battery service is stopped and the error subscription dropped only
		// when both services are present.
		final BatteryDataService batteryDataServiceCopy = mBatteryDataService;
		final ErrorDataService errorDataServiceCopy = mErrorDataService;
		if (batteryDataServiceCopy != null && errorDataServiceCopy != null) {
			//
			// Shut down the battery data service.
			//
			batteryDataServiceCopy.stop();
	
			//
			// Shut down the error data service.
			//
			errorDataServiceCopy.removeErrorDataUpdates(this);
		}
	}

	/**
	 * Registers the location engine as a listener so we can notify registered
	 * location engine listeners.
	 * 
	 */
	void registerListeners() {
		// All or nothing: if any of the three services is missing, the engine subscribes to none
		// of them.
		final LocationDataService locationDataServiceCopy = mLocationDataService;
		final NetworkLocationDataService networkLocationDataServiceCopy = mNetworkLocationDataService;
		final SensorDataService sensorDataServiceCopy = mSensorDataService;
		if (locationDataServiceCopy != null && networkLocationDataServiceCopy != null && sensorDataServiceCopy != null) {
			//
			// Set up the <code>location</code> engine location data service.
			//
			locationDataServiceCopy.addPassiveLocationDataListener(this);
			locationDataServiceCopy.addLocationDataServiceStatusListener(this);
	
			//
			// Set up the <code>location</code> engine network location data service.
			//
			networkLocationDataServiceCopy.addPassiveNetworkLocationDataListener(this);
			networkLocationDataServiceCopy.addNetworkLocationDataServiceStatusListener(this);
	
			//
			// Set up the <code>location</code> engine sensor data service.
			//
			sensorDataServiceCopy.addSensorDataServiceStatusListener(this);
		}
	}

	/**
	 * Removes the <code>errorDataUpdateListener</code> from the listener
	 * queue.
	 * 
	 * 
	 * @property errorDataUpdateListener
	 */
	public void removeErrorDataUpdateListener(OnErrorDataUpdateListener errorDataUpdateListener) {
		Queue<OnErrorDataUpdateListener> errorDataUpdateListenersCopy = mErrorDataUpdateListeners;
		if (errorDataUpdateListenersCopy != null) {
			synchronized (errorDataUpdateListenersCopy) {
				unregisterListener(errorDataUpdateListenersCopy, errorDataUpdateListener);
			}
		}
	}

	/**
	 * Removes the <code>locationDataUpdateListener</code> from the listener
	 * queue.
	 * 
	 * 
	 * @property locationDataUpdateListener
	 */
	public void removeLocationDataUpdateListener(OnLocationDataUpdateListener locationDataUpdateListener) {
		Queue<OnLocationDataUpdateListener> locationDataUpdateListenersCopy = mLocationDataUpdateListeners;
		if (locationDataUpdateListenersCopy != null) {
			synchronized (locationDataUpdateListenersCopy) {
				unregisterListener(locationDataUpdateListenersCopy, locationDataUpdateListener);
			}
		}
	}
	
	/**
	 * Removes the <code>locationEngineListener</code> from the listener queue.
	 * 
	 * 
	 * @property locationEngineListener
	 */
	public void removeLocationEngineListener(OnLocationEngineListener locationEngineListener) {
		Queue<OnLocationEngineListener> locationEngineListenersCopy = mLocationEngineListeners;
		if (locationEngineListenersCopy != null) {
			synchronized (locationEngineListenersCopy) {
				// Unsubscribes from the services only when this removal leaves the queue empty.
				// Removing while other listeners remain keeps the subscriptions.
				if (unregisterListener(locationEngineListenersCopy, locationEngineListener) == true) {
					if (locationEngineListenersCopy.peek() == null) {
						//
						// If this listener was the only listener, unregister for
						// notifications.
						//
						unregisterListeners();
					}
				}
			}
		}
	}
	
	/**
	 * Removes the <code>locationEngineModule</code> from the module queue and
	 * destroys its state machine. If the queue becomes empty, the location
	 * engine is stopped.
	 * 
	 * @property locationEngineModule
	 */
	public void removeLocationEngineModule(LocationEngineModule locationEngineModule) {
		Queue<LocationEngineModule> locationEngineModulesCopy = mLocationEngineModules;
		if (locationEngineModulesCopy != null) {
			synchronized (locationEngineModulesCopy) {
				boolean remove = false;
				Iterator<LocationEngineModule> iterator = locationEngineModulesCopy.iterator();
				while (iterator.hasNext()) {
					LocationEngineModule registeredModule = iterator.next();
					// Modules match by identity, not equals(). At most one entry is removed, and
					// its state machine is destroyed before it leaves the queue.
					if (locationEngineModule == registeredModule) {
						remove = true;
						registeredModule.destroyStateMachine();
						iterator.remove();
						break;
					}
				}
				
				// stop() runs only when this call actually removed a module and the queue is now
				// empty. An unknown module never triggers stop.
				if (remove == true) {
					if (locationEngineModulesCopy.size() == 0) {
						stop();
					}
				}
			}
		}
	}

	/**
	 * Adds the <code>locationEngineModule</code> to the module queue and
	 * starts its state machine. Nothing happens if the
	 * <code>locationEngineModule</code> is already in the queue.
	 * 
	 * @param locationEngineModule
	 */
	public void requestLocationEngineModule(LocationEngineModule locationEngineModule) {
		Queue<LocationEngineModule> locationEngineModulesCopy = mLocationEngineModules;
		if (locationEngineModulesCopy != null) {
			synchronized (locationEngineModulesCopy) {
				// Counts the modules already registered. For example, an empty queue gives 0, so
				// the module is added, start() runs, then startStateMachine. With one module
				// present the count is 1, and start() is skipped.
				int moduleCount = 0;
				Iterator<LocationEngineModule> locationEngineModulesIterator = locationEngineModulesCopy.iterator();
				while (locationEngineModulesIterator.hasNext()) {
					LocationEngineModule registeredModule = locationEngineModulesIterator.next();
					if (locationEngineModule == registeredModule) {
						//
						// This module is already registered with the location
						// engine.
						//
						return;
					}

					moduleCount++;
				}

				locationEngineModulesCopy.add(locationEngineModule);
	
				// start() runs while the module lock is held and before the new module's state
				// machine starts.
				if (moduleCount == 0) {
					//
					// If this is the first module, then we need to start
					// the location engine services.
					//
					start();
				}

				locationEngineModule.startStateMachine();
			}
		}
	}

	/**
	 * Un-registers the location engine as a listener.
	 * 
	 */
	void unregisterListeners() {
		// Mirrors registerListeners: nothing is removed unless all three services are present.
		final LocationDataService locationDataServiceCopy = mLocationDataService;
		final NetworkLocationDataService networkLocationDataServiceCopy = mNetworkLocationDataService;
		final SensorDataService sensorDataServiceCopy = mSensorDataService;
		if (locationDataServiceCopy != null && networkLocationDataServiceCopy != null && sensorDataServiceCopy != null) {
			//
			// Shut down the <code>location</code> engine location data
			// service.
			//
			locationDataServiceCopy.removePassiveLocationDataListener(this);
			locationDataServiceCopy.removeLocationDataServiceStatusListener(this);
	
			//
			// Shut down the <code>location</code> engine network location data
			// service.
			//
			networkLocationDataServiceCopy.removePassiveNetworkLocationDataListener(this);
			networkLocationDataServiceCopy.removeNetworkLocationDataServiceStatusListener(this);
	
			//
			// Shut down the <code>location</code> engine sensor data service.
			//
			sensorDataServiceCopy.removeSensorDataServiceStatusListener(this);
		}
	}
}
