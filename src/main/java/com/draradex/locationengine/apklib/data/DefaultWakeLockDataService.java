/*
 * Holds one partial wake lock on the CPU while the service is started. The constructor looks up
 * the PowerManager, onStart creates the lock on first use and acquires it, and onStop releases it
 * and drops the reference. onDestroyWakeLockDataService clears every reference, so a later onStart
 * only logs and acquires nothing.
 */
package com.draradex.locationengine.apklib.data;

import android.content.Context;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.draradex.locationengine.lib.LocationEngineContext;
import com.draradex.locationengine.lib.data.WakeLockDataService;
import com.draradex.logging.ConfigurableLevel;
import com.draradex.logging.LogUtils;

import java.util.Map;

/**
 * Acquires a partial wake lock.
 *
 */
public class DefaultWakeLockDataService extends WakeLockDataService<LocationEngineContext> {
    static final String TAG = "DefaultWakeLockDataService";

    Context mContext;
    PowerManager mPowerManager;
    WakeLock mWakeLock;

    /**
     * Constructs a default.
     *
     * @param context context
     */
    public DefaultWakeLockDataService(Context context) {
        mContext = context;
        mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    @Override
    protected void onDestroyWakeLockDataService() {
        mContext = null;
        mPowerManager = null;
        mWakeLock = null;
    }

    @Override
    protected void onStart(Map<String, Object> args) {
        LogUtils.log(TAG, ConfigurableLevel.FINE, "starting");

        PowerManager powerManager = mPowerManager;

        if (powerManager != null) {

            WakeLock wakeLock = mWakeLock;
            if (wakeLock == null) {
                wakeLock = mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, DefaultWakeLockDataService.class.getSimpleName());
                // Without reference counting, several onStart calls on the same lock are all
                // undone by the single release in onStop.
                wakeLock.setReferenceCounted(false);
            }

            LogUtils.log(TAG, ConfigurableLevel.FINE, "acquiring wakeLock");
            wakeLock.acquire();
        }
    }

    @Override
    protected void onStop(Map<String, Object> args) {
        LogUtils.log(TAG, ConfigurableLevel.FINE, "stopping");

        WakeLock wakeLock = mWakeLock;
        if (wakeLock != null) {
            LogUtils.log(TAG, ConfigurableLevel.FINE, "releasing wakeLock");

            wakeLock.release();
            // Clearing the field makes the next onStart create a new lock instead of reusing this
            // released one.
            mWakeLock = null;
        }
    }
}
