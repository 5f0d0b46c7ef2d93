package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.LocationEngineContext;
import com.draradex.locationengine.lib.LocationEngineContextAware;
import com.draradex.locationengine.lib.LocationEngineServiceComponent;
import com.draradex.logging.BatteryLogger;
import com.draradex.logging.ConfigurableLevel;
import com.draradex.logging.LogUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A base class for battery data services.
 *
 * @param <T> the type of {@link LocationEngineContext}
 */
public abstract class BatteryDataService<T extends LocationEngineContext> extends LocationEngineServiceComponent implements LocationEngineContextAware<T> {

    final static String TAG = "BatteryDataService";

    /**
     * Tri-state cache: -1 until first checked, then 1 if checkBatteryFuelGauge found a gauge and 0
     * if not. It is never reset, so the check runs at most once.
     */
    int mBatteryFuelGaugeFlag = -1;
    /**
     * Tri-state: -1 until the first broadcast, then 1 for connected and 0 for disconnected. Stop
     * does not reset it, so it keeps the last value broadcast.
     */
    int mPowerConnectedFlag = -1;
    /**
     * The getters of this logger return 0 or false whenever its mBatteryDataService is null.
     */
    InternalBatteryLogger mBatteryLogger = new InternalBatteryLogger(this);
    /**
     * Iterated and modified only while holding this queue's own monitor. onDestroy sets it to
     * null, so every method copies it to a local and does nothing once it is null.
     */
    Queue<OnPowerConnectedListener> mPowerConnectedListeners = new ConcurrentLinkedQueue<>();

    /**
     * A listener for power connected updates.
     */
    public interface OnPowerConnectedListener {

        /**
         * Handle a power connected update.
         *
         * @param powerConnected the power connected flag
         */
        void onPowerConnected(boolean powerConnected);
    }

    /**
     * Broadcast power connected onto registered {@link OnPowerConnectedListener}s on changes to the power connected:
     *
     * <p>Broadcast is <b>not</b> performed if the previous state is equal to the new state.</p>
     *
     * @param powerConnected the power connected flag
     */
    public void broadcastPowerConnected(boolean powerConnected) {

        LogUtils.log(TAG, ConfigurableLevel.FINER, "broadcasting powerConnected=" + powerConnected);

        Queue<OnPowerConnectedListener> powerConnectedListeners = mPowerConnectedListeners;

        if (powerConnectedListeners != null) {
            // The first broadcast always goes through; after that, only a change of state does.
            // The flag is updated before listeners run, so a listener that calls isPowerConnected
            // sees the new value.
            if (mPowerConnectedFlag == -1 || (mPowerConnectedFlag == 1) != powerConnected) {
                mPowerConnectedFlag = powerConnected ? 1 : 0;

                synchronized (powerConnectedListeners) {
                    Iterator<OnPowerConnectedListener> it = powerConnectedListeners.iterator();
                    while (it.hasNext()) {
                        // A listener that throws is logged and skipped, and the remaining
                        // listeners are still called.
                        try {
                            OnPowerConnectedListener powerConnectedListener = it.next();
                            powerConnectedListener.onPowerConnected(powerConnected);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            LogUtils.severe(TAG, ex);
                        }
                    }
                }
            }
        }
    }

    /**
     * Check the battery fuel gauge.
     *
     * @return <tt>true</tt> if the battery fuel gauge is available
     */
    protected boolean checkBatteryFuelGauge() {
        // The gauge counts as present only when neither getter returns its type's MIN_VALUE.
        return getBatteryChargeCounter() != Long.MIN_VALUE && getBatteryCurrentAverage() != Integer.MIN_VALUE;
    }

    /**
     * Check the initial power connected state.
     *
     * @return <tt>true</tt> if power is connected
     */
    protected abstract boolean checkInitialPowerConnectedState();

    /**
     * Get the battery charge counter.
     *
     * @return the battery charge counter
     */
    public abstract long getBatteryChargeCounter();

    /**
     * Get the average current draw.
     *
     * @return the average current draw
     */
    public abstract int getBatteryCurrentAverage();

    /**
     * Get the current battery voltage.
     *
     * @return the current battery voltage
     */
    public abstract int getBatteryVoltage();

    /**
     * Get the battery logger.
     *
     * @return the {@link BatteryLogger}
     */
    public BatteryLogger getBatteryLogger() {
        return mBatteryLogger;
    }

    /**
     * Does the battery have a fuel gauge?
     *
     * @return <tt>true</tt> if the battery has a fuel gauge.
     */
    public boolean hasBatteryFuelGauge() {
        if (mBatteryFuelGaugeFlag == -1) {
            // The result is cached, so later calls never query the getters again.
            mBatteryFuelGaugeFlag = checkBatteryFuelGauge()? 1 : 0;
        }
        return mBatteryFuelGaugeFlag == 1;
    }

    /**
     * Is power connected?
     *
     * @return <tt>true</tt> if power is connected.
     */
    public boolean isPowerConnected() {
        int flag = mPowerConnectedFlag;
        // An unknown state (-1) reads as not connected.
        return flag != -1 && flag == 1;
    }

    @Override
    protected final void onDestroy() {
        // A logger obtained earlier is detached too, so its getters return their 0 or false
        // defaults.
        if (mBatteryLogger != null) {
            mBatteryLogger.mBatteryDataService = null;
        }
        mBatteryLogger = null;

        Queue<OnPowerConnectedListener> powerConnectedListeners = mPowerConnectedListeners;
        if (powerConnectedListeners != null) {
            // With the queue cleared and nulled, later register, remove and broadcast calls do
            // nothing.
            powerConnectedListeners.clear();
            mPowerConnectedListeners = null;
        }

        // Subclass cleanup runs after all listeners are gone.
        onDestroyBatteryDataService();
    }

    /**
     * Perform destruction.
     *
     * <p>Derived classes can override this method to perform cleanup.</p>
     */
    protected void onDestroyBatteryDataService() {
    }

    /**
     * Remove a power connected listener so it no longer receives updates.
     *
     * @param powerConnectedListener the {@link OnPowerConnectedListener#onPowerConnected(boolean)} to remove
     */
    public void removePowerConnectedListener(OnPowerConnectedListener powerConnectedListener) {

        Queue<OnPowerConnectedListener> powerListeners = mPowerConnectedListeners;

        if (powerListeners != null) {
            synchronized (powerListeners) {

                // unregister the listener; if successful, we need to maybe stop updates
                if (unregisterListener(powerListeners, powerConnectedListener)) {

                    // we need to stop power connected detection if there aren't any more listeners
                    if (powerListeners.peek() == null) {
                        // Called while holding the listener queue's monitor.
                        stop();
                    }
                }
            }
        }
    }

    /**
     * Request power connected updates by supplying a listener to receive <code>onPowerConnected</code> messages.
     *
     * @param powerConnectedListener the listener to receive {@link OnPowerConnectedListener#onPowerConnected(boolean)} messages
     */
    public void requestPowerConnectedUpdates(OnPowerConnectedListener powerConnectedListener) {

        Queue<OnPowerConnectedListener> powerListeners = mPowerConnectedListeners;

        if (powerListeners != null) {

            synchronized (powerListeners) {

                // register the listener; if successful, we may need to start updates
                if (registerListener(powerListeners, powerConnectedListener)) {

                    // we need to start power connected detection on the first unique client
                    if (powerListeners.peek() == powerConnectedListener) {
                        start();
                    } else if (mPowerConnectedFlag != -1) {
                        // Later listeners get the current state at once. broadcastPowerConnected
                        // skips repeats of an unchanged state, so without this they would wait for
                        // the next change. Nothing is sent while the state is still unknown (-1).
                        powerConnectedListener.onPowerConnected(mPowerConnectedFlag == 1);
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

        // Final, so subclasses initialize through onLocationEngineContext.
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
     * Final, so the initial power state is always published before the subclass onStart runs. The
     * flag is not reset on stop, so on a restart listeners are notified only if the state differs
     * from the last one broadcast.
     */
    @Override
    public final void start(Map<String, Object> startConfig) {

        // publish the initial power state
        broadcastPowerConnected(checkInitialPowerConnectedState());

        onStart(startConfig);
    }

    /**
     * A {@link BatteryLogger} implementation for {@link BatteryDataService}.
     */
    static class InternalBatteryLogger implements BatteryLogger {

        // The battery data service
        BatteryDataService<?> mBatteryDataService;

        /**
         * Create the InternalBatteryLogger.
         *
         * @param batteryDataService the battery data service
         */
        InternalBatteryLogger(BatteryDataService<?> batteryDataService) {
            mBatteryDataService = batteryDataService;
        }

        @Override
        public long getBatteryChargeCounter() {
            // The defaults (0 or false) are returned once no service is attached.
            long batteryChargeCounter = 0;
            BatteryDataService<?> batteryDataService = mBatteryDataService;

            if (batteryDataService != null) {
                batteryChargeCounter = batteryDataService.getBatteryChargeCounter();
            }
            return batteryChargeCounter;
        }

        @Override
        public int getBatteryCurrentAverage() {
            int batteryCurrentAverage = 0;
            BatteryDataService<?> batteryDataService = mBatteryDataService;

            if (batteryDataService != null) {
                batteryCurrentAverage = batteryDataService.getBatteryCurrentAverage();
            }
            return batteryCurrentAverage;
        }

        @Override
        public int getBatteryVoltage() {
            int batteryVoltage = 0;
            BatteryDataService<?> batteryDataService = mBatteryDataService;

            if (batteryDataService != null) {
                batteryVoltage = batteryDataService.getBatteryVoltage();
            }
            return batteryVoltage;
        }

        @Override
        public boolean hasBatteryFuelGauge() {
            boolean hasBatteryFuelGauge = false;
            BatteryDataService<?> batteryDataService = mBatteryDataService;

            if (batteryDataService != null) {
                hasBatteryFuelGauge = batteryDataService.hasBatteryFuelGauge();
            }
            return hasBatteryFuelGauge;
        }

        @Override
        public boolean isPowerConnected() {
            boolean isPowerConnected = false;
            BatteryDataService<?> batteryDataService = mBatteryDataService;

            if (batteryDataService != null) {
                isPowerConnected = batteryDataService.isPowerConnected();
            }
            return isPowerConnected;
        }
    }
}
