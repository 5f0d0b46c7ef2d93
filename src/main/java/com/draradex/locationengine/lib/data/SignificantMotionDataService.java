/*
 * Detects whether the device is being moved significantly by collecting accelerometer samples in
 * fixed-size batches and checking how far each axis varies within a batch. Callers register
 * through requestSignificantMotion; the first registration starts a session, which takes a wake
 * lock, registers the accelerometer and schedules a timeout. Each completed batch is broadcast to
 * the motion listeners and cancels the pending timeout. If the timeout fires first, every motion
 * listener is removed, which stops the session, and the timeout listeners are notified. A separate
 * wake-up mode is started and stopped through subclass hooks. setLocationEngineContext must run
 * before any start, because onStart does nothing while the thread pool, timeout runnable or
 * wake-lock service is null.
 */
package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.LocationEngineContext;
import com.draradex.locationengine.lib.LocationEngineContextAware;
import com.draradex.locationengine.lib.LocationEngineServiceComponent;
import com.draradex.locationengine.lib.Params;
import com.draradex.locationengine.lib.concurrent.ScheduledDurableThreadPool;
import com.draradex.locationengine.lib.model.ModelSensorData;
import com.draradex.locationengine.lib.model.ModelSensorDataArray;
import com.draradex.logging.ConfigurableLevel;
import com.draradex.logging.LogUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class SignificantMotionDataService<T extends LocationEngineContext> extends LocationEngineServiceComponent implements LocationEngineContextAware<T> {

	static final String TAG = "SignificantMotionDataService";

	/**
	 * Batch currently being filled by InternalAccelDataListener; null means the next sample starts
	 * a new batch.
	 */
	ModelSensorDataArray mAccelArray;
	/**
	 * Cached result of checkAccel: -1 means not checked yet, 1 means present, 0 means absent.
	 */
	int mAccelFlag = -1;
	InternalAccelDataListener mAccelDataListener;
	WakeLockDataService mWakeLockDataService;
	int mSignificantMotionWakeUpFlag = -1;
	/**
	 * Built in setLocationEngineContext and scheduled on the pool below each time a
	 * significantMotion session starts.
	 */
	Runnable mSignificantMotionTimeoutRunnable;
	ScheduledDurableThreadPool mSignificantMotionTimeoutThreadPool;
	Queue<OnSignificantMotionListener> mSignificantMotionListeners;
	Queue<OnSignificantMotionTimeoutListener> mSignificantMotionTimeoutListeners;
	Queue<OnSignificantMotionWakeUpListener> mSignificantMotionWakeUpListeners;

	public SignificantMotionDataService() {
		mAccelDataListener = new InternalAccelDataListener(this);
		mSignificantMotionListeners = new ConcurrentLinkedQueue<>();
		mSignificantMotionTimeoutListeners = new ConcurrentLinkedQueue<>();
		mSignificantMotionWakeUpListeners = new ConcurrentLinkedQueue<>();
	}

	public void addSignificantMotionTimeoutListener(OnSignificantMotionTimeoutListener l) {
		if (mSignificantMotionTimeoutListeners != null) {
			synchronized (mSignificantMotionTimeoutListeners) {
				registerListener(mSignificantMotionTimeoutListeners, l);
			}
		}
	}

	public void broadcastSignificantMotion(ModelSensorDataArray accelArray, boolean significantMotion) {
		if (mSignificantMotionTimeoutThreadPool != null && mSignificantMotionListeners != null) {
			// Cancels the pending timeout, so a session that delivers a batch is not ended by the
			// timeout that onStart scheduled.
			mSignificantMotionTimeoutThreadPool.cancel();
			synchronized (mSignificantMotionListeners) {
				for (OnSignificantMotionListener l : mSignificantMotionListeners) {
					// Each listener's exception is logged and swallowed, so a failing listener
					// does not keep later listeners from the result.
					try {
						l.onSignificantMotion(accelArray, significantMotion);
					}
					catch (Exception e) {
						e.printStackTrace();
						LogUtils.severe(TAG, e);
					}
				}
			}
		}
	}

	public void broadcastSignificantMotionWakeUp() {

		LogUtils.log(TAG, ConfigurableLevel.FINE, "broadcasting significantMotionWakeUp");

		if (mSignificantMotionWakeUpListeners != null) {

			synchronized (mSignificantMotionWakeUpListeners) {

				for (OnSignificantMotionWakeUpListener l : mSignificantMotionWakeUpListeners) {
					try {
						l.onSignificantMotionWakeUp();
					}
					catch (Exception e) {
						e.printStackTrace();
						LogUtils.severe(TAG, e);
					}
				}
			}
		}
	}

	protected abstract boolean checkAccel();

	protected abstract boolean checkSignificantMotionWakeUp();

	/**
	 * The hardware check runs once; later calls read the cached flag, so a change in the check's
	 * answer is not seen.
	 */
	public boolean hasAccel() {

		if (mAccelFlag == -1) {
			mAccelFlag = checkAccel() ? 1 : 0;
		}

		return mAccelFlag == 1;
	}

	public boolean hasSignificantMotionWakeUp() {

		if (mSignificantMotionWakeUpFlag == -1) {
			mSignificantMotionWakeUpFlag = checkSignificantMotionWakeUp() ? 1 : 0;
		}

		return mSignificantMotionWakeUpFlag == 1;
	}

	@Override
	protected final void onDestroy() {

		// Clearing the back-reference makes sensor callbacks that arrive after destruction do
		// nothing.
		if (mAccelDataListener != null) {
			mAccelDataListener.mService = null;
			mAccelDataListener = null;
		}

		mAccelArray = null;

		if (mSignificantMotionListeners != null) {
			mSignificantMotionListeners.clear();
			mSignificantMotionListeners = null;
		}

		if (mSignificantMotionTimeoutListeners != null) {
			mSignificantMotionTimeoutListeners.clear();
			mSignificantMotionTimeoutListeners = null;
		}

		if (mSignificantMotionWakeUpListeners != null) {
			mSignificantMotionWakeUpListeners.clear();
			mSignificantMotionWakeUpListeners = null;
		}

		mSignificantMotionTimeoutRunnable = null;

		if (mSignificantMotionTimeoutThreadPool != null) {
			mSignificantMotionTimeoutThreadPool.destroy();
			mSignificantMotionTimeoutThreadPool = null;
		}

		mWakeLockDataService = null;

		// Runs last, after all shared state is released; the public methods' null checks make them
		// no-ops from here on.
		onDestroySignificantMotionDataService();
	}

	protected void onDestroySignificantMotionDataService() {

	}

	protected void onLocationEngineContext(T context) {

	}

	protected abstract void onStartSignificantMotionWakeUp(Map<String, Object> params);

	protected abstract void onStopSignificantMotionWakeUp(Map<String, Object> params);

	@Override
	protected final void onStart(Map<String, Object> params) {

		WakeLockDataService wakeLockDataService = mWakeLockDataService;
		InternalAccelDataListener accelDataListener = mAccelDataListener;
		ScheduledDurableThreadPool threadPool = mSignificantMotionTimeoutThreadPool;
		Runnable timeoutRunnable = mSignificantMotionTimeoutRunnable;

		// Even the wake-up branch needs all four objects, so both modes are ignored until
		// setLocationEngineContext has run.
		if (wakeLockDataService != null && accelDataListener != null && threadPool != null && timeoutRunnable != null) {

			String type = (String) params.get("type");

			if ("significantMotion".equals(type)) {

				LogUtils.log(TAG, ConfigurableLevel.FINE, "starting significant motion");

				// The wake lock is requested under this class's TAG and released under the same
				// TAG in onStop, so the counts match.
				wakeLockDataService.requestWakeLock(TAG);

				if (hasAccel()) {
					// Dropping any stale batch only after registration succeeds keeps a failed
					// registration from discarding samples.
					if (registerAccel(new SensorEventHandler(mAccelDataListener))) {
						mAccelArray = null;
					}
				}

				// The pool is suspended by onStop, so it must be resumed before the timeout can be
				// scheduled again.
				threadPool.resume();
				threadPool.schedule(timeoutRunnable, Params.MAX_SIGNIFICANT_MOTION_TIME);

			}
			else if ("significantMotionWakeUp".equals(type)) {

				if (hasSignificantMotionWakeUp()) {
					onStartSignificantMotionWakeUp(params);
				}
				else {
					LogUtils.log(TAG, ConfigurableLevel.FINE, "significant motion wakeUp not supported");
				}
			}
		}
	}

	@Override
	protected final void onStop(Map<String, Object> params) {

		ScheduledDurableThreadPool threadPool = mSignificantMotionTimeoutThreadPool;
		Queue<OnSignificantMotionListener> listeners = mSignificantMotionListeners;
		WakeLockDataService wakeLockDataService = mWakeLockDataService;

		if (threadPool != null && listeners != null && wakeLockDataService != null) {

			String type = (String) params.get("type");

			if ("significantMotion".equals(type)) {

				LogUtils.log(TAG, ConfigurableLevel.FINE, "stopping significant motion");

				// The accelerometer is unregistered first so that no new batch is broadcast while
				// the session is being torn down.
				unregisterAccel();

				threadPool.suspend();

				// When stop comes from removeSignificantMotion the queue is already empty;
				// clearing matters when stop is reached some other way.
				listeners.clear();

				wakeLockDataService.removeWakeLock(TAG);

			}
			else if ("significantMotionWakeUp".equals(type)) {

				onStopSignificantMotionWakeUp(params);
			}
		}
	}

	protected abstract boolean registerAccel(SensorEventHandler handler);

	public void removeSignificantMotion(OnSignificantMotionListener l) {

		if (mSignificantMotionListeners != null) {

			synchronized (mSignificantMotionListeners) {

				// Stops the session only when this removal leaves the queue empty, so the last
				// listener to leave ends it.
				if (unregisterListener(mSignificantMotionListeners, l)) {

					if (mSignificantMotionListeners.peek() == null) {

						Map<String, Object> params = new HashMap<>(1);
						params.put("type", "significantMotion");
						stop(params);
					}
				}
			}
		}
	}

	public void removeSignificantMotionTimeoutListener(OnSignificantMotionTimeoutListener l) {

		if (mSignificantMotionTimeoutListeners != null) {

			synchronized (mSignificantMotionTimeoutListeners) {
				unregisterListener(mSignificantMotionTimeoutListeners, l);
			}
		}
	}

	public void removeSignificantMotionWakeUp(OnSignificantMotionWakeUpListener l) {

		if (mSignificantMotionWakeUpListeners != null) {

			synchronized (mSignificantMotionWakeUpListeners) {

				if (unregisterListener(mSignificantMotionWakeUpListeners, l)) {

					if (mSignificantMotionWakeUpListeners.peek() == null) {

						Map<String, Object> params = new HashMap<>(1);
						params.put("type", "significantMotionWakeUp");
						stop(params);
					}
				}
			}
		}
	}

	protected abstract void unregisterAccel();

	public void requestSignificantMotion(OnSignificantMotionListener l) {

		if (mSignificantMotionListeners != null) {

			synchronized (mSignificantMotionListeners) {

				if (registerListener(mSignificantMotionListeners, l)) {

					// Starts only when the new listener is at the head of the queue, so listeners
					// that join a running session don't start it again.
					if (mSignificantMotionListeners.peek() == l) {

						Map<String, Object> params = new HashMap<>(1);
						params.put("type", "significantMotion");
						start(params);
					}
				}
			}
		}
	}

	public void requestSignificantMotionWakeUp(OnSignificantMotionWakeUpListener l) {

		if (mSignificantMotionWakeUpListeners != null) {

			synchronized (mSignificantMotionWakeUpListeners) {

				if (registerListener(mSignificantMotionWakeUpListeners, l)) {

					if (mSignificantMotionWakeUpListeners.peek() == l) {

						Map<String, Object> params = new HashMap<>(1);
						params.put("type", "significantMotionWakeUp");
						start(params);
					}
				}
			}
		}
	}

	@Override
	public final void setLocationEngineContext(T context) {

		// Creates the timeout machinery and looks up the wake-lock service from the context, then
		// calls the subclass hook.
		mSignificantMotionTimeoutThreadPool = context.getThreadPoolFactory().createScheduledDurableThreadPool("significantMotionTimeoutThreadPool");

		mSignificantMotionTimeoutRunnable = new Runnable() {

			@Override
			public void run() {

				LogUtils.log(TAG, ConfigurableLevel.INFO, "significant motion timeout");

				Queue<OnSignificantMotionListener> significantMotionListeners = mSignificantMotionListeners;
				Queue<OnSignificantMotionTimeoutListener> significantMotionTimeoutListeners = mSignificantMotionTimeoutListeners;

				if (significantMotionListeners != null && significantMotionTimeoutListeners != null) {

					synchronized (significantMotionListeners) {

						// Each removeSignificantMotion takes the same monitor again, which is
						// allowed because Java locks are reentrant, and the concurrent queue's
						// iterator tolerates removal during the loop. Removing the last listener
						// triggers stop.
						for (OnSignificantMotionListener l : significantMotionListeners) {
							removeSignificantMotion(l);
						}
					}

					// Timeout listeners are notified after the session has been stopped and are
					// not removed themselves.
					synchronized (significantMotionTimeoutListeners) {

						for (OnSignificantMotionTimeoutListener l : significantMotionTimeoutListeners) {

							try {
								LogUtils.log(TAG, ConfigurableLevel.FINE, "broadcasting significant motion timeout=" + l.getClass().getName());
								l.onSignificantMotionTimeout();
							}
							catch (Exception e) {
								e.printStackTrace();
								LogUtils.severe(TAG, e);
							}
						}
					}
				}
			}
		};

		// The wake-lock service must be present before onStart, which needs it to request the
		// lock.
		mWakeLockDataService = context.getWakeLockDataService();

		onLocationEngineContext(context);
	}

	public interface OnSignificantMotionListener {
		void onSignificantMotion(ModelSensorDataArray accelArray, boolean significantMotion);
	}

	/**
	 * Static nested class that holds the service only through a field, so onDestroy can cut the
	 * link.
	 */
	static class InternalAccelDataListener implements SensorEventHandler.OnSensorDataListener {
		SignificantMotionDataService mService;

		InternalAccelDataListener(SignificantMotionDataService service) {
			mService = service;
		}

		@Override
		public void onSensorData(ModelSensorData sensorData) {

			SignificantMotionDataService service = mService;

			if (service != null) {

				ModelSensorDataArray accelArray = service.mAccelArray;

				// Lazily starts a batch; the service keeps the batch so that onStart and onDestroy
				// can discard it.
				if (accelArray == null) {
					accelArray = new ModelSensorDataArray(20);
					service.mAccelArray = accelArray;
				}

				accelArray.add(sensorData);

				// evaluate once enough samples are collected, then start a new batch
				if (accelArray.size() == Params.SIG_MOTION_NUM_SENSOR_SAMPLES) {

					double accelRangeX = accelArray.computeXRange();
					double accelRangeY = accelArray.computeYRange();
					double accelRangeZ = accelArray.computeZRange();

					LogUtils.log(TAG, ConfigurableLevel.INFO, "acceleration range is (" + accelRangeX + ", " + accelRangeY + ", " + accelRangeZ + ") m/s^2");

					// A batch is significant if any one axis range exceeds the threshold; for
					// example, a batch in which only the Z range is above it still counts.
					boolean significantMotion = accelRangeX > Params.MOVE_DETECTOR_THRESH || accelRangeY > Params.MOVE_DETECTOR_THRESH || accelRangeZ > Params.MOVE_DETECTOR_THRESH;

					LogUtils.log(TAG, ConfigurableLevel.INFO, "significantMotion = " + significantMotion);

					service.broadcastSignificantMotion(accelArray, significantMotion);

					// Resetting after each broadcast makes the size check fire exactly once per
					// batch.
					service.mAccelArray = null;
				}
			}
		}
	}

	public interface OnSignificantMotionTimeoutListener {
		void onSignificantMotionTimeout();
	}

	public interface OnSignificantMotionWakeUpListener {
		void onSignificantMotionWakeUp();
	}
}
