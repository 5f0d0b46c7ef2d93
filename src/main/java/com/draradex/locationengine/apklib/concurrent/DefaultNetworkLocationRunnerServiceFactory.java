/*
 * Builds one DefaultNetworkLocationRunnerService per call from a Context fixed at construction.
 * Each service gets the engine context, that Context and an intent action derived from the id.
 * When the Context is null, createRunnerService returns null instead of a service.
 */
package com.draradex.locationengine.apklib.concurrent;

import android.content.Context;

import com.draradex.locationengine.lib.LocationEngineContext;
import com.draradex.locationengine.lib.concurrent.NetworkLocationRunnerService;
import com.draradex.locationengine.lib.concurrent.RunnerServiceFactory;

/**
 * an implementation of {@link RunnerServiceFactory}
 */
public class DefaultNetworkLocationRunnerServiceFactory implements RunnerServiceFactory<NetworkLocationRunnerService> {
    /**
     * Set once in the constructor; a null value makes every createRunnerService call return null.
     */
    final Context mContext;

    /**
     * ctor
     * @param context
     */
    public DefaultNetworkLocationRunnerServiceFactory(Context context) {
        mContext = context;
    }

    /* (non-Javadoc)
     * @see com.draradex.locationengine.lib.concurrent.RunnerServiceFactory#createRunnerService(com.draradex.locationengine.lib.LocationEngineContext, java.lang.String)
     */
    @Override
    public NetworkLocationRunnerService createRunnerService(LocationEngineContext locationEngineContext, String id) {
        NetworkLocationRunnerService runnerService = null;

        Context context = mContext;

        if ( context != null ) {
            // The action is a fixed prefix, then the id, then "NetworkLocationRunnerService". For
            // id "gps" it ends in "...intent.action.gpsNetworkLocationRunnerService", and a null
            // id appears as "null" in the string.
            runnerService = new DefaultNetworkLocationRunnerService(locationEngineContext, context, "com.draradex.locationengine.apklib.concurrent.DefaultNetworkLocationRunnerServiceFactory.intent.action." + id + "NetworkLocationRunnerService");
        }

        return runnerService;
    }
}
