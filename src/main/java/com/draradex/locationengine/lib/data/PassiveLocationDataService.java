/*
 * Fans out passive location fixes to registered listeners, and ties the service's running state to
 * that listener queue. requestPassiveLocationDataUpdates calls start() when the new listener lands
 * at the head of the queue, and removePassiveLocationDataUpdates calls stop() once the queue is
 * empty. broadcastPassiveLocationData is called with each fix and hands it to every queued
 * listener. onDestroy clears and nulls the queue, after which the request, remove and broadcast
 * methods do nothing; subclasses hook in through onDestroyPassiveLocationDataService and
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
 * subscribes to passive location updates
 * 
 */
public abstract class PassiveLocationDataService<T extends LocationEngineContext> 
extends LocationEngineServiceComponent implements LocationEngineContextAware<T> {
	static final String TAG = "PassiveLocationDataService";
	
	/**
	 * passive location data listener
	 */
	public interface OnPassiveLocationDataListener {
		/**
		 * broadcast location update
		 */
		public abstract void onPassiveLocationData(final ModelLocationData locationData);
	}
   
    /**
     * location data listeners
     */
    Queue<OnPassiveLocationDataListener> mPassiveLocationDataListeners = new ConcurrentLinkedQueue<OnPassiveLocationDataListener>();
	
    /**
     * broadcast location update
     */
    public void broadcastPassiveLocationData(final ModelLocationData locationData) {
        // locationData must be non-null, because its coordinates are read for this log before any
        // check.
        LogUtils.log(TAG, ConfigurableLevel.FINE, "broadcasting passive location data=" + locationData.getLatitude() + "," + locationData.getLongitude());
        
        // The field is read once into a local so a concurrent onDestroy cannot null it between the
        // check and the loop. A null means the service was destroyed and the fix is dropped.
        final Queue<OnPassiveLocationDataListener> locationDataListeners = mPassiveLocationDataListeners;
        if (locationDataListeners != null) {
            // Locking the queue's monitor keeps this walk from overlapping request and remove
            // calls, which lock the same object.
            synchronized(locationDataListeners) {
                for (final OnPassiveLocationDataListener locationDataListener : locationDataListeners) {
                    // A throwing listener is printed and logged and the loop moves on, so one
                    // failing listener cannot keep the rest from the fix.
                    try {
                        LogUtils.log(TAG, ConfigurableLevel.FINER, "broadcasting to " + locationDataListener.getClass().getName());
                        locationDataListener.onPassiveLocationData(locationData);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.severe(TAG, e);
                    }
                }
            }
        }
    }
    
    /**
     * sub class teardown
     */
	protected void onDestroyPassiveLocationDataService() {
		
	}
    
    @Override
    protected final void onDestroy() {
        // clean up 
        final Queue<OnPassiveLocationDataListener> locationDataListeners = mPassiveLocationDataListeners;
        // Clearing before nulling also empties the queue for any caller that already copied it
        // into a local.
        if (locationDataListeners != null) {
            locationDataListeners.clear();
            mPassiveLocationDataListeners = null;
        }
        
        // defer to sub class
        onDestroyPassiveLocationDataService();
    }
    
    /**
     * add/remove listener to location updates
     */
    public void removePassiveLocationDataUpdates(final OnPassiveLocationDataListener locationDataListener) {
        final Queue<OnPassiveLocationDataListener> locationDataListeners = mPassiveLocationDataListeners;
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
     * add/remove listener to location updates
     */
    public void requestPassiveLocationDataUpdates(final OnPassiveLocationDataListener locationDataListener) {
        final Queue<OnPassiveLocationDataListener> locationDataListeners = mPassiveLocationDataListeners;
        if (locationDataListeners != null) {
        	synchronized(locationDataListeners) {
        		// start() runs only when registerListener returns true and the new listener is the
        		// head of this FIFO queue, as when it enters an empty queue. Later listeners join
        		// without starting the service again.
        		if (registerListener(locationDataListeners, locationDataListener) && locationDataListeners.peek() == locationDataListener) {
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
