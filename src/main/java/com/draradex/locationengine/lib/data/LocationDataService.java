package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.LocationEngineContext;
import com.draradex.locationengine.lib.LocationEngineContextAware;
import com.draradex.locationengine.lib.LocationEngineServiceComponent;
import com.draradex.locationengine.lib.Params;
import com.draradex.locationengine.lib.concurrent.ScheduledDurableThreadPool;
import com.draradex.locationengine.lib.model.ModelLocationData;
import com.draradex.logging.ConfigurableLevel;
import com.draradex.logging.LogUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A base class for location data services.
 *
 * @param <T> the type of {@link LocationEngineContext}
 */
public abstract class LocationDataService<T extends LocationEngineContext> extends LocationEngineServiceComponent implements LocationEngineContextAware<T> {

    final static String TAG = "LocationDataService";

    /**
     * Set on every start, after onStart returns. It is used only to derive mTimeToFirstFix.
     */
    long mStartTimestamp;
    /**
     * -1 from each start until the first fix is broadcast, then the milliseconds between start and
     * that fix. Example: a start at 1,000,000 ms and a first fix at 1,004,500 ms give 4,500.
     * Before the first start it is 0, not -1.
     */
    long mTimeToFirstFix;
    /**
     * Active listeners: the first one starts the service and removing the last one stops it.
     * onDestroy nulls all four queues, so each method works on a local copy and checks it for
     * null.
     */
    Queue<OnLocationDataListener> mLocationDataListeners = new ConcurrentLinkedQueue<>();
    Queue<OnLocationDataServiceStatusListener> mLocationDataServiceStatusListeners = new ConcurrentLinkedQueue<>();
    Queue<OnLocationUpdateTimeoutListener> mLocationUpdateTimeoutListeners = new ConcurrentLinkedQueue<>();
    /**
     * Passive listeners receive every broadcast fix but never start or stop the service.
     */
    Queue<OnPassiveLocationDataListener> mPassiveLocationDataListeners = new ConcurrentLinkedQueue<>();
    /**
     * Created in setLocationEngineContext and nulled in onDestroy. While it is null, broadcast,
     * start and stop do nothing.
     */
    ScheduledDurableThreadPool mLocationUpdateTimeoutThreadPool;
    /**
     * Runs when no fix arrives within the timeout scheduled in start.
     */
    Runnable mLocationUpdateTimeoutRunnable;
    /**
     * The wake lock is held from start to stop under the tag "LocationDataService".
     */
    WakeLockDataService mWakeLockDataService;

    /**
     * A listener for location data service status updates.
     */
    public interface OnLocationDataServiceStatusListener {

        /**
         * Handle a location update.
         *
         * @param bActive <tt>true</tt> if location updates are active
         */
        void onLocationUpdate(boolean bActive);
    }

    /**
     * A listener for location data updates.
     */
    public interface OnLocationDataListener {

        /**
         * Handle a location data update.
         *
         * @param locationData the location data
         */
        void onLocationData(ModelLocationData locationData);
    }

    /**
     * A listener for passive location data updates.
     */
    public interface OnPassiveLocationDataListener {

        /**
         * Handle a passive location data update.
         *
         * @param locationData the location data
         */
        void onPassiveLocationData(ModelLocationData locationData);
    }

    /**
     * A listener for handling location update timeouts.
     */
    public interface OnLocationUpdateTimeoutListener {

        /**
         * Handle a location timeout event.
         */
        void onLocationUpdateTimeout();
    }

    /**
     * Add a location data service status listener.
     *
     * @param locationDataServiceStatusListener the {@link OnLocationDataServiceStatusListener} to receive status
     *                                          updates
     */
    public void addLocationDataServiceStatusListener(OnLocationDataServiceStatusListener locationDataServiceStatusListener) {

        Queue<OnLocationDataServiceStatusListener> locationDataServiceStatusListeners = mLocationDataServiceStatusListeners;

        if (locationDataServiceStatusListeners != null) {
            synchronized (locationDataServiceStatusListeners) {
                // Registering a status listener never starts the service.
                registerListener(locationDataServiceStatusListeners, locationDataServiceStatusListener);
            }
        }
    }

    /**
     * Add a location update timeout listener.
     *
     * @param locationUpdateTimeoutListener the {@link OnLocationUpdateTimeoutListener} to receive location update timeout
     *                                      events
     */
    public void addLocationUpdateTimeoutListener(OnLocationUpdateTimeoutListener locationUpdateTimeoutListener) {

        Queue<OnLocationUpdateTimeoutListener> locationUpdateTimeoutListeners = mLocationUpdateTimeoutListeners;

        if (locationUpdateTimeoutListeners != null) {
            synchronized (locationUpdateTimeoutListeners) {
                registerListener(locationUpdateTimeoutListeners, locationUpdateTimeoutListener);
            }
        }
    }

    /**
     * Add a passive location data listener.
     *
     * @param passiveLocationDataListener the {@link OnPassiveLocationDataListener} to receive passive location data
     *                                    updates
     */
    public void addPassiveLocationDataListener(OnPassiveLocationDataListener passiveLocationDataListener) {

        Queue<OnPassiveLocationDataListener> passiveLocationDataListeners = mPassiveLocationDataListeners;

        if (passiveLocationDataListeners != null) {
            synchronized (passiveLocationDataListeners) {
                registerListener(passiveLocationDataListeners, passiveLocationDataListener);
            }
        }
    }

    /**
     * Broadcast location data onto all location data listeners.
     *
     * @param locationData the location data
     */
    public void broadcastLocationData(ModelLocationData locationData) {

        // grab local reference
        ScheduledDurableThreadPool locationUpdateTimeoutThreadPool = mLocationUpdateTimeoutThreadPool;

        // grab local reference
        Queue<OnLocationDataListener> locationDataListeners = mLocationDataListeners;

        // grab local reference
        Queue<OnPassiveLocationDataListener> passiveLocationDataListeners = mPassiveLocationDataListeners;

        // only operate if all the queues are available
        if (locationUpdateTimeoutThreadPool != null && locationDataListeners != null && passiveLocationDataListeners != null) {

            // update time to first fix
            if (mTimeToFirstFix == -1) {
                // Only the first fix after a start sets this; later fixes leave it unchanged.
                mTimeToFirstFix = System.currentTimeMillis() - mStartTimestamp;
            }

            // cancel
            locationUpdateTimeoutThreadPool.cancel();

            // Nothing here reschedules the timeout cancelled above; only start schedules it again.
            // Active listeners are called before passive ones, each under its own queue's monitor.
            synchronized (locationDataListeners) {
                Iterator<OnLocationDataListener> it = locationDataListeners.iterator();
                while (it.hasNext()) {
                    // A listener that throws is logged and skipped, so the others still get the
                    // fix.
                    try {
                        OnLocationDataListener locationDataListener = it.next();

                        LogUtils.log(TAG, ConfigurableLevel.FINER, "broadcasting to " + locationDataListener.getClass().getName());
                        locationDataListener.onLocationData(locationData);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        LogUtils.severe(TAG, ex);
                    }
                }
            }

            // Passive listeners get the same fix after all active listeners have run.
            synchronized (passiveLocationDataListeners) {

                Iterator<OnPassiveLocationDataListener> it = passiveLocationDataListeners.iterator();
                while (it.hasNext()) {
                    try {
                        OnPassiveLocationDataListener passiveLocationDataListener = it.next();

                        passiveLocationDataListener.onPassiveLocationData(locationData);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        LogUtils.severe(TAG, ex);
                    }
                }
            }
        }
    }

    /**
     * Get the time to first fix.
     *
     * @return the time to first fix (<tt>ms</tt>) or <tt>-1</tt> if no fix was received since start
     */
    public long getTimeToFirstFix() {
        // Returns 0 before the first start, and -1 after a start that has not yet seen a fix.
        return mTimeToFirstFix;
    }

    /**
     * Is location updating enabled?
     *
     * @return <tt>true</tt> if location updating enabled
     */
    public abstract boolean isLocationEnabled();


    @Override
    protected final void onDestroy() {

        // Listeners are dropped first. The timeout runnable checks these queues for null, so a
        // late run does nothing.
        Queue<OnLocationDataListener> locationDataListeners = mLocationDataListeners;
        if (locationDataListeners != null) {
            locationDataListeners.clear();
            mLocationDataListeners = null;
        }

        Queue<OnLocationDataServiceStatusListener> locationDataServiceStatusListeners = mLocationDataServiceStatusListeners;
        if (locationDataServiceStatusListeners != null) {
            locationDataServiceStatusListeners.clear();
            mLocationDataServiceStatusListeners = null;
        }

        Queue<OnLocationUpdateTimeoutListener> locationUpdateTimeoutListeners = mLocationUpdateTimeoutListeners;
        if (locationUpdateTimeoutListeners != null) {
            locationUpdateTimeoutListeners.clear();
            mLocationUpdateTimeoutListeners = null;
        }

        Queue<OnPassiveLocationDataListener> passiveLocationDataListeners = mPassiveLocationDataListeners;
        if (passiveLocationDataListeners != null) {
            passiveLocationDataListeners.clear();
            mPassiveLocationDataListeners = null;
        }

        mLocationUpdateTimeoutRunnable = null;

        ScheduledDurableThreadPool locationUpdateTimeoutThreadPool = mLocationUpdateTimeoutThreadPool;
        if (locationUpdateTimeoutThreadPool != null) {
            // Destroying and nulling the pool turns start, stop and broadcast into no-ops.
            locationUpdateTimeoutThreadPool.destroy();
            mLocationUpdateTimeoutThreadPool = null;
        }

        mWakeLockDataService = null;

        // Subclass cleanup runs after every queue and the pool are gone.
        onDestroyLocationDataService();
    }

    /**
     * Perform location service destruction. This method should cleanup internal
     * data.
     *
     * <p><b>Note:</b> This is a virtual method.</p>
     */
    protected void onDestroyLocationDataService() {
    }

    /**
     * Remove a location data service status listener.
     *
     * @param locationDataServiceStatusListener the {@link OnLocationDataServiceStatusListener} no longer to
     *                                          receive status
     */
    public void removeLocationDataServiceStatusListener(OnLocationDataServiceStatusListener
                                                                locationDataServiceStatusListener) {

        Queue<OnLocationDataServiceStatusListener> locationDataServiceStatusListeners = mLocationDataServiceStatusListeners;

        if (locationDataServiceStatusListeners != null) {
            synchronized (locationDataServiceStatusListeners) {
                // Removing a status listener never stops the service.
                unregisterListener(locationDataServiceStatusListeners, locationDataServiceStatusListener);
            }
        }
    }

    /**
     * Remove a location data listener from receiving updates.
     *
     * @param locationDataListener the {@link OnLocationDataListener#onLocationData(ModelLocationData)} to remove
     */
    public void removeLocationDataUpdates(OnLocationDataListener locationDataListener) {

        Queue<OnLocationDataListener> locationDataListeners = mLocationDataListeners;

        if (locationDataListeners != null) {
            synchronized (locationDataListeners) {

                // unregister the callback; if successful, we need to maybe stop updates
                if (unregisterListener(locationDataListeners, locationDataListener)) {

                    // we need to stop location updates if there aren't any more listeners
                    if (locationDataListeners.peek() == null) {
                        // Stops once the last active listener is removed; passive listeners do not
                        // keep the service running. This runs while holding the queue monitor.
                        stop();
                    }
                }
            }
        }
    }

    /**
     * Remove a location update timeout listener.
     *
     * @param locationUpdateTimeoutListener the {@link OnLocationUpdateTimeoutListener} no longer to receive
     *                                      location update timeout events
     */
    public void removeLocationUpdateTimeoutListener(OnLocationUpdateTimeoutListener locationUpdateTimeoutListener) {

        Queue<OnLocationUpdateTimeoutListener> locationUpdateTimeoutListeners = mLocationUpdateTimeoutListeners;

        if (locationUpdateTimeoutListeners != null) {
            synchronized (locationUpdateTimeoutListeners) {
                unregisterListener(locationUpdateTimeoutListeners, locationUpdateTimeoutListener);
            }
        }
    }

    /**
     * Remove a passive location data listener so it no longer receives updates.
     *
     * @param passiveLocationDataListener the {@link OnPassiveLocationDataListener} no longer to receive passive
     *                                    location updates
     */
    public void removePassiveLocationDataListener(OnPassiveLocationDataListener
                                                          passiveLocationDataListener) {

        Queue<OnPassiveLocationDataListener> passiveLocationDataListeners = mPassiveLocationDataListeners;

        if (passiveLocationDataListeners != null) {
            synchronized (passiveLocationDataListeners) {
                unregisterListener(passiveLocationDataListeners, passiveLocationDataListener);
            }
        }
    }

    /**
     * Request location updates by supplying a callback to receive <code>onLocationData</code> messages.
     *
     * @param locationDataListener the callback to receive {@link OnLocationDataListener#onLocationData(ModelLocationData)} messages
     */
    public void requestLocationDataUpdates(OnLocationDataListener locationDataListener) {

        Queue<OnLocationDataListener> locationDataListeners = mLocationDataListeners;

        if (locationDataListeners != null) {
            synchronized (locationDataListeners) {

                // register the callback; if successful, we may need to start updates
                if (registerListener(locationDataListeners, locationDataListener)) {

                    // we need to start location updates on the first unique client
                    if (locationDataListeners.peek() == locationDataListener) {
                        // Only the listener that finds the queue empty starts the service.
                        start();
                    }
                }
            }
        }
    }

    /**
     * Set the location engine context.
     *
     * @param locationEngineContext the {@link LocationEngineContext}
     */
    @Override
    public final void setLocationEngineContext(T locationEngineContext) {

        // create the location update timeout threadpool
        mLocationUpdateTimeoutThreadPool =
                locationEngineContext.getThreadPoolFactory().createScheduledDurableThreadPool(
                        "locationUpdateTimeoutThreadPool");

        // create location update timeout runnable
        mLocationUpdateTimeoutRunnable = new Runnable() {
            @Override
            public void run() {

                // Runs when no fix was broadcast within the delay scheduled in start.
                LogUtils.log(TAG, ConfigurableLevel.INFO, "gps timeout; failed to get gps fix");

                // grab local reference
                Queue<OnLocationDataListener> locationDataListeners = mLocationDataListeners;

                // grab local reference
                Queue<OnLocationUpdateTimeoutListener> locationUpdateTimeoutListeners = mLocationUpdateTimeoutListeners;

                if (locationDataListeners != null && locationUpdateTimeoutListeners != null) {

                    // Removing each active listener makes the last removal call stop(). The nested
                    // lock is the same monitor, which Java lets a thread re-enter. The queue's
                    // weakly consistent iterator tolerates removal during iteration without
                    // throwing.
                    synchronized (locationDataListeners) {
                        for (OnLocationDataListener locationDataListener : locationDataListeners) {
                            removeLocationDataUpdates(locationDataListener);
                        }
                    }

                    // notify location update timeout listeners
                    synchronized (locationUpdateTimeoutListeners) {

                        // Timeout listeners are told only after every active listener has been
                        // removed.
                        Iterator<OnLocationUpdateTimeoutListener> it = locationUpdateTimeoutListeners.iterator();

                        while (it.hasNext()) {
                            // A listener that throws is logged and skipped.
                            try {
                                OnLocationUpdateTimeoutListener locationUpdateTimeoutListener = it.next();

                                LogUtils.log(TAG, ConfigurableLevel.FINE, "broadcasting location update timeout=" + locationUpdateTimeoutListener.getClass().getName());
                                locationUpdateTimeoutListener.onLocationUpdateTimeout();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                LogUtils.severe(TAG, ex);
                            }
                        }
                    }
                }
            }
        };

        // grab the wakelock data service
        mWakeLockDataService = locationEngineContext.getWakeLockDataService();

        // Subclass initialization runs after the pool, the timeout runnable and the wake lock
        // service are set.
        onLocationEngineContext(locationEngineContext);
    }

    /**
     * Perform handling of the {@link LocationEngineContext}.
     *
     * <p>Derived classes can override this method to perform initialization.</p>
     */
    protected void onLocationEngineContext(T locationEngineContext) {
    }

    /**
     * Does nothing unless the context was set and the service is not destroyed. The wake lock is
     * taken before onStart runs.
     */
    @Override
    public final void start(Map<String, Object> startConfig) {

        // grab local reference
        WakeLockDataService wakeLockDataService = mWakeLockDataService;

        // grab local reference
        ScheduledDurableThreadPool locationUpdateTimeoutThreadPool = mLocationUpdateTimeoutThreadPool;

        // grab local reference
        Runnable locationUpdateTimeoutRunnable = mLocationUpdateTimeoutRunnable;

        // grab local reference
        Queue<OnLocationDataServiceStatusListener> locationDataServiceStatusListeners = mLocationDataServiceStatusListeners;

        // only start if all items are valid
        if (wakeLockDataService != null && locationUpdateTimeoutThreadPool != null && locationUpdateTimeoutRunnable != null && locationDataServiceStatusListeners != null) {

            // request a wakelock
            wakeLockDataService.requestWakeLock(TAG);

            // perform start handling
            onStart(startConfig);

            // Recorded after onStart, so the time to first fix excludes the time spent in onStart.
            mStartTimestamp = System.currentTimeMillis();

            // Resetting to -1 lets the next broadcast record a fresh time to first fix.
            mTimeToFirstFix = -1;

            // stop suspends the pool, so it is resumed here before the 60000 ms (60 s) timeout is
            // scheduled.
            locationUpdateTimeoutThreadPool.resume();

            // make sure we detect location update timeout (i.e. failure to acquire gps fix)
            locationUpdateTimeoutThreadPool.schedule(locationUpdateTimeoutRunnable, Params.MAX_GPS_SEARCH_TIME);

            // notify service status listeners
            synchronized (locationDataServiceStatusListeners) {
                // Status listeners hear true only after the timeout is scheduled.
                Iterator<OnLocationDataServiceStatusListener> it = locationDataServiceStatusListeners.iterator();
                while (it.hasNext()) {
                    try {
                        OnLocationDataServiceStatusListener locationDataServiceStatusListener = it.next();

                        locationDataServiceStatusListener.onLocationUpdate(true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        LogUtils.severe(TAG, ex);
                    }
                }
            }
        }
    }


    /**
     * Does nothing unless the context was set and the service is not destroyed. onStop runs first,
     * and then the timeout pool is suspended.
     */
    @Override
    public final void stop(Map<String, Object> stopConfig) {

        // grab local reference
        ScheduledDurableThreadPool locationUpdateTimeoutThreadPool = mLocationUpdateTimeoutThreadPool;

        // grab local reference
        Queue<OnLocationDataListener> locationDataListeners = mLocationDataListeners;

        // grab local reference
        Queue<OnLocationDataServiceStatusListener> locationDataServiceStatusListeners = mLocationDataServiceStatusListeners;

        // grab local reference
        WakeLockDataService wakeLockDataService = mWakeLockDataService;

        // only stop if all items are available
        if (locationUpdateTimeoutThreadPool != null && locationDataListeners != null && locationDataServiceStatusListeners != null && wakeLockDataService != null) {
            // perform stop handling
            onStop(stopConfig);

            // The active listener queue is cleared next, so after any stop the next
            // requestLocationDataUpdates call starts the service again.
            locationUpdateTimeoutThreadPool.suspend();

            // remove all location listeners
            locationDataListeners.clear();

            // notify service status listeners
            synchronized (locationDataServiceStatusListeners) {
                // Status listeners hear false before the wake lock taken in start is released
                // under the same tag.
                Iterator<OnLocationDataServiceStatusListener> it = locationDataServiceStatusListeners.iterator();
                while (it.hasNext()) {
                    try {
                        OnLocationDataServiceStatusListener locationDataServiceStatusListener = it.next();

                        locationDataServiceStatusListener.onLocationUpdate(false);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        LogUtils.severe(TAG, ex);
                    }
                }
            }

            // remove the wakelock request
            wakeLockDataService.removeWakeLock(TAG);
        }
    }
}
