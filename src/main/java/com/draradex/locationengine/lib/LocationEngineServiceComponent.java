/*
 * Base lifecycle for service components: the no-argument start and stop pass a null scope to the
 * scoped forms, which call the subclass hooks, and destroy runs stop before onDestroy.
 */
package com.draradex.locationengine.lib;

import com.draradex.locationengine.lib.util.ServiceUtils;

import java.util.Collection;
import java.util.Map;

public abstract class LocationEngineServiceComponent implements Destroyable {

    @Override
    public void destroy() {
        // Stop comes first so a subclass's onStop runs before its teardown in onDestroy.
        stop();
        onDestroy();
    }

    protected abstract void onDestroy();

    public void start() {
        start(null);
    }

    protected <T> boolean registerListener(Collection<T> listeners, T listener) {
        return ServiceUtils.registerListener(listeners, listener);
    }

    public void start(Map<String, Object> scope) {
        onStart(scope);
    }

    protected abstract void onStart(Map<String, Object> scope);

    public void stop() {
        stop(null);
    }

    protected <T> boolean unregisterListener(Collection<T> listeners, T listener) {
        return ServiceUtils.unregisterListener(listeners, listener);
    }

    public void stop(Map<String, Object> scope) {
        onStop(scope);
    }

    protected abstract void onStop(Map<String, Object> scope);
}
