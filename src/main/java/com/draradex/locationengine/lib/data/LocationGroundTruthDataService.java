/*
 * Fans out ground truth location fixes to registered listeners and ties the service's running
 * state to that listener queue. requestGroundTruthLocationDataListener calls start() when the new
 * listener lands at the head of the queue. removeGroundTruthLocationDataListener calls stop() once
 * the queue is empty. broadcastGroundTruthLocationData hands each fix to every queued listener.
 * onDestroy clears and nulls the queue, after which the register, remove and broadcast methods do
 * nothing; subclasses hook in through onDestroyLocationGroundTruthDataService and
 * onLocationEngineContext.
 */
package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.LocationEngineContext;
import com.draradex.locationengine.lib.LocationEngineContextAware;
import com.draradex.locationengine.lib.LocationEngineServiceComponent;
import com.draradex.locationengine.lib.model.ModelLocationData;
import com.draradex.logging.ConfigurableLevel;
import com.draradex.logging.LogUtils;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This represents a source of ground truth location data, independent
 * of the specific method almost by definition.
 * 
 */
public abstract class LocationGroundTruthDataService<T extends LocationEngineContext> 
extends LocationEngineServiceComponent implements LocationEngineContextAware<T> {
	static final String TAG = "LocationGroundTruthDataService";
	
	public interface OnGroundTruthLocationDataListener {
		/**
		 * broadcast location update
		 */
		public abstract void onGroundTruthLocationData(final ModelLocationData locationData);
	}

    /**
     * location data listeners
     */
    Queue<OnGroundTruthLocationDataListener> mGroundTruthLocationDataListeners = new ConcurrentLinkedQueue<OnGroundTruthLocationDataListener>();
	
	/**
	 * broadcast ground truth location
	 */
	public void broadcastGroundTruthLocationData(final ModelLocationData locationData) {
        // The field is read once into a local, so a concurrent onDestroy cannot make it null
        // between the check and its use. A null here means the service was destroyed, and the fix
        // is dropped.
        final Queue<OnGroundTruthLocationDataListener> locationDataListeners = mGroundTruthLocationDataListeners;
        if (locationDataListeners != null) {
            LogUtils.log(TAG, ConfigurableLevel.FINER, "broadcast ground truth location");
            // Locking the queue's own monitor keeps this walk from overlapping the register and
            // remove methods, which lock the same object.
            synchronized(locationDataListeners) {
                for (final OnGroundTruthLocationDataListener locationDataListener : locationDataListeners) {
                    // Each listener is isolated: an exception is printed and logged, and the loop
                    // goes on to the next listener.
                    try {
                        locationDataListener.onGroundTruthLocationData(locationData);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.severe(TAG, e);
                    }
                }
            }
        }
	}
	
	/**
	 * called in {@link #onDestroy()}
	 */
	protected void onDestroyLocationGroundTruthDataService() {
		
	}
	
    @Override
    protected final void onDestroy() {
        // Clearing before nulling also empties the queue for any caller that already copied it
        // into a local.
        final Queue<OnGroundTruthLocationDataListener> locationDataListeners = mGroundTruthLocationDataListeners;
        if (locationDataListeners != null) {
            locationDataListeners.clear();
            mGroundTruthLocationDataListeners = null;
        }
        
        // defer to sub class
        onDestroyLocationGroundTruthDataService();
    }
	
    /**
     * add/remove listener to location updates
     */
    public void removeGroundTruthLocationDataListener(final OnGroundTruthLocationDataListener locationDataListener) {
        final Queue<OnGroundTruthLocationDataListener> locationDataListeners = mGroundTruthLocationDataListeners;
        if (locationDataListeners != null) {
            synchronized(locationDataListeners) {
                // stop() runs only when unregisterListener returns true and peek() then finds the
                // queue empty, that is, when the last listener has gone.
                if (unregisterListener(locationDataListeners, locationDataListener) && locationDataListeners.peek() == null) {
                    stop();
                }
            }
        }
    }
	
	/**
	 * subscribe to ground truth location updates
	 */
	public void requestGroundTruthLocationDataListener(final OnGroundTruthLocationDataListener groundTruthLocationDataListener) {
		final Queue<OnGroundTruthLocationDataListener> locationDataListeners = mGroundTruthLocationDataListeners;
		if (locationDataListeners != null) {
			synchronized (locationDataListeners) {
				// start() runs only when registerListener returns true and the new listener is the
				// head of this FIFO queue, as when it enters an empty queue. Listeners added
				// behind it do not start the service again.
				if (registerListener(locationDataListeners, groundTruthLocationDataListener) && locationDataListeners.peek() == groundTruthLocationDataListener) {
					start();
				}
			}
		}
	}
	
	/**
	 * set location engine context
	 */
	protected void onLocationEngineContext(final T context) {
		
	}
	
	/**
	 * set location engine context
	 */
	public final void setLocationEngineContext(final T context) {
		// defer to sub class
		onLocationEngineContext(context);
	}
}
