/*
 * Feeds the device's power and battery state into the BatteryDataService base through its hooks.
 * onStart registers two receivers, for power-connected and power-disconnected broadcasts, and each
 * forwards its fixed true or false to broadcastPowerConnected. onStop and
 * onDestroyBatteryDataService unregister them and clear their back-references. The initial plug
 * state and the voltage come from the sticky battery-changed broadcast. The charge counter and
 * average current come from BatteryManager on Lollipop and later, with a MIN_VALUE sentinel
 * otherwise.
 */
package com.draradex.locationengine.apklib.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import com.draradex.locationengine.apklib.util.ServiceUtils;
import com.draradex.locationengine.lib.LocationEngineContext;
import com.draradex.locationengine.lib.data.BatteryDataService;
import com.draradex.logging.ConfigurableLevel;
import com.draradex.logging.LogUtils;

import java.util.Map;

/**
 * an implementation of {@link BatteryDataService}
 */
public class DefaultBatteryDataService extends BatteryDataService<LocationEngineContext> {
    private static final String TAG = "DefaultBatteryDataService";

    Context mContext;
    PowerConnectionReceiver mPowerConnectedReceiver;
    PowerConnectionReceiver mPowerDisconnectedReceiver;
    BatteryManager mBatteryManager;

    /**
     * One instance per direction: mPowerConnected is fixed at construction, so the receiver
     * ignores the intent's contents and only forwards that flag.
     */
    static class PowerConnectionReceiver extends BroadcastReceiver {
        /**
         * Cleared on stop or destroy so a broadcast delivered late is ignored.
         */
        DefaultBatteryDataService mService;
        boolean mPowerConnected;

        PowerConnectionReceiver(DefaultBatteryDataService service, boolean powerConnected) {
            super();

            mService = service;
            mPowerConnected = powerConnected;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            DefaultBatteryDataService service = mService;
            if ( service != null ) {
                LogUtils.log(TAG, ConfigurableLevel.FINE, "onReceive:" + mPowerConnected);
                service.broadcastPowerConnected(mPowerConnected);
            }
        }
    }

    /**
     * ctor
     * @param context
     */
    public DefaultBatteryDataService(Context context) {
        super();

        mContext = context;
        // The constructor dereferences the Context, so it must not be null. Once destroy nulls the
        // BatteryManager, both property getters return their MIN_VALUE sentinel.
        mBatteryManager = (BatteryManager)mContext.getSystemService(Context.BATTERY_SERVICE);
    }

    /**
     * @see BatteryDataService#checkInitialPowerConnectedState()
     */
    @Override
    protected boolean checkInitialPowerConnectedState() {
        boolean powerConnected = false;

        Context context = mContext;

        if ( context != null ) {
            // Passing a null receiver registers nothing and returns the last sticky
            // battery-changed intent, giving the current state without waiting for a broadcast.
            Intent status = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            // Reads the plug type, as the power connect broadcasts do. Any plug counts as
            // connected, even when not charging. A missing extra (-1) or 0 (battery) does not.
            int plugged = status.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            powerConnected = plugged > 0;
        }

        return powerConnected;
    }

    /* (non-Javadoc)
     * @see com.draradex.locationengine.lib.data.BatteryDataService#getBatteryChargeCounter()
     */
    @Override
    public long getBatteryChargeCounter() {
        long value = Long.MIN_VALUE;

        BatteryManager batteryManager = mBatteryManager;

        // Before Lollipop or after destroy the result stays Long.MIN_VALUE, which no real reading
        // is expected to equal.
        if ( batteryManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            value = batteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
        }

        return value;
    }

    /* (non-Javadoc)
     * @see com.draradex.locationengine.lib.data.BatteryDataService#getBatteryCurrentAverage()
     */
    @Override
    public int getBatteryCurrentAverage() {
        int value = Integer.MIN_VALUE;

        BatteryManager batteryManager = mBatteryManager;

        // Same pattern as the charge counter: Integer.MIN_VALUE stands for no reading, before
        // Lollipop or after destroy.
        if ( batteryManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            value = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE);
        }

        return value;
    }

    /* (non-Javadoc)
     * @see com.draradex.locationengine.lib.data.BatteryDataService#getBatteryVoltage()
     */
    @Override
    public int getBatteryVoltage() {
        int voltage = 0;

        Context context = mContext;

        if ( context != null ) {
            // Reads the sticky battery-changed intent as above. The voltage extra is in
            // millivolts, and 0 comes back when the extra is missing or the service was destroyed.
            Intent status = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            voltage = status.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
        }

        return voltage;
    }

    /**
     * @see BatteryDataService#onDestroyBatteryDataService()
     */
    @Override
    protected void onDestroyBatteryDataService() {
        // Here the receivers are unregistered directly through the Context. After onStop both
        // receiver fields are already null, so these blocks are skipped.
        mBatteryManager = null;

        PowerConnectionReceiver powerDisconnectReceiver = mPowerDisconnectedReceiver;

        if ( powerDisconnectReceiver != null ) {
            Context context = mContext;

            if ( context != null ) {
                context.unregisterReceiver(powerDisconnectReceiver);
            }

            powerDisconnectReceiver.mService = null;

            mPowerDisconnectedReceiver = null;
        }

        PowerConnectionReceiver powerConnectedReceiver = mPowerConnectedReceiver;

        if ( powerConnectedReceiver != null ) {
            Context context = mContext;

            if ( context != null ) {
                context.unregisterReceiver(powerConnectedReceiver);
            }

            powerConnectedReceiver.mService = null;

            mPowerConnectedReceiver = null;
        }

        // Cleared last because both unregister blocks above need it; afterwards the initial-state
        // and voltage reads return false and 0.
        mContext = null;
    }

    /**
     * @see BatteryDataService#onStart(Map)
     */
    @Override
    protected void onStart(Map<String, Object> options) {
        LogUtils.log(TAG, ConfigurableLevel.FINE, "onStart");

        Context context = mContext;

        // With no Context (after destroy) nothing is registered, and power broadcasts are not
        // forwarded.
        if ( context != null ) {
            mPowerConnectedReceiver = new PowerConnectionReceiver(this, true);
            // Each receiver is kept in a field so that onStop and destroy can unregister and
            // detach the same instance.
            context.registerReceiver(mPowerConnectedReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));

            mPowerDisconnectedReceiver = new PowerConnectionReceiver(this, false);
            context.registerReceiver(mPowerDisconnectedReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
        }
    }

    /**
     * @see BatteryDataService#onStop(Map)
     */
    @Override
    protected void onStop(Map<String, Object> options) {
        LogUtils.log(TAG, ConfigurableLevel.FINE, "onStop");

        Context context = mContext;

        // A null Context means destroy already ran and unregistered both receivers, so nothing is
        // left to stop.
        if ( context != null ) {
            PowerConnectionReceiver powerConnectedReceiver = mPowerConnectedReceiver;

            if ( powerConnectedReceiver != null ) {
                // Unregisters through ServiceUtils with this tag; the back-reference is then
                // cleared so any broadcast still in flight does nothing.
                ServiceUtils.unregisterReceiver(TAG, context, powerConnectedReceiver);
                powerConnectedReceiver.mService = null;

                mPowerConnectedReceiver = null;
            }

            PowerConnectionReceiver powerDisconnectReceiver = mPowerDisconnectedReceiver;

            if ( powerDisconnectReceiver != null ) {
                ServiceUtils.unregisterReceiver(TAG, context, powerDisconnectReceiver);
                powerDisconnectReceiver.mService = null;

                mPowerDisconnectedReceiver = null;
            }
        }
    }
}
