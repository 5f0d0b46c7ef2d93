package com.draradex.locationengine.apklib.concurrent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.draradex.locationengine.lib.LocationEngineContext;
import com.draradex.locationengine.lib.concurrent.RunnerService;
import com.draradex.locationengine.lib.data.WakeLockDataService;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * an implementation of {@link RunnerService}
 */
public class DefaultRunnerService implements RunnerService {
    Context mContext;
    String mId;
    InternalHandler mHandler;
    WakeLockDataService mWakeLockDataService;
    /**
     * The code of each message sent and not yet handled or removed; each holds one wake lock.
     */
    Queue<Integer> mQueued = new ConcurrentLinkedQueue<Integer>();

    /**
     * Static so it holds no implicit outer reference. The back-reference is cleared in destroy,
     * after which any message that still arrives does nothing.
     */
    static class InternalHandler extends Handler {
        DefaultRunnerService mService;

        InternalHandler(DefaultRunnerService service, Looper looper) {
            super(looper);
            mService = service;
        }

        /* (non-Javadoc)
         * @see android.os.Handler#handleMessage(android.os.Message)
         */
        @Override
        public void handleMessage(Message msg) {
            DefaultRunnerService service = mService;
            WakeLockDataService wakeLockDataService = null;
            String id = null;

            if ( service != null ) {
                wakeLockDataService = service.mWakeLockDataService;
            }

            if ( service != null ) {
                id = service.mId;
            }

            // Runs the runnable only while the service is live. The wake lock taken in submit is
            // released in finally even if the runnable throws.
            if ( service != null && wakeLockDataService != null && id != null ) {
                service.mQueued.remove(msg.what);

                try {
                    ((Runnable)msg.obj).run();
                } finally {
                    wakeLockDataService.removeWakeLock(id);
                }
            }
        }
    }

    /**
     * ctor
     * @param locationEngineContext
     * @param context
     * @param id
     */
    public DefaultRunnerService(LocationEngineContext locationEngineContext, Context context, String id) {
        // Binds to the calling thread's Looper, so this constructor must run on a thread that has
        // one.
        this(locationEngineContext, context, Looper.myLooper(), id);
    }

    /**
     * ctor
     * @param locationEngineContext
     * @param context
     * @param looper
     * @param id
     */
    public DefaultRunnerService(LocationEngineContext locationEngineContext, Context context, Looper looper, String id) {
        mContext = context;
        mId = id;
        mHandler = new InternalHandler(this, looper);
        // locationEngineContext must be non-null here.
        mWakeLockDataService = locationEngineContext.getWakeLockDataService();
    }

    /* (non-Javadoc)
     * @see com.draradex.locationengine.lib.concurrent.RunnerService#cancel(java.lang.Object)
     */
    @Override
    public void cancel(Object token) {
        InternalHandler handler = mHandler;
        WakeLockDataService wakeLockDataService = mWakeLockDataService;
        String id = mId;

        if ( handler != null && wakeLockDataService != null && id != null ) {
            try {
                // The token is the boxed int from submit; a null token throws on unboxing. Every
                // pending message with that hash is removed, and one wake lock for the id is
                // released for each of them.
                handler.removeMessages((int)token);
           } finally {
                while ( mQueued.remove(token) ) {
                    wakeLockDataService.removeWakeLock(id);
                }
           }
        }
    }

    /* (non-Javadoc)
     * @see com.draradex.locationengine.lib.concurrent.RunnerService#destroy()
     */
    @Override
    public void destroy() {
        String id = mId;

        mContext = null;
        mId = null;

        // Removing all messages first means no queued runnable runs after destroy. From then on,
        // submit returns null and cancel does nothing.
        InternalHandler handler = mHandler;

        if ( handler != null ) {
            handler.removeCallbacksAndMessages(null);
            handler.mService = null;

            mHandler = null;
        }

        // The wake locks requested in submit for the messages removed are released.
        WakeLockDataService wakeLockDataService = mWakeLockDataService;

        if ( wakeLockDataService != null && id != null ) {
            while ( mQueued.poll() != null ) {
                wakeLockDataService.removeWakeLock(id);
            }
        }

        mWakeLockDataService = null;
    }

    /* (non-Javadoc)
     * @see com.draradex.locationengine.lib.concurrent.RunnerService#submit(java.lang.Runnable)
     */
    @Override
    public Object submit(Runnable runnable) {
        WakeLockDataService wakeLockDataService = mWakeLockDataService;
        String id = mId;
        InternalHandler handler = mHandler;

        Object token = null;

        if ( wakeLockDataService != null && id != null && handler != null ) {
            // Requested before sending so the device stays awake until handleMessage releases it.
            wakeLockDataService.requestWakeLock(id);

            Message msg = Message.obtain();
            // The runnable's hashCode serves as the message code and the token, so resubmitting
            // the same runnable yields the same token.
            msg.what = runnable.hashCode();
            msg.obj = runnable;
            mQueued.add(msg.what);
            handler.sendMessage(msg);

            token = msg.what;
        }

        return token;
    }
}
