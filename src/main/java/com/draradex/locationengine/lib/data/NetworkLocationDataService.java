/*
 * Fans out network location fixes to active and passive listeners, and guards each network search
 * with a wake lock and a timeout. setLocationEngineContext must run first: it builds the timeout
 * thread pool and runnable and fetches the WakeLockDataService; until then start(Map) and
 * broadcastNetworkLocationData do nothing. Registering the first active listener calls start().
 * start(Map) takes the wake lock, calls onStart, arms the timeout and tells status listeners true.
 * A broadcast cancels the timeout, while an expired timeout removes every active listener, which
 * calls stop(), and then notifies timeout listeners. stop(Map) suspends the timer, empties the
 * active queue, tells status listeners false and releases the wake lock.
 */
package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.LocationEngineContext;
import com.draradex.locationengine.lib.LocationEngineContextAware;
import com.draradex.locationengine.lib.LocationEngineServiceComponent;
import com.draradex.locationengine.lib.Params;
import com.draradex.locationengine.lib.concurrent.ScheduledDurableThreadPool;
import com.draradex.locationengine.lib.model.ModelLocationData;
import com.draradex.logging.ConfigurableLevel;
import com.draradex.logging.LogUtils;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * subscribes to network (location provider) location updates
 * 
 */
public abstract class NetworkLocationDataService<T extends LocationEngineContext> 
extends LocationEngineServiceComponent implements LocationEngineContextAware<T> {
	/**
	 * Serves both as the log tag and as the wake lock name, so requestWakeLock in start(Map) and
	 * removeWakeLock in stop(Map) use the same key.
	 */
	static final String TAG = "NetworkLocationDataService";
	
    /**
     * wake lock data service
     */
    WakeLockDataService mWakeLockDataService;
	
	/**
	 * network location data listener
	 */
	public interface OnNetworkLocationDataListener {
		/**
		 * broadcast location update
		 */
		public abstract void onNetworkLocationData(final ModelLocationData locationData);
	}
	
	/**
	 * location timeout threadpool
	 */
	ScheduledDurableThreadPool mNetworkLocationUpdateTimeoutThreadPool;
	
	/**
	 * location timeout runnable
	 */
	Runnable mNetworkLocationUpdateTimeoutRunnable;
	
	/**
	 * location timeout listener
	 */
	public interface OnNetworkLocationUpdateTimeoutListener {
		/**
		 * broadcast network location update timeout
		 */
		public abstract void onNetworkLocationUpdateTimeout();
	}
   
	/**
	 * listen for network location updates starting or stopping
	 */
	public interface OnNetworkLocationDataServiceStatusListener {
	    /**
	     * on the starting or stopping of network location updates
	     * 
	     * @param active true when network location updates start, false when they stop
	     */
	    public abstract void onNetworkLocationUpdate(final boolean active);
	}
	
	/**
	 * passive network location data listener
	 */
	public interface OnPassiveNetworkLocationDataListener {
	    /**
	     * broadcast location update
	     */
	    public abstract void onPassiveNetworkLocationData(final ModelLocationData locationData);
	}


    /**
     * location data listeners
     */
    Queue<OnNetworkLocationDataListener> mNetworkLocationDataListeners = new ConcurrentLinkedQueue<OnNetworkLocationDataListener>();

    /**
     * network location data service status listeners
     */
    Queue<OnNetworkLocationDataServiceStatusListener> mNetworkLocationDataServiceStatusListeners = new ConcurrentLinkedQueue<OnNetworkLocationDataServiceStatusListener>();
    
    /**
     * passive network location data listeners
     */
    Queue<OnPassiveNetworkLocationDataListener> mPassiveNetworkLocationDataListeners = new ConcurrentLinkedQueue<OnPassiveNetworkLocationDataListener>();
    
    /**
     * location timeout listeners
     */
    Queue<OnNetworkLocationUpdateTimeoutListener> mNetworkLocationUpdateTimeoutListeners = new ConcurrentLinkedQueue<OnNetworkLocationUpdateTimeoutListener>();
	
    /**
     * add/remove listener to network location updates service status
     */
    public void addNetworkLocationDataServiceStatusListener(final OnNetworkLocationDataServiceStatusListener locationDataServiceStatusListener) {
    	// Status listeners only receive the true and false calls from start(Map) and stop(Map).
    	// Adding one never starts the service, unlike the active data queue.
    	final Queue<OnNetworkLocationDataServiceStatusListener> locationDataServiceStatusListeners = mNetworkLocationDataServiceStatusListeners;
    	if (locationDataServiceStatusListeners != null) {
            synchronized(locationDataServiceStatusListeners) {
                registerListener(locationDataServiceStatusListeners, locationDataServiceStatusListener);
            }
    	}
    }
    
	/**
     * add/remove listener to network location update timeout
     */
    public void addNetworkLocationUpdateTimeoutListener(final OnNetworkLocationUpdateTimeoutListener locationUpdateTimeoutListener) {
    	// Timeout listeners are called only from the timeout runnable, and registering one has no
    	// effect on whether the service runs.
    	final Queue<OnNetworkLocationUpdateTimeoutListener> locationUpdateTimeoutListeners = mNetworkLocationUpdateTimeoutListeners;
    	if (locationUpdateTimeoutListeners != null) {
            synchronized(locationUpdateTimeoutListeners) {
            	registerListener(locationUpdateTimeoutListeners, locationUpdateTimeoutListener);
            }
    	}
    }
	
	/**
	 * add listener for broadcasting passive location
	 */
	public void addPassiveNetworkLocationDataListener(final OnPassiveNetworkLocationDataListener passiveNetworkLocationDataListener) {
		// Passive listeners get every broadcast fix, but unlike active listeners they never start
		// or stop the service, and stop(Map) does not clear them.
		final Queue<OnPassiveNetworkLocationDataListener> passiveNetworkLocationDataListeners = mPassiveNetworkLocationDataListeners;
		if (passiveNetworkLocationDataListeners != null) {
			synchronized (passiveNetworkLocationDataListeners) {
				registerListener(passiveNetworkLocationDataListeners, passiveNetworkLocationDataListener);
			}
		}
	}
	
	/**
     * broadcast location update
     */
    public void broadcastNetworkLocationData(final ModelLocationData locationData) {
        // locationData must be non-null, because its coordinates are read for this log before any
        // check.
        LogUtils.log(TAG, ConfigurableLevel.FINE, "broadcasting network location data=" 
                + locationData.getLatitude() + "," + locationData.getLongitude());
        
        // Each field is read once into a local, so a concurrent onDestroy that nulls a field
        // cannot turn a checked reference into null between the check and its use.
        final ScheduledDurableThreadPool networkLocationUpdateTimeoutThreadPool = mNetworkLocationUpdateTimeoutThreadPool;
        final Queue<OnNetworkLocationDataListener> locationDataListeners = mNetworkLocationDataListeners;
        final Queue<OnPassiveNetworkLocationDataListener> passiveNetworkLocationDataListeners = mPassiveNetworkLocationDataListeners;
        
        // All three are non-null only after setLocationEngineContext and before onDestroy; outside
        // that window the fix is dropped silently. Cancelling the timeout first keeps the timeout
        // runnable from removing the active listeners that are about to receive this fix.
        if (networkLocationUpdateTimeoutThreadPool != null && locationDataListeners != null && passiveNetworkLocationDataListeners != null) {
        	// cancel the timeout
        	networkLocationUpdateTimeoutThreadPool.cancel();
        	
            // broadcast network location update
            synchronized(locationDataListeners) {
                // Active listeners are served before passive ones. The lock excludes the register
                // and remove methods and the timeout runnable, which all lock this same queue.
                for (final OnNetworkLocationDataListener locationDataListener : locationDataListeners) {
                    // A throwing listener is printed and logged and the loop continues, so one
                    // failing listener cannot keep the rest from the fix.
                    try {
                        LogUtils.log(TAG, ConfigurableLevel.FINER, "broadcasting to " + locationDataListener.getClass().getName());
                        
                        locationDataListener.onNetworkLocationData(locationData);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.severe(TAG, e);
                    }
                }
            }
            
            // broadcast passive network location data
            synchronized(passiveNetworkLocationDataListeners) {
            	// Passive listeners receive the same fix under their own queue's lock, with the
            	// same per-listener exception isolation.
            	for (final OnPassiveNetworkLocationDataListener passiveNetworkLocationDataListener : passiveNetworkLocationDataListeners) {
                    try {
                        passiveNetworkLocationDataListener.onPassiveNetworkLocationData(locationData);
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
	protected void onDestroyNetworkLocationDataService() {
		
	}
    
    /**
     * Each queue is cleared and its field nulled. The null checks in the add, remove, broadcast,
     * start and stop methods then turn those calls into no-ops. Clearing also empties the queue
     * for a caller that already holds it in a local.
     */
    @Override
    protected final void onDestroy() {
        // clean up 
        final Queue<OnNetworkLocationDataListener> locationDataListeners = mNetworkLocationDataListeners;
        if (locationDataListeners != null) {
            locationDataListeners.clear();
            mNetworkLocationDataListeners = null;
        }
        
        final Queue<OnNetworkLocationDataServiceStatusListener> locationDataServiceStatusListeners = mNetworkLocationDataServiceStatusListeners;
		if (locationDataServiceStatusListeners != null) {
			locationDataServiceStatusListeners.clear();
			mNetworkLocationDataServiceStatusListeners = null;
		}
        
		// clear timeout listeners
        final Queue<OnNetworkLocationUpdateTimeoutListener> locationUpdateTimeoutListeners = mNetworkLocationUpdateTimeoutListeners;
        if (locationUpdateTimeoutListeners != null) {
            locationUpdateTimeoutListeners.clear();
            mNetworkLocationUpdateTimeoutListeners = null;
        }
        
        // clear passive NLDS listeners
        final Queue<OnPassiveNetworkLocationDataListener> passiveNetworkLocationDataListeners = mPassiveNetworkLocationDataListeners;
        if (passiveNetworkLocationDataListeners != null) {
        	passiveNetworkLocationDataListeners.clear();
        	mPassiveNetworkLocationDataListeners = null;
        }
        
        // clean up timeout references
        mNetworkLocationUpdateTimeoutRunnable = null;
        // The pool is destroyed here, not merely suspended as in stop(Map), and then dropped, so
        // start(Map) and broadcasts find null and return.
        if (mNetworkLocationUpdateTimeoutThreadPool != null) {
        	mNetworkLocationUpdateTimeoutThreadPool.destroy();
        	mNetworkLocationUpdateTimeoutThreadPool = null;
        }
        
        // clean up wakelock data service reference
        mWakeLockDataService = null;
        
        // defer to sub class
        onDestroyNetworkLocationDataService();
    }

    /**
     * add/remove listener to network location updates service status
     */
    public void removeNetworkLocationDataServiceStatusListener(final OnNetworkLocationDataServiceStatusListener locationDataServiceStatusListener) {
    	// Removing a status listener never affects whether the service runs.
    	final Queue<OnNetworkLocationDataServiceStatusListener> locationDataServiceStatusListeners = mNetworkLocationDataServiceStatusListeners;
    	if (locationDataServiceStatusListeners != null) {
    		synchronized(locationDataServiceStatusListeners) {
    			unregisterListener(locationDataServiceStatusListeners, locationDataServiceStatusListener);
    		}
    	}
    }
    
    /**
     * add/remove listener to location updates
     */
    public void removeNetworkLocationDataUpdates(final OnNetworkLocationDataListener locationDataListener) {
        final Queue<OnNetworkLocationDataListener> locationDataListeners = mNetworkLocationDataListeners;
        if (locationDataListeners != null) {
        	synchronized(locationDataListeners) {
        		// stop() runs only when unregisterListener returns true and peek() then finds the
        		// queue empty, that is, when the last active listener has left. The timeout
        		// runnable relies on this: it ends a search by removing each listener in turn.
        		if (unregisterListener(locationDataListeners, locationDataListener) && locationDataListeners.peek() == null) {
        			stop();
        		}
        	}
        }
    }
    
	/**
     * add/remove location update timeout listeners
     */
    public void removeNetworkLocationUpdateTimeoutListener(final OnNetworkLocationUpdateTimeoutListener locationUpdateTimeoutListener) {
    	final Queue<OnNetworkLocationUpdateTimeoutListener> locationUpdateTimeoutListeners = mNetworkLocationUpdateTimeoutListeners;
    	if (locationUpdateTimeoutListeners != null) {
            synchronized(locationUpdateTimeoutListeners) {
            	unregisterListener(locationUpdateTimeoutListeners, locationUpdateTimeoutListener);
            }
    	}
    }
    
 	/**
 	 * remove an updates listener
 	 */
 	public void removePassiveNetworkLocationDataListener(final OnPassiveNetworkLocationDataListener passiveNetworkLocationDataListener) {
 		// Removing the last passive listener leaves the service running; only the active queue
 		// drives stop().
 		final Queue<OnPassiveNetworkLocationDataListener> passiveNetworkLocationDataListeners = mPassiveNetworkLocationDataListeners;
 		if (passiveNetworkLocationDataListeners != null) {
 			synchronized (passiveNetworkLocationDataListeners) {
 				unregisterListener(passiveNetworkLocationDataListeners, passiveNetworkLocationDataListener);
 			}
 		}
 	}
 	
    /**
     * subscribe to network location updates; the first listener starts the service
     */
    public void requestNetworkLocationDataUpdates(final OnNetworkLocationDataListener networkLocationDataListener) {
        final Queue<OnNetworkLocationDataListener> locationDataListeners = mNetworkLocationDataListeners;
        if (locationDataListeners != null) {
        	synchronized (locationDataListeners) {
        		// start() runs only when registerListener returns true and the new listener is the
        		// head of the FIFO queue, as when it enters an empty queue. Because stop(Map)
        		// empties this queue, the first request after a stop or a timeout begins a fresh
        		// search.
        		if (registerListener(locationDataListeners, networkLocationDataListener) && locationDataListeners.peek() == networkLocationDataListener) {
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
    	// location update timeout threadpool
        mNetworkLocationUpdateTimeoutThreadPool = context.getThreadPoolFactory().createScheduledDurableThreadPool("networkLocationUpdateTimeoutThreadPool");
        
        // location update timeout runnable
        mNetworkLocationUpdateTimeoutRunnable = new Runnable() {
    		// This is the task that start(Map) schedules and that broadcastNetworkLocationData
    		// cancels.
    		@Override
    		public void run() {
    			LogUtils.log(TAG, ConfigurableLevel.FINE, "failed to obtain network fix");
    			
    			// The fields are read at run time rather than captured when the runnable was
    			// built, so once onDestroy has nulled them a late run does nothing.
    			final Queue<OnNetworkLocationDataListener> locationDataListeners = mNetworkLocationDataListeners;
    			final Queue<OnNetworkLocationUpdateTimeoutListener> locationUpdateTimeoutListeners = mNetworkLocationUpdateTimeoutListeners;
    			
    			if (locationDataListeners != null && locationUpdateTimeoutListeners != null) {
    				// remove network updates
        			synchronized(locationDataListeners) {
        				// removeNetworkLocationDataUpdates re-locks this same queue, which a Java
        				// monitor allows for the thread that already holds it. The weakly
        				// consistent ConcurrentLinkedQueue iterator tolerates the removals.
        				// Removing the last listener calls stop().
        				for (final OnNetworkLocationDataListener locationDataListener: locationDataListeners) {
        					removeNetworkLocationDataUpdates(locationDataListener);
        				}
        			}
        			
    				// broadcast network location update timeout
        			synchronized(locationUpdateTimeoutListeners) {
                        // Timeout listeners are told only after every active listener has been
                        // removed. A timeout listener that requests updates again therefore finds
                        // an empty queue and triggers a new start().
                        for (final OnNetworkLocationUpdateTimeoutListener locationUpdateTimeoutListener : locationUpdateTimeoutListeners) {
                            try {
                                LogUtils.log(TAG, ConfigurableLevel.FINE, "broadcasting network location update timeout=" + locationUpdateTimeoutListener.getClass().getName());
                                
                                locationUpdateTimeoutListener.onNetworkLocationUpdateTimeout();
                            } catch (Exception e) {
                                e.printStackTrace();
                                LogUtils.severe(TAG, e);
                            }
                        }
        			}
    			}
    		}
    	};
        
        // wakelock data service
        mWakeLockDataService = context.getWakeLockDataService();
        
        // defer to sub class
        onLocationEngineContext(context);
    }
    
    /**
     * final; sub classes implement onStart
     */
    @Override
    public final void start(final Map<String, Object> params) {
    	// acquire wake lock
    	final WakeLockDataService wakeLockDataService = mWakeLockDataService;
    	// location timeout threadpool
    	final ScheduledDurableThreadPool networkLocationUpdateTimeoutThreadPool = mNetworkLocationUpdateTimeoutThreadPool;
    	// runnable that fires when timeout reached
    	final Runnable networkLocationUpdateTimeoutRunnable = mNetworkLocationUpdateTimeoutRunnable;
    	// location data service status listeners
    	final Queue<OnNetworkLocationDataServiceStatusListener> networkLocationDataServiceStatusListeners = mNetworkLocationDataServiceStatusListeners;
    	
    	// if all components present
    	if (wakeLockDataService != null && networkLocationUpdateTimeoutThreadPool != null 
    			&& networkLocationUpdateTimeoutRunnable != null && networkLocationDataServiceStatusListeners != null) {
    		// make sure system doesn't go to sleep while obtaining a network fix
    		wakeLockDataService.requestWakeLock(TAG);
    		
    		// sub class
    		onStart(params);
    		
    		// start a timeout timer
        	networkLocationUpdateTimeoutThreadPool.resume();
        	// resume undoes the suspend done by stop(Map) so that this schedule can take effect.
        	// The timeout is armed only after the wake lock is held and onStart has run.
        	networkLocationUpdateTimeoutThreadPool.schedule(networkLocationUpdateTimeoutRunnable, Params.MAX_NETWORK_SEARCH_TIME);
    		
    		// tell listeners we're getting network location
    		synchronized(networkLocationDataServiceStatusListeners) {
    			// Status listeners hear true only once the wake lock, onStart and the timeout are
    			// all in place. If any required field is null, nothing happens at all, and no wake
    			// lock is taken.
    			for (final OnNetworkLocationDataServiceStatusListener networkLocationDataServiceStatusListener : networkLocationDataServiceStatusListeners) {
    				try {
    					networkLocationDataServiceStatusListener.onNetworkLocationUpdate(true);
    				} catch (Exception e) {
    					e.printStackTrace();
    					LogUtils.severe(TAG, e);
    				}
    			}
    		}
    	}
    }

	/**
     * final; sub classes implement onStop
     */
    @Override
    public final void stop(final Map<String, Object> params) {
    	// pause timeout threadpool
    	final ScheduledDurableThreadPool networkLocationUpdateTimeoutThreadPool = mNetworkLocationUpdateTimeoutThreadPool;
    	// network location data listeners
    	final Queue<OnNetworkLocationDataListener> networkLocationDataListeners = mNetworkLocationDataListeners;
    	// location data service listeners
    	final Queue<OnNetworkLocationDataServiceStatusListener> networkLocationDataServiceStatusListeners = mNetworkLocationDataServiceStatusListeners;
    	// wake lock data service
    	final WakeLockDataService wakeLockDataService = mWakeLockDataService;
    	// if all components present
        if (networkLocationUpdateTimeoutThreadPool != null && networkLocationDataListeners != null 
        		&& networkLocationDataServiceStatusListeners != null && wakeLockDataService != null) {
        	// defer to sub class
        	onStop(params);
        	
        	// location update timeout threadpool
            networkLocationUpdateTimeoutThreadPool.suspend();
        	
        	// clear listeners since we're stopping
        	networkLocationDataListeners.clear();
        	
        	// tell listeners we're not getting network location
    		synchronized(networkLocationDataServiceStatusListeners) {
    			// This point is reached after onStop, the timer suspend and the clear of the
    			// active queue; the clear is what lets the next requestNetworkLocationDataUpdates
    			// find an empty queue and call start() again. The wake lock taken in start(Map) is
    			// released only after these listeners return.
    			for (final OnNetworkLocationDataServiceStatusListener networkLocationDataServiceStatusListener : networkLocationDataServiceStatusListeners) {
    				try {
    					networkLocationDataServiceStatusListener.onNetworkLocationUpdate(false);
    				} catch (Exception e) {
    					e.printStackTrace();
    					LogUtils.severe(TAG, e);
    				}
    			}
    		}
    		
        	// release wake lock
        	wakeLockDataService.removeWakeLock(TAG);
        }
    }

	/**
	 * Left to subclasses; nothing in this class consults it before starting a search.
	 */
	public abstract boolean isNetworkLocationEnabled();
}
