package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.LocationEngineContext;
import com.draradex.locationengine.lib.LocationEngineContextAware;
import com.draradex.locationengine.lib.LocationEngineServiceComponent;
import com.draradex.locationengine.lib.model.ModelSensorData;
import com.draradex.locationengine.lib.model.ModelSingleSensorData;
import com.draradex.logging.ConfigurableLevel;
import com.draradex.logging.LogUtils;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The Class SensorDataService.
 * 
 * @param <T> the generic type
 */
public abstract class SensorDataService<T extends LocationEngineContext>
		extends LocationEngineServiceComponent
		implements
			LocationEngineContextAware<T> {

	/**
	 * The Interface OnPassiveSensorDataListener.
	 */
	public static interface OnPassiveSensorDataListener {

		/**
		 * On passive accel data.
		 *
		 * @param data the data
		 */
		void onPassiveAccelData(ModelSensorData data);

		/**
		 * On passive gravity data.
		 *
		 * @param data the data
		 */
		void onPassiveGravityData(ModelSensorData data);

		/**
		 * On passive gyro data.
		 *
		 * @param data the data
		 */
		void onPassiveGyroData(ModelSensorData data);

		/**
		 * On passive pressure data.
		 *
		 * @param data the data
		 */
		void onPassivePressureData(ModelSingleSensorData data);
	}

	/**
	 * The listener interface for receiving onSensorDataServiceStatus events.
	 * The class that is interested in processing a onSensorDataServiceStatus
	 * event implements this interface, and the object created with that class
	 * is registered with a component using the component's
	 * addSensorDataServiceStatusListener method. When the
	 * onSensorDataServiceStatus event occurs, that object's appropriate method
	 * is invoked.
	 */
	public static interface OnSensorDataServiceStatusListener {

			/**
			 * On sensor update.
			 *
			 * @param active the active
			 */
			void onSensorUpdate(boolean active);
		}

	/**
	 * The Interface OnSensorDataListener.
	 */
	public static interface OnSensorDataListener {

		/**
		 * On accel data.
		 *
		 * @param data the data
		 */
		void onAccelData(ModelSensorData data);

		/**
		 * On gravity data.
		 *
		 * @param data the data
		 */
		void onGravityData(ModelSensorData data);

		/**
		 * On gyro data.
		 *
		 * @param data the data
		 */
		void onGyroData(ModelSensorData data);

		/**
		 * On pressure data.
		 *
		 * @param data the data
		 */
		void onPressureData(ModelSingleSensorData data);
	}

	/**
	 * The Class InternalSensorDataListener.
	 */
	static class InternalSensorDataListener
			implements
				SensorEventHandler.OnSensorDataListener {

		/** The m sensor type. */
		int mSensorType;

		/** The m service. */
		SensorDataService mService;

		/**
		 * Instantiates a new internal sensor data listener.
		 *
		 * @param service the service
		 * @param sensorType the sensor type
		 */
		InternalSensorDataListener(SensorDataService service, int sensorType) {

			mService = service;
			mSensorType = sensorType;
		}

		/**
		 * On sensor data.
		 *
		 * @param data the data
		 */
		@Override
		public void onSensorData(final ModelSensorData data) {

			// mService is read once into a local because onDestroy nulls it. A handler still
			// delivering after that finds null and drops the event.
			SensorDataService service = mService;

			Queue<OnSensorDataListener> listeners = service == null
					? null
					: service.mSensorDataListeners;
			Queue<OnPassiveSensorDataListener> passiveListeners = service == null
					? null
					: service.mPassiveSensorDataListeners;

			// Delivery needs the service and both queues. After onDestroy any of them may be null,
			// and then nothing is sent.
			if (service == null || listeners == null
					|| passiveListeners == null)
				return;

			// This lock is shared with requestSensorDataUpdates and removeSensorDataUpdates, so
			// subscriptions made through them wait until this delivery pass ends.
			synchronized (listeners) {

				for (OnSensorDataListener listener : listeners) {
					try {
						LogUtils.log(
								TAG,
								ConfigurableLevel.FINER,
								"broadcasting to "
										+ listener.getClass().getName());

						// mSensorType picks the callback, and a type with no case is ignored. A
						// listener that throws is logged and the rest still get the sample.
						switch (mSensorType) {
							case SENSOR_TYPE_GYROSCOPE :
								listener.onGyroData(data);
								break;
							case SENSOR_TYPE_GRAVITY :
								listener.onGravityData(data);
								break;
							case SENSOR_TYPE_ACCELEROMETER :
								listener.onAccelData(data);
								break;

						}

					} catch (Exception e) {
						e.printStackTrace();
						LogUtils.severe(TAG, e);
					}
				}
			}

			// Passive listeners get the same samples as active ones. Adding or removing them never
			// starts or stops the service.
			synchronized (passiveListeners) {

				for (OnPassiveSensorDataListener passiveListener : passiveListeners) {
					try {

						switch (mSensorType) {
							case SENSOR_TYPE_GYROSCOPE :
								passiveListener.onPassiveGyroData(data);
								break;
							case SENSOR_TYPE_GRAVITY :
								passiveListener.onPassiveGravityData(data);
								break;
							case SENSOR_TYPE_ACCELEROMETER :
								passiveListener.onPassiveAccelData(data);
								break;

						}

					} catch (Exception e) {
						e.printStackTrace();
						LogUtils.severe(TAG, e);
					}
				}
			}
		}
	}

	/**
	 * The Class InternalSingleSensorDataListener.
	 */
	static class InternalSingleSensorDataListener implements SingleSensorEventHandler.OnSingleSensorDataListener {

		/** The m sensor type. */
		int mSensorType;
		
		/** The m service. */
		SensorDataService mService;

		/**
		 * Instantiates a new internal single sensor data listener.
		 *
		 * @param service the service
		 * @param sensorType the sensor type
		 */
		InternalSingleSensorDataListener(SensorDataService service, int sensorType) {

			mService = service;
			mSensorType = sensorType;
		}

		/**
		 * On single sensor data.
		 *
		 * @param data the data
		 */
		@Override
		public void onSingleSensorData(final ModelSingleSensorData data) {

			SensorDataService service = mService;

			Queue<OnSensorDataListener> listeners = service == null
					? null
					: service.mSensorDataListeners;
			Queue<OnPassiveSensorDataListener> passiveListeners = service == null
					? null
					: service.mPassiveSensorDataListeners;

			if (service == null || listeners == null
					|| passiveListeners == null)
				return;

			synchronized (listeners) {

				for (OnSensorDataListener listener : listeners) {
					try {
						LogUtils.log(
								TAG,
								ConfigurableLevel.FINER,
								"broadcasting to "
										+ listener.getClass().getName());

						// Only pressure is routed here, matching the one type this listener is
						// built with.
						switch (mSensorType) {
							case SENSOR_TYPE_PRESSURE :
								listener.onPressureData(data);
								break;

						}

					} catch (Exception e) {
						e.printStackTrace();
						LogUtils.severe(TAG, e);
					}
				}
			}

			synchronized (passiveListeners) {

				for (OnPassiveSensorDataListener passiveListener : passiveListeners) {
					try {

						switch (mSensorType) {
							case SENSOR_TYPE_PRESSURE :
								passiveListener.onPassivePressureData(data);
								break;

						}

					} catch (Exception e) {
						e.printStackTrace();
						LogUtils.severe(TAG, e);
					}
				}
			}
		}
	}

	
	/** The Constant TAG. */
	static final String TAG = "SensorDataService";

	/** The Constant SENSOR_TYPE_ACCELEROMETER. */
	static final int SENSOR_TYPE_ACCELEROMETER = 1;

	/** The Constant SENSOR_TYPE_GRAVITY. */
	static final int SENSOR_TYPE_GRAVITY = 2;

	/** The Constant SENSOR_TYPE_GYROSCOPE. */
	static final int SENSOR_TYPE_GYROSCOPE = 3;

	/** The Constant SENSOR_TYPE_PRESSURE. */
	static final int SENSOR_TYPE_PRESSURE = 4;

	/** The m accel data listener. */
	InternalSensorDataListener mAccelDataListener;

	/** The m accel flag. */
	int mAccelFlag = -1;

	/** The m gravity data listener. */
	InternalSensorDataListener mGravityDataListener;

	/** The m gravity flag. */
	int mGravityFlag = -1;

	/** The m gyro data listener. */
	InternalSensorDataListener mGyroDataListener;

	/** The m gyro flag. */
	int mGyroFlag = -1;

	/** The m passive sensor data listeners. */
	Queue<OnPassiveSensorDataListener> mPassiveSensorDataListeners = new ConcurrentLinkedQueue<OnPassiveSensorDataListener>();

	/** The m pressure data listener. */
	InternalSingleSensorDataListener mPressureDataListener;

	/** The m pressure flag. */
	int mPressureFlag = -1;

	/** The m sensor data listeners. */
	Queue<OnSensorDataListener> mSensorDataListeners = new ConcurrentLinkedQueue<OnSensorDataListener>();

	/** The m sensor data service status listeners. */
	Queue<OnSensorDataServiceStatusListener> mSensorDataServiceStatusListeners = new ConcurrentLinkedQueue<SensorDataService.OnSensorDataServiceStatusListener>();

	{
		// Each internal listener keeps a back-reference to this service and a fixed type that
		// selects its callback. onDestroy breaks the back-reference.
		mAccelDataListener = new InternalSensorDataListener(this, SENSOR_TYPE_ACCELEROMETER);
		mGravityDataListener = new InternalSensorDataListener(this, SENSOR_TYPE_GRAVITY);
		mGyroDataListener = new InternalSensorDataListener(this,
				SENSOR_TYPE_GYROSCOPE);
		mPressureDataListener = new InternalSingleSensorDataListener(this,
				SENSOR_TYPE_PRESSURE);
	}

	/**
	 * Adds the passive sensor data listener.
	 *
	 * @param listener the listener
	 */
	public void addPassiveSensorDataListener(OnPassiveSensorDataListener listener) {

		Queue<OnPassiveSensorDataListener> listeners = this.mPassiveSensorDataListeners;
		if (listeners == null)
			return;

		synchronized (listeners) {
			// Passive registration never calls start(), so passive listeners receive data only
			// while some active listener keeps the service running.
			registerListener(listeners, listener);
		}
	}

	/**
	 * Adds the sensor data service status listener.
	 *
	 * @param listener the listener
	 */
	public void addSensorDataServiceStatusListener(OnSensorDataServiceStatusListener listener) {

		Queue<OnSensorDataServiceStatusListener> listeners = this.mSensorDataServiceStatusListeners;
		if (listeners == null)
			return;

		synchronized (listeners) {
			registerListener(listeners, listener);
		}
	}

	/**
	 * Check accel.
	 *
	 * @return true, if successful
	 */
	protected abstract boolean checkAccel();

	/**
	 * Check gravity.
	 *
	 * @return true, if successful
	 */
	protected abstract boolean checkGravity();

	/**
	 * Check gyro.
	 *
	 * @return true, if successful
	 */
	protected abstract boolean checkGyro();

	/**
	 * Check pressure.
	 *
	 * @return true, if successful
	 */
	protected abstract boolean checkPressure();

	/**
	 * Checks for accel.
	 *
	 * @return true, if successful
	 */
	public boolean hasAccel() {

		// Tri-state cache: -1 not yet checked, 0 absent, 1 present. checkAccel runs only while the
		// flag is -1, and its answer then holds for this instance. The other has* methods work the
		// same way.
		if (mAccelFlag == -1) {

			mAccelFlag = checkAccel() ? 1 : 0;
		}

		return mAccelFlag == 1;
	}

	/**
	 * Checks for gravity.
	 *
	 * @return true, if successful
	 */
	public boolean hasGravity() {

		if (mGravityFlag == -1) {

			mGravityFlag = checkGravity() ? 1 : 0;
		}

		return mGravityFlag == 1;
	}

	/**
	 * Checks for gyro.
	 *
	 * @return true, if successful
	 */
	public boolean hasGyro() {

		if (mGyroFlag == -1) {

			mGyroFlag = checkGyro() ? 1 : 0;
		}

		return mGyroFlag == 1;
	}

	/**
	 * Checks for pressure.
	 *
	 * @return true, if successful
	 */
	public boolean hasPressure() {

		if (mPressureFlag == -1) {

			mPressureFlag = checkPressure() ? 1 : 0;
		}

		return mPressureFlag == 1;
	}

	/**
	 * On destroy.
	 */
	@Override
	protected final void onDestroy() {

		// Clearing mService first means events from handlers still registered reach no listener
		// after destroy.
		if (this.mAccelDataListener != null) {
			this.mAccelDataListener.mService = null;
			this.mAccelDataListener = null;
		}

		if (this.mGravityDataListener != null) {
			this.mGravityDataListener.mService = null;
			this.mGravityDataListener = null;
		}

		if (this.mGyroDataListener != null) {
			this.mGyroDataListener.mService = null;
			this.mGyroDataListener = null;
		}

		if (this.mPressureDataListener != null) {
			this.mPressureDataListener.mService = null;
			this.mPressureDataListener = null;
		}

		// Once these queues are null, the add, remove, request, start and stop methods all return
		// early.
		if (this.mPassiveSensorDataListeners != null) {
			this.mPassiveSensorDataListeners.clear();
			this.mPassiveSensorDataListeners = null;
		}

		if (this.mSensorDataListeners != null) {
			this.mSensorDataListeners.clear();
			this.mSensorDataListeners = null;
		}

		if (this.mSensorDataServiceStatusListeners != null) {
			this.mSensorDataServiceStatusListeners.clear();
			this.mSensorDataServiceStatusListeners = null;
		}

		onDestroySensorDataService();
	}

	/**
	 * On destroy sensor data service.
	 */
	protected void onDestroySensorDataService() {

	}

	/**
	 * On location engine context.
	 *
	 * @param context the context
	 */
	protected void onLocationEngineContext(T context) {

	}

	/**
	 * On start.
	 *
	 * @param params the params
	 */
	@Override
	protected final void onStart(Map<String, Object> params) {

		LogUtils.log(TAG, ConfigurableLevel.FINE, "starting");

		InternalSensorDataListener accelDataListener = null;
		InternalSensorDataListener gravityDataListener = null;
		InternalSensorDataListener gyroDataListener = null;
		InternalSingleSensorDataListener pressureDataListener = null;

		if (this.mAccelDataListener != null) {
			accelDataListener = this.mAccelDataListener;
		}

		if (this.mGravityDataListener != null) {
			gravityDataListener = this.mGravityDataListener;
		}

		if (this.mGyroDataListener != null) {
			gyroDataListener = this.mGyroDataListener;
		}

		if (this.mPressureDataListener != null) {
			pressureDataListener = this.mPressureDataListener;
		}

		// A null here means onDestroy already ran, so no sensor is registered.
		if (accelDataListener == null || gravityDataListener == null
				|| gyroDataListener == null || pressureDataListener == null)
			return;

		int count = 0;

		// Each start gets a fresh SensorEventHandler, so averaging windows restart from the
		// current time. A sensor is registered only if present, and count feeds only the log line.
		if (hasAccel()
				&& registerAccel(new SensorEventHandler(accelDataListener))) {

			count++;
		}

		if (hasGravity()
				&& registerGravity(new SensorEventHandler(gravityDataListener))) {

			count++;
		}

		if (hasGyro()
				&& registerGyro(new SensorEventHandler(gyroDataListener))) {

			count++;
		}

		if (hasPressure()
				&& registerPressure(new SingleSensorEventHandler(pressureDataListener))) {

			count++;
		}

		if (count > 0) {

			LogUtils.log(TAG, ConfigurableLevel.FINE, "sensor data requested");
		}

	}

	/**
	 * Start accel.
	 *
	 * @param handler the handler
	 * @return true, if successful
	 */
	protected abstract boolean registerAccel(
			SensorEventHandler handler);

	/**
	 * Start gravity.
	 *
	 * @param handler the handler
	 * @return true, if successful
	 */
	protected abstract boolean registerGravity(
			SensorEventHandler handler);

	/**
	 * Start gyro.
	 *
	 * @param handler the handler
	 * @return true, if successful
	 */
	protected abstract boolean registerGyro(SensorEventHandler handler);

	/**
	 * Start pressure.
	 *
	 * @param handler the handler
	 * @return true, if successful
	 */
	protected abstract boolean registerPressure(
			SingleSensorEventHandler handler);

	/**
	 * On stop.
	 *
	 * @param params the params
	 */
	@Override
	protected final void onStop(Map<String, Object> params) {

		// stop collecting data

		LogUtils.log(TAG, ConfigurableLevel.FINE, "stopping");

		// All four unregister calls run whatever the registration outcome in onStart was.
		unregisterAccel();
		unregisterGravity();
		unregisterGyro();
		unregisterPressure();
	}

	/**
	 * Stop accel.
	 */
	protected abstract void unregisterAccel();

	/**
	 * Stop gravity.
	 */
	protected abstract void unregisterGravity();

	/**
	 * Stop gyro.
	 */
	protected abstract void unregisterGyro();

	/**
	 * Stop pressure.
	 */
	protected abstract void unregisterPressure();

	/**
	 * Removes the passive sensor data listener.
	 *
	 * @param listener the listener
	 */
	public void removePassiveSensorDataListener(OnPassiveSensorDataListener listener) {

		Queue<OnPassiveSensorDataListener> listeners = this.mPassiveSensorDataListeners;
		if (listeners == null)
			return;

		synchronized (listeners) {
			unregisterListener(listeners, listener);
		}
	}

	/**
	 * Removes the sensor data service status listener.
	 *
	 * @param listener the listener
	 */
	public void removeSensorDataServiceStatusListener(OnSensorDataServiceStatusListener listener) {

		Queue<OnSensorDataServiceStatusListener> listeners = this.mSensorDataServiceStatusListeners;
		if (listeners == null)
			return;

		synchronized (listeners) {
			unregisterListener(listeners,
					listener);
		}
	}

	/**
	 * Removes the sensor data updates.
	 *
	 * @param listener the listener
	 */
	public void removeSensorDataUpdates(OnSensorDataListener listener) {

		Queue<OnSensorDataListener> listeners = this.mSensorDataListeners;
		if (listeners == null)
			return;

		synchronized (listeners) {

			// Removing the last active listener calls stop(), which also clears this queue and
			// reports false to status listeners.
			if (unregisterListener(listeners, listener)) {

				// if no more listeners, stop data service
				if (listeners.peek() == null) {

					stop();
				}
			}
		}
	}

	/**
	 * Request sensor data updates.
	 *
	 * @param listener the listener
	 */
	public void requestSensorDataUpdates(OnSensorDataListener listener) {

		Queue<OnSensorDataListener> listeners = this.mSensorDataListeners;
		if (listeners == null)
			return;

		synchronized (listeners) {

			// The new listener is at the head only when the queue was empty, so only the first
			// subscriber starts the service.
			if (registerListener(listeners, listener)) {

				// if this is the first listener, start data service
				if (listeners.peek() == listener) {

					start();
				}

			}
		}
	}

	/**
	 * Sets the location engine context.
	 *
	 * @param context the context
	 */
	@Override
	public final void setLocationEngineContext(T context) {

		onLocationEngineContext(context);
	}

	@Override
	public final void start(Map<String, Object> params) {

		// After onDestroy this returns before onStart. Otherwise status listeners hear true after
		// onStart, even if no sensor registered.
		Queue<OnSensorDataServiceStatusListener> listeners = this.mSensorDataServiceStatusListeners;
		if (listeners == null)
			return;

		onStart(params);

		synchronized (listeners) {

			for (OnSensorDataServiceStatusListener listener : listeners) {

				try {
					listener.onSensorUpdate(true);
				} catch (Exception e) {
					e.printStackTrace();
					LogUtils.severe(TAG, e);
				}
			}
		}
	}

	@Override
	public final void stop(Map<String, Object> params) {

		Queue<OnSensorDataListener> listeners = this.mSensorDataListeners;
		Queue<OnSensorDataServiceStatusListener> serviceListeners = this.mSensorDataServiceStatusListeners;

		if (listeners == null || serviceListeners == null)
			return;

		// Sensors are unregistered first, then every active listener is dropped. Each one must
		// request updates again after a stop.
		onStop(params);

		// clear notification listeners / requestors
		listeners.clear();

		// let listeners know stopped
		synchronized (serviceListeners) {

			for (OnSensorDataServiceStatusListener listener : serviceListeners) {

				try {
					listener.onSensorUpdate(false);
				} catch (Exception e) {
					e.printStackTrace();
					LogUtils.severe(TAG, e);
				}
			}
		}

	}

}
