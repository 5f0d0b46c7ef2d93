package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.LocationEngineContext;
import com.draradex.locationengine.lib.LocationEngineContextAware;
import com.draradex.locationengine.lib.LocationEngineServiceComponent;
import com.draradex.logging.ConfigurableLevel;
import com.draradex.logging.LogUtils;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The Class ProximityDataService.
 */
public abstract class ProximityDataService<T extends LocationEngineContext>
		extends LocationEngineServiceComponent
		implements
			LocationEngineContextAware<T> {

	/**
	 * The listener interface for receiving OnProximityChange events. The class
	 * that is interested in processing a OnProximityChange event implements
	 * this interface, and the object created with that class is registered with
	 * a component using the component's requestProximityChanges method.
	 * When the OnProximityChange event occurs, that object's appropriate method
	 * is invoked.
	 */
	public static interface OnProximityChangeListener {

		/**
		 * On proximity change.
		 */
		void onProximityChange();
	}

	/** The Constant TAG. */
	static final String TAG = "ProximityDataService";

	/** The m distance. */
	Float mDistance;
	
	/** The m proximity change listeners. */
	Queue<OnProximityChangeListener> mProximityChangeListeners = new ConcurrentLinkedQueue<OnProximityChangeListener>();

	/**
	 * Broadcast proximity change.
	 *
	 * @param distance the distance
	 */
	public void broadcastProximityChange(float distance) {

		LogUtils.log(TAG, ConfigurableLevel.FINE, "broadcasting proximity="
				+ distance);

		Queue<OnProximityChangeListener> listeners = this.mProximityChangeListeners;
		if (listeners == null)
			return;

		// A null distance means no baseline yet, as after start() or onDestroy(). The first
		// reading is only stored. After that, a reading equal to the stored one sends nothing.
		// mDistance is unboxed, so the comparison is by value.
		if (mDistance == null) {

			// the first reading only records the baseline
			mDistance = distance;
			return;
		} else if (mDistance == distance) {
			// check if its changed, if it hasnt then nothing to do
			return;
		}

		this.mDistance = distance;

		// The lock is the same one that requestProximityChanges and removeProximityChanges hold,
		// so the listener set stays fixed during a broadcast. A listener that throws is logged,
		// and the rest are still notified.
		synchronized (listeners) {
			// notify interested components
			for (OnProximityChangeListener listener : listeners) {
				try {
					listener.onProximityChange();
				} catch (Exception e) {
					e.printStackTrace();
					LogUtils.severe(TAG, e);
				}
			}
		}
	}

	/**
	 * On destroy.
	 */
	@Override
	protected final void onDestroy() {

		this.mDistance = null;

		// With the queue nulled, every later broadcast, request or remove returns at once.
		if (this.mProximityChangeListeners != null) {
			this.mProximityChangeListeners.clear();
			this.mProximityChangeListeners = null;
		}

		onDestroyProximityDataService();
	}

	/**
	 * On destroy proximity data service.
	 */
	protected void onDestroyProximityDataService() {

	}

	/**
	 * On location engine context.
	 *
	 * @param context the context
	 */
	protected void onLocationEngineContext(T context) {

	}

	/**
	 * Removes the proximity changes.
	 *
	 * @param listener the listener
	 */
	public void removeProximityChanges(OnProximityChangeListener listener) {

		Queue<OnProximityChangeListener> listeners = this.mProximityChangeListeners;
		if (listeners == null)
			return;

		synchronized (listeners) {

			// Removing the last listener stops the service. The next request starts it again.
			if (unregisterListener(listeners, listener)) {

				// if no more listeners, stop data service
				if (listeners.peek() == null) {

					stop();
				}
			}
		}
	}

	/**
	 * Request proximity changes.
	 *
	 * @param listener the listener
	 */
	public void requestProximityChanges(OnProximityChangeListener listener) {

		Queue<OnProximityChangeListener> listeners = this.mProximityChangeListeners;
		if (listeners == null)
			return;

		synchronized (listeners) {

			// The new listener is at the head only if the queue held no one else, so only the
			// first subscriber starts the service.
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

	/**
	 * Start.
	 */
	@Override
	public final void start() {

		// Clearing the baseline means the first reading after each start is stored without
		// notifying anyone.
		this.mDistance = null;

		onStart(null);
	}

}
