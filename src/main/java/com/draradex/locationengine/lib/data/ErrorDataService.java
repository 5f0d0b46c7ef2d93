package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.LocationEngineContext;
import com.draradex.locationengine.lib.LocationEngineContextAware;
import com.draradex.locationengine.lib.LocationEngineServiceComponent;
import com.draradex.locationengine.lib.model.ModelErrorData;
import com.draradex.logging.LogUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A base class for error data services.
 *
 * @param <T> the type of {@link LocationEngineContext}
 */
public class ErrorDataService<T extends LocationEngineContext> extends LocationEngineServiceComponent implements LocationEngineContextAware<T> {

    final static String TAG = "ErrorDataService";

    /**
     * onDestroy sets this to null, so every method copies it to a local and does nothing once it
     * is null.
     */
    Queue<OnErrorDataListener> mErrorDataListeners = new ConcurrentLinkedQueue<>();

    /**
     * A listener for error data updates.
     */
    public interface OnErrorDataListener {

        /**
         * Handle a error data update.
         *
         * @param errorData the error data
         */
        void onErrorData(ModelErrorData errorData);
    }

    /**
     * Broadcast error data onto all listeners.
     *
     * @param errorData the error data
     */
    public void broadcastErrorData(ModelErrorData errorData) {

        Queue<OnErrorDataListener> errorDataListeners = mErrorDataListeners;

        if (errorDataListeners != null) {
            // The monitor is held for the whole broadcast, so register and remove calls wait until
            // every listener has been called.
            synchronized (errorDataListeners) {
                Iterator<OnErrorDataListener> it = errorDataListeners.iterator();
                while (it.hasNext()) {
                    // A listener that throws is logged and skipped, and the rest still receive the
                    // error.
                    try {
                        OnErrorDataListener callback = it.next();

                        callback.onErrorData(errorData);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        LogUtils.severe(TAG, ex);
                    }
                }
            }
        }
    }

    @Override
    protected final void onDestroy() {

        Queue<OnErrorDataListener> errorDataListeners = mErrorDataListeners;
        if (errorDataListeners != null) {
            errorDataListeners.clear();
            // From here on, request and remove calls are ignored and broadcasts reach no one.
            mErrorDataListeners = null;
        }

        // Subclass cleanup runs after the listeners are dropped.
        onDestroyErrorDataService();
    }

    /**
     * Perform service destruction.
     */
    protected void onDestroyErrorDataService() {
    }

    /**
     * Remove error data updates
     *
     * @param errorDataCallback the {@link OnErrorDataListener#onErrorData(ModelErrorData)} to remove
     */
    public void removeErrorDataUpdates(OnErrorDataListener errorDataCallback) {

        Queue<OnErrorDataListener> errorDataListeners = mErrorDataListeners;

        if (errorDataListeners != null) {
            synchronized (errorDataListeners) {

                // unregister the callback; if successful, we need to maybe stop updates
                if (unregisterListener(errorDataListeners, errorDataCallback)) {

                    // we need to stop error updates if there aren't any more listeners
                    if (errorDataListeners.peek() == null) {
                        // Stops when the last listener leaves; this runs while holding the queue
                        // monitor.
                        stop();
                    }
                }
            }
        }
    }

    /**
     * Request error data updates by supplying a callback to receive <code>onErrorData</code> messages.
     *
     * @param errorDataCallback the callback to receive {@link OnErrorDataListener#onErrorData(ModelErrorData)} messages
     */
    public void requestErrorDataUpdates(OnErrorDataListener errorDataCallback) {

        Queue<OnErrorDataListener> errorDataListeners = mErrorDataListeners;

        if (errorDataListeners != null) {
            synchronized (errorDataListeners) {

                // register the callback; if successful, we may need to start updates
                if (registerListener(errorDataListeners, errorDataCallback)) {

                    // we need to start error data updates on the first unique client
                    if (errorDataListeners.peek() == errorDataCallback) {
                        // Only the listener that finds the queue empty starts the service; later
                        // ones just join.
                        start();
                    }
                }
            }
        }
    }

    /**
     * Set the location engine context.
     *
     * @param locationEngineContext the {@link LocationEngineContext}
     */
    @Override
    public final void setLocationEngineContext(T locationEngineContext) {

        // Final, so subclasses initialize through onLocationEngineContext.
        onLocationEngineContext(locationEngineContext);
    }

    /**
     * Perform handling of the {@link LocationEngineContext}.
     *
     * <p>Derived classes can override this method to perform initialization.</p>
     */
    protected void onLocationEngineContext(T locationEngineContext) {
    }

    /**
     * Final and empty, so start and stop here only follow the listener count and subclasses cannot
     * hook into them.
     */
    @Override
    protected final void onStart(Map<String, Object> startConfig) {
    }

    @Override
    protected final void onStop(Map<String, Object> stopConfig) {
    }
}
