/*
 * Runs network-location runnables from wake-up alarms. Scheduling queues a holder with an
 * elapsed-realtime trigger time and re-arms the single alarm. Each broadcast reaches the internal
 * receiver, which polls one holder and hands it the network provider's last fix, or runs it
 * plainly when there is none. It then arms the alarm for the next holder's trigger time. The
 * holder queue is shared between callers of schedule and cancel and the receiver's broadcast
 * thread. After destroy, every method finds null fields and does nothing.
 */
package com.draradex.locationengine.apklib.concurrent;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;

import com.draradex.locationengine.apklib.util.ServiceUtils;
import com.draradex.locationengine.lib.LocationEngineContext;
import com.draradex.locationengine.lib.concurrent.NetworkLocationRunnable;
import com.draradex.locationengine.lib.concurrent.NetworkLocationRunnerService;
import com.draradex.locationengine.lib.data.WakeLockDataService;
import com.draradex.logging.ConfigurableLevel;
import com.draradex.logging.LogUtils;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * an implementation of {@link NetworkLocationRunnerService}: runs each runnable from an alarm, and
 * hands it the network provider's latest fix when there is one.
 */
public class DefaultNetworkLocationRunnerService extends NetworkLocationRunnerService {
    private final static String TAG = "DefaultNetworkLocationRunnerService";

    /**
     * Set in the constructor and nulled by destroy; each method copies these into locals and
     * null-checks them, so a call after destroy has no effect.
     */
    Context mContext;
    String mIntentAction;
    AlarmManager mAlarmManager;
    LocationManager mLocationManager;
    PendingIntent mPendingIntent;
    WakeLockDataService mWakeLockDataService;
    /**
     * There is one alarm per service. Each broadcast runs the oldest holder and sets the alarm
     * again for the next one at its own trigger time; a later schedule replaces the pending
     * trigger time.
     */
    Queue<InternalHolder> mHolders = new ConcurrentLinkedQueue<InternalHolder>();
    InternalReceiver mReceiver;

    /**
     * Also the handle that schedule returns; it does not override equals, so cancel's remove
     * matches the exact instance.
     */
    static class InternalHolder {
        NetworkLocationRunnable mRunnable;
        /**
         * Milliseconds on the elapsed-realtime clock: with elapsedRealtime 10000 and a delay of
         * 5000, this is 15000.
         */
        long mTriggerTime;
    }

    static class InternalReceiver extends BroadcastReceiver {
        /**
         * Cleared by destroy, so a broadcast delivered afterwards finds null here and skips all
         * its work.
         */
        DefaultNetworkLocationRunnerService mRunnerService;

        InternalReceiver(DefaultNetworkLocationRunnerService runnerService) {
            mRunnerService = runnerService;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.log(TAG, ConfigurableLevel.FINE, "onReceive:" + intent.getAction());

            // One snapshot of the service's fields, so a destroy running meanwhile cannot null
            // them between checks.
            DefaultNetworkLocationRunnerService runnerService = mRunnerService;
            WakeLockDataService wakeLockDataService = runnerService != null ? runnerService.mWakeLockDataService : null;
            String intentAction = runnerService != null ? runnerService.mIntentAction : null;
            Queue<InternalHolder> holders = runnerService != null ? runnerService.mHolders : null;

            if ( wakeLockDataService != null && intentAction != null && holders != null ) {
                // Held only while the runnable runs; finally releases it even if the runnable
                // throws.
                wakeLockDataService.requestWakeLock(intentAction);

                try {
                    // Takes the oldest holder; an empty queue (for example after every holder was
                    // cancelled) runs nothing but still checks for a next one.
                    InternalHolder holder = holders.poll();

                    if ( holder != null ) {
                        // A fix is converted with this class's tag before it is handed over;
                        // without one, the runnable's plain run is its fallback.
                        Location location = runnerService.getNetworkLocation();

                        if ( location != null ) {
                            holder.mRunnable.runOnNetworkLocationData(ServiceUtils.toNetworkLocationData(TAG, location));
                        } else {
                            holder.mRunnable.run();
                        }
                    }

                    // A holder queued behind the one run gets its own broadcast.
                    InternalHolder next = holders.peek();
                    AlarmManager alarmManager = runnerService.mAlarmManager;
                    PendingIntent pendingIntent = runnerService.mPendingIntent;

                    if ( next != null && alarmManager != null && pendingIntent != null ) {
                        // Re-arms the one alarm with the next holder's own trigger time, so queued
                        // holders run one per broadcast.
                        alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, next.mTriggerTime, pendingIntent);
                    }
                } finally {
                    wakeLockDataService.removeWakeLock(intentAction);
                }
            }
        }
    }

    /**
     * ctor
     * @param locationEngineContext
     * @param context
     * @param intentAction
     */
    public DefaultNetworkLocationRunnerService(LocationEngineContext locationEngineContext, Context context, String intentAction) {
        mContext = context;
        mIntentAction = intentAction;
        // The receiver keeps a back-reference to this service, which destroy cuts.
        mReceiver = new InternalReceiver(this);

        // Registered in the constructor so the receiver exists before any alarm can fire. destroy
        // unregisters it.
        mContext.registerReceiver(mReceiver, new IntentFilter(mIntentAction));
        // The request code comes from the action, so every call here yields the same
        // PendingIntent, and cancel and set in this class act on that one alarm.
        mPendingIntent = PendingIntent.getBroadcast(mContext, intentAction.hashCode(), new Intent(intentAction), PendingIntent.FLAG_UPDATE_CURRENT);
        mAlarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
        // onReceive takes and releases the wake lock under the intent action's name.
        mWakeLockDataService = locationEngineContext.getWakeLockDataService();
    }

    /**
     * The network provider's latest fix, or null when there is none or no location permission.
     * The runnable itself judges its age and accuracy.
     */
    Location getNetworkLocation() {
        Context context = mContext;
        LocationManager locationManager = mLocationManager;
        Location location = null;

        if ( context != null && locationManager != null ) {
            // Either permission is enough, though the log names only the coarse one.
            if ( context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED
                    || context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED ) {
                try {
                    // A failure here, for example a security exception, is logged and leaves the
                    // result null.
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                } catch (Exception e) {
                    LogUtils.severe(TAG, e);
                }
            } else {
                LogUtils.severe(TAG, "Permission not granted: " + Manifest.permission.ACCESS_COARSE_LOCATION);
            }
        }

        return location;
    }

    /* (non-Javadoc)
     * @see com.draradex.locationengine.lib.concurrent.ScheduledRunnerService#cancel(java.lang.Object)
     */
    @Override
    public void cancel(Object handle) {
        Queue<InternalHolder> holders = mHolders;
        AlarmManager alarmManager = mAlarmManager;
        PendingIntent pendingIntent = mPendingIntent;

        if ( holders != null && alarmManager != null && pendingIntent != null ) {
            // The handle is the holder that schedule queued; the alarm is cancelled once nothing
            // is left to run.
            if ( holders.remove(handle) && holders.isEmpty() ) {
                // While other holders remain queued, the pending alarm is kept for them.
                alarmManager.cancel(pendingIntent);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.draradex.locationengine.lib.concurrent.ScheduledRunnerService#destroy()
     */
    @Override
    public void destroy() {
        // Cleared first, so a broadcast that reads the service from here on skips its work.
        mIntentAction = null;

        InternalReceiver receiver = mReceiver;

        if ( receiver != null ) {
            Context context = mContext;

            if ( context != null ) {
                // Unregistered before the back-reference is cut, so no new broadcast reaches this
                // receiver.
                context.unregisterReceiver(receiver);
            }

            receiver.mRunnerService = null;

            mReceiver = null;
        }

        PendingIntent pendingIntent = mPendingIntent;

        if ( pendingIntent != null ) {
            AlarmManager alarmManager = mAlarmManager;

            if ( alarmManager != null ) {
                // Drops any pending alarm so it cannot fire into a destroyed service.
                alarmManager.cancel(pendingIntent);
            }

            mPendingIntent = null;
        }

        Queue<InternalHolder> holders = mHolders;

        if ( holders != null ) {
            holders.clear();

            // A null queue makes later schedule calls return null and later cancel calls do
            // nothing.
            mHolders = null;
        }

        mWakeLockDataService = null;
        mLocationManager = null;
        mAlarmManager = null;
        mContext = null;
    }

    /* (non-Javadoc)
     * @see com.draradex.locationengine.lib.concurrent.NetworkLocationRunnerService#scheduleNetworkLocationRunnable(com.draradex.locationengine.lib.concurrent.NetworkLocationRunnable, long)
     */
    @Override
    public Object scheduleNetworkLocationRunnable(NetworkLocationRunnable runnable, long delay) {
        // Stays null when the service has been destroyed, telling the caller nothing was
        // scheduled.
        Object token = null;

        Queue<InternalHolder> holders = mHolders;
        AlarmManager alarmManager = mAlarmManager;
        PendingIntent pendingIntent = mPendingIntent;

        if ( holders != null && alarmManager != null && pendingIntent != null ) {
            InternalHolder h = new InternalHolder();
            h.mRunnable = runnable;
            h.mTriggerTime = SystemClock.elapsedRealtime() + delay;
            // Queued before the alarm is set, so the holder is already present if the broadcast
            // comes at once.
            holders.add(h);

            // Cancelling and setting again moves the alarm to this holder's trigger time,
            // replacing whatever time was pending.
            alarmManager.cancel(pendingIntent);

            // delay is on the elapsed-realtime clock that wakes the device
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, h.mTriggerTime, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, h.mTriggerTime, pendingIntent);
            }

            // The caller passes this holder back to cancel to drop it before it runs.
            token = h;
        }

        return token;
    }
}
