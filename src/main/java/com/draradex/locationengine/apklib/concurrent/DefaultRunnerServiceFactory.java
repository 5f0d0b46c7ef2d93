/*
 * Builds a DefaultRunnerService per call from a Context fixed at construction, passing the id
 * through unchanged as that service's wake lock id. With a null Context, createRunnerService
 * returns null.
 */
package com.draradex.locationengine.apklib.concurrent;

import android.content.Context;

import com.draradex.locationengine.lib.LocationEngineContext;
import com.draradex.locationengine.lib.concurrent.RunnerService;
import com.draradex.locationengine.lib.concurrent.RunnerServiceFactory;

/**
 * an implementation of {@link RunnerServiceFactory}
 */
public class DefaultRunnerServiceFactory implements RunnerServiceFactory<RunnerService> {
    final Context mContext;

    /**
     * ctor
     * @param context
     */
    public DefaultRunnerServiceFactory(Context context) {
        mContext = context;
    }

    /* (non-Javadoc)
     * @see com.draradex.locationengine.lib.concurrent.RunnerServiceFactory#createRunnerService(com.draradex.locationengine.lib.LocationEngineContext, java.lang.String)
     */
    @Override
    public RunnerService createRunnerService(LocationEngineContext locationEngineContext, String id) {
        RunnerService runnerService = null;

        Context context = mContext;

        if ( context != null ) {
            // This constructor binds the service's handler to Looper.myLooper() of the thread
            // calling here, so submitted runnables run on that thread's message queue.
            runnerService = new DefaultRunnerService(locationEngineContext, context, id);
        }

        return runnerService;
    }
}
