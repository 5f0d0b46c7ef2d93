/*
 * Binder for in-process callers that returns the service instance it was constructed with, so the
 * caller can call that service directly.
 */
package com.draradex.locationengine.apklib;

import android.os.Binder;

public class LocalLocationEngineServiceBinder extends Binder {

    public LocalLocationEngineServiceBinder(final LocationEngineService service) {
        mService = service;
    }

    public LocationEngineService getService() {
        return mService;
    }

    final LocationEngineService mService;
}
