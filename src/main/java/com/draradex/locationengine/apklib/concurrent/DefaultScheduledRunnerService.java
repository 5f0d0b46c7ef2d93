/*
 * Runs runnables after a delay through one AlarmManager alarm per service; the alarm wakes the
 * device and sends a broadcast to a receiver this service registers for its own intent action.
 * schedule queues a holder with its trigger time and points the alarm at it. On each broadcast the
 * receiver drops cancelled holders from the head, runs the first live one under a wake lock named
 * by the action, and re-arms the alarm for the next. cancel marks the oldest live holder
 * cancelled, and destroy detaches everything so later calls do nothing.
 */
package com.draradex.locationengine.apklib.concurrent;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import com.draradex.locationengine.lib.LocationEngineContext;
import com.draradex.locationengine.lib.concurrent.ScheduledRunnerService;
import com.draradex.locationengine.lib.data.WakeLockDataService;
import com.draradex.logging.ConfigurableLevel;
import com.draradex.logging.LogUtils;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * an implementation of {@link ScheduledRunnerService}
 */
public class DefaultScheduledRunnerService implements ScheduledRunnerService {
    private final static String TAG = "DefaultScheduledRunnerService";

    /**
     * Used to register and unregister the receiver; nulled by destroy.
     */
    Context mContext;
    /**
     * The broadcast action this service listens for; it also names the wake lock held while a
     * runnable runs, and is null after destroy.
     */
    String mIntentAction;
    AlarmManager mAlarmManager;
    /**
     * The single PendingIntent for the action, shared by every scheduled runnable and returned as
     * the token of each schedule call.
     */
    PendingIntent mPendingIntent;
    WakeLockDataService mWakeLockDataService;
    /**
     * There is one alarm per service. Each broadcast runs only the oldest holder not yet
     * cancelled, and sets the alarm again for the next one at its own trigger time.
     */
    Queue<InternalHolder> mHolders = new ConcurrentLinkedQueue<InternalHolder>();
    InternalReceiver mReceiver;

    /**
     * One scheduled runnable with its absolute trigger time on the elapsed-realtime clock;
     * mCancelled is 0 while live and set to 1 by cancel, after which the holder is skipped and
     * dropped.
     */
    static class InternalHolder {
        Runnable mRunnable;
        long mTriggerTime;
        int mCancelled;
    }

    /**
     * Holds a back-reference to the service that destroy clears, so a broadcast arriving after
     * destroy finds null and does nothing.
     */
    static class InternalReceiver extends BroadcastReceiver {
        DefaultScheduledRunnerService mRunnerService;

        InternalReceiver(DefaultScheduledRunnerService runnerService) {
            mRunnerService = runnerService;
        }

        /* (non-Javadoc)
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.log(TAG, ConfigurableLevel.FINE, "onReceive:" + intent.getAction());

            DefaultScheduledRunnerService runnerService = mRunnerService;
            WakeLockDataService wakeLockDataService = null;
            String intentAction = null;
            Queue<InternalHolder> holders = null;

            if ( runnerService != null ) {
                wakeLockDataService = runnerService.mWakeLockDataService;
            }

            if ( runnerService != null ) {
                intentAction = runnerService.mIntentAction;
            }

            if ( runnerService != null ) {
                holders = runnerService.mHolders;
            }

            if ( runnerService != null && wakeLockDataService != null && intentAction != null && holders != null ) {
                // The wake lock named by the action is held for the whole pick-and-run and
                // released in the finally, even if the runnable throws.
                wakeLockDataService.requestWakeLock(intentAction);

                try {
                    // Locking the queue keeps cancel from marking or removing holders while this
                    // loop picks one.
                    synchronized ( holders ) {
                          Iterator<InternalHolder> iter = holders.iterator();

                          while ( iter.hasNext() ) {
                              InternalHolder holder = iter.next();

                              // Each holder is removed before it is checked, so cancelled holders
                              // ahead of the live one are discarded too. For a queue of
                              // [cancelled, A, B], the first two are removed, A runs and B stays.
                              iter.remove();

                              if ( holder.mCancelled == 0 ) {
                                  // The runnable runs inside the lock on the thread that delivers
                                  // the broadcast, so a long runnable holds up cancel and other
                                  // receives.
                                  holder.mRunnable.run();
                                  break;
                              }
                          }

                          // A holder queued behind the one run gets its own broadcast.
                          runnerService.setAlarmForOldestHolder();
                    }
                } finally {
                    wakeLockDataService.removeWakeLock(intentAction);
                }
            }
        }
    }

    /**
     * ctor
     * @param context
     * @param intentAction
     */
    public DefaultScheduledRunnerService(LocationEngineContext locationEngineContext, Context context, String intentAction) {
        mContext = context;
        mIntentAction = intentAction;
        mReceiver = new InternalReceiver(this);

        // The receiver stays registered until destroy; the Context must not be null here.
        mContext.registerReceiver(mReceiver, new IntentFilter(mIntentAction));
        // The request code is the action's hash and FLAG_UPDATE_CURRENT is used, so instances
        // built with the same action get the same PendingIntent.
        mPendingIntent = PendingIntent.getBroadcast(mContext, intentAction.hashCode(), new Intent(intentAction), PendingIntent.FLAG_UPDATE_CURRENT);
        mAlarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        mWakeLockDataService = locationEngineContext.getWakeLockDataService();
    }

    /* (non-Javadoc)
     * @see com.draradex.locationengine.lib.concurrent.ScheduledRunnerService#cancel(java.lang.Object)
     */
    @Override
    public void cancel(Object token) {
        Queue<InternalHolder> holders = mHolders;
        AlarmManager alarmManager = mAlarmManager;

        // Both are null after destroy, which makes cancel a no-op.
        if ( holders != null && alarmManager != null ) {
            synchronized ( holders ) {
                  Iterator<InternalHolder> iter = holders.iterator();

                  // The token does not choose the holder. The loop drops already cancelled holders
                  // at the head and marks the first live one, which is the one the next broadcast
                  // would run.
                  while ( iter.hasNext() ) {
                      InternalHolder holder = iter.next();

                      if ( holder.mCancelled == 0 ) {
                          holder.mCancelled = 1;
                          break;
                      }

                      iter.remove();
                  }
            }

            // Cancelling the shared alarm would also stop delivery for any holders still queued
            // behind the cancelled one, so it is set again for the oldest of them.
            alarmManager.cancel((PendingIntent)token);

            setAlarmForOldestHolder();
        }
    }

    /**
     * Sets the shared alarm for the oldest holder not yet cancelled, at its own trigger time.
     */
    void setAlarmForOldestHolder() {
        Queue<InternalHolder> holders = mHolders;
        AlarmManager alarmManager = mAlarmManager;
        PendingIntent pendingIntent = mPendingIntent;

        if ( holders != null && alarmManager != null && pendingIntent != null ) {
            for ( InternalHolder holder : holders ) {
                if ( holder.mCancelled == 0 ) {
                    // The trigger time is absolute, so a holder whose time has already passed
                    // fires right away.
                    alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, holder.mTriggerTime, pendingIntent);
                    break;
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see com.draradex.locationengine.lib.concurrent.ScheduledRunnerService#destroy()
     */
    @Override
    public void destroy() {
        mIntentAction = null;

        InternalReceiver receiver = mReceiver;

        if ( receiver != null ) {
            Context context = mContext;

            if ( context != null ) {
                context.unregisterReceiver(receiver);
            }

            // Clearing the back-reference makes any broadcast already queued for this receiver a
            // no-op.
            receiver.mRunnerService = null;

            mReceiver = null;
        }

        PendingIntent pendingIntent = mPendingIntent;

        if ( pendingIntent != null  ) {
            AlarmManager alarmManager = mAlarmManager;

            if ( alarmManager != null ) {
                // Removes the pending alarm so no further broadcast is sent through this
                // PendingIntent.
                alarmManager.cancel(pendingIntent);
            }

            mPendingIntent = null;
        }

        Queue<InternalHolder> holders = mHolders;

        if ( holders != null ) {
            holders.clear();

            // With the queue null, schedule returns null, and cancel, receive and re-arming do
            // nothing.
            mHolders = null;
        }

        mWakeLockDataService = null;
        mContext = null;
        mAlarmManager = null;
    }

    /* (non-Javadoc)
     * @see com.draradex.locationengine.lib.concurrent.ScheduledRunnerService#schedule(java.lang.Runnable, long)
     */
    @Override
    public Object schedule(Runnable runnable, long delay) {
        Object token = null;

        Queue<InternalHolder> holders = mHolders;
        AlarmManager alarmManager = mAlarmManager;
        PendingIntent pendingIntent = mPendingIntent;

        if ( holders != null && alarmManager != null && pendingIntent != null ) {
            InternalHolder h = new InternalHolder();
            h.mRunnable = runnable;
            // A negative delay gives a time in the past, which the alarm treats as already due.
            h.mTriggerTime = SystemClock.elapsedRealtime() + delay;
            holders.add(h);

            // The alarm is then set for this newest holder's time, even while older holders are
            // queued with other times. When it fires, the receiver runs the oldest live holder.
            alarmManager.cancel(pendingIntent);

            // exact alarms where the platform supports them
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
                // delay is on the elapsed-realtime clock that wakes the device; for
                // example, 5000 fires about 5 seconds from now. Since KitKat, set() may be
                // deferred, so setExact is used there.
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, h.mTriggerTime, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, h.mTriggerTime, pendingIntent);
            }

            // Every call returns this same PendingIntent, so tokens do not tell scheduled
            // runnables apart.
            token = pendingIntent;
        }

        return token;
    }

    /* (non-Javadoc)
     * @see com.draradex.locationengine.lib.concurrent.ScheduledRunnerService#submit(java.lang.Runnable)
     */
    @Override
    public Object submit(Runnable runnable) {
        // A zero delay puts the trigger time at now, so the broadcast comes as soon as the alarm
        // manager delivers it.
        return schedule(runnable, 0);
    }
}
