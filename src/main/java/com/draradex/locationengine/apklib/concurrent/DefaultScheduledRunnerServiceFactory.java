/*
 * Builds a DefaultScheduledRunnerService per call from a Context fixed at construction, giving
 * each an intent action made of a fixed prefix, the id and "ScheduledRunnerService". Because the
 * service registers its receiver and PendingIntent for that action, different ids keep the alarms
 * of different services apart. With a null Context it returns null.
 */
package com.draradex.locationengine.apklib.concurrent;

import android.content.Context;

import com.draradex.locationengine.lib.LocationEngineContext;
import com.draradex.locationengine.lib.concurrent.RunnerServiceFactory;
import com.draradex.locationengine.lib.concurrent.ScheduledRunnerService;

/**
 * an implementation of {@link RunnerServiceFactory} class
 */
public class DefaultScheduledRunnerServiceFactory implements RunnerServiceFactory<ScheduledRunnerService> {
    final Context mContext;

    /**
     * ctor
     * @param context
     */
    public DefaultScheduledRunnerServiceFactory(Context context) {
        mContext = context;
    }

    /* (non-Javadoc)
     * @see com.draradex.locationengine.lib.concurrent.RunnerServiceFactory#createRunnerService(com.draradex.locationengine.lib.LocationEngineContext, java.lang.String)
     */
    @Override
    public ScheduledRunnerService createRunnerService(LocationEngineContext locationEngineContext, String id) {
        ScheduledRunnerService runnerService = null;

        Context context = mContext;

        if ( context != null ) {
            // For id "fix" the action ends in "...intent.action.fixScheduledRunnerService". Two
            // calls with the same id give two services sharing one action, so each receiver also
            // gets the other's broadcasts.
            runnerService = new DefaultScheduledRunnerService(locationEngineContext, context, "com.draradex.locationengine.apklib.concurrent.DefaultScheduledRunnerServiceFactory.intent.action." + id + "ScheduledRunnerService");
        }

        return runnerService;
    }
}
