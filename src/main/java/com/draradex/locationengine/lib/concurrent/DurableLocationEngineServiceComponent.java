/*
 * Runs a service component's lifecycle on a DurableHandler thread pool: start, stop and destroy
 * record the request in mLastRequest under the handler's lock and send a reserved message, and
 * InternalHandler then calls the subclass hooks and broadcasts the running state to registered
 * listeners. setLocationEngineContext must come first, since it creates the handler; before that
 * every lifecycle call and sendMessage does nothing. Unless stay-alive is set, a handled stop
 * suspends the pool, and start or destroy resume it.
 */
package com.draradex.locationengine.lib.concurrent;

import com.draradex.locationengine.lib.LocationEngineContext;
import com.draradex.locationengine.lib.LocationEngineContextAware;
import com.draradex.locationengine.lib.LocationEngineServiceComponent;
import com.draradex.logging.LogUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

// Start, stop, destroy and custom messages are all delivered to onStart, onStop, onDestroy and
// onMessage on the component's internal handler thread.
public abstract class DurableLocationEngineServiceComponent<T extends LocationEngineContext> extends LocationEngineServiceComponent implements LocationEngineContextAware<T> {

    /**
     * The reserved codes are 2147483644, 2147483646 and 2147483645; a custom code passed to
     * sendMessage that equals one of them is handled as that lifecycle step instead of reaching
     * onMessage.
     */
    static final int MESSAGES_ON_DESTROY = Integer.MAX_VALUE - 3;
    static final int MESSAGES_ON_START = Integer.MAX_VALUE - 1;
    static final int MESSAGES_ON_STOP = Integer.MAX_VALUE - 2;

    static class InternalHandler extends DurableHandler {

        DurableLocationEngineServiceComponent mServiceComponent;

        InternalHandler(DurableLocationEngineServiceComponent serviceComponent, LocationEngineContext context) {
            // The pool id is the component's class name plus ":handler", so a class a.b.Tracker
            // yields "a.b.Tracker:handler".
            super(context, serviceComponent.getClass().getName() + ":handler");
            mServiceComponent = serviceComponent;
        }

        @Override
        protected void handleMessage(int what, Object obj) {
            DurableLocationEngineServiceComponent serviceComponent = mServiceComponent;
            if (serviceComponent != null) {
                switch (what) {
                    // Teardown order: onStop with a null scope, a false broadcast while the
                    // listeners still exist, then the handler and its pool are destroyed and the
                    // listener queue dropped, so later sendMessage and listener calls do nothing,
                    // and onDestroy runs last. The local serviceComponent stays usable although
                    // the handler's own reference is cleared during its destroy.
                    case MESSAGES_ON_DESTROY:
                        serviceComponent.onStop(null);
                        serviceComponent.broadcastLocationEngineServiceComponentStatus(false);
                        serviceComponent.mTag = null;
                        if (serviceComponent.mHandler != null) {
                            serviceComponent.mHandler.destroy();
                            serviceComponent.mHandler = null;
                        }
                        if (serviceComponent.mLocationEngineServiceComponentStatusListeners != null) {
                            serviceComponent.mLocationEngineServiceComponentStatusListeners.clear();
                            serviceComponent.mLocationEngineServiceComponentStatusListeners = null;
                        }
                        serviceComponent.onDestroy();
                        break;
                    case MESSAGES_ON_START:
                        // start passes its scope map or null here; a custom message sent with this
                        // code would have to carry the same type.
                        serviceComponent.onStart((Map<String, Object>) obj);
                        serviceComponent.broadcastLocationEngineServiceComponentStatus(true);
                        break;
                    case MESSAGES_ON_STOP:
                        // A null handler means destroy has already been handled, so this stop is
                        // skipped.
                        InternalHandler handler = serviceComponent.mHandler;
                        if (handler != null) {
                            serviceComponent.onStop((Map<String, Object>) obj);
                            serviceComponent.broadcastLocationEngineServiceComponentStatus(false);
                            // Unless stay-alive is set, the pool is suspended after the stop is
                            // handled. Suspending cancels whatever is still pending, and messages
                            // sent afterwards are dropped until start resumes the pool. A start or
                            // destroy requested after this stop keeps the pool running, so it is
                            // not cancelled.
                            if (!serviceComponent.mStayAlive) {
                                // Holding the handler's lock makes the mLastRequest check and the
                                // suspend one step against start and destroy, which set
                                // mLastRequest and resume under the same lock. For example, stop()
                                // then start() before the stop is handled leaves
                                // MESSAGES_ON_START, so the pool stays running and the queued
                                // start still runs.
                                synchronized (handler) {
                                    if (serviceComponent.mLastRequest == MESSAGES_ON_STOP) {
                                        handler.suspend();
                                    }
                                }
                            }
                        }
                        break;
                    default:
                        serviceComponent.onMessage(what, obj);
                        break;
                }
            }
        }

        @Override
        protected final void onDestroy() {
            mServiceComponent = null;
        }
    }

    public interface OnLocationEngineServiceComponentStatusListener {

        public void onLocationEngineServiceComponentStatus(boolean running);
    }

    InternalHandler mHandler;
    Queue<OnLocationEngineServiceComponentStatusListener> mLocationEngineServiceComponentStatusListeners;
    /**
     * When true, this class never resumes or suspends the pool.
     */
    boolean mStayAlive;
    String mTag;
    /**
     * The last of start, stop and destroy requested, set under the handler's lock as its message
     * is sent.
     */
    int mLastRequest;

    public DurableLocationEngineServiceComponent(String tag) {
        this(tag, false);
    }

    public DurableLocationEngineServiceComponent(String tag, boolean stayAlive) {
        mLocationEngineServiceComponentStatusListeners = new ConcurrentLinkedQueue<OnLocationEngineServiceComponentStatusListener>();
        mTag = tag;
        mStayAlive = stayAlive;
    }

    public void addLocationEngineServiceComponentStatusListener(OnLocationEngineServiceComponentStatusListener listener) {
        Queue<OnLocationEngineServiceComponentStatusListener> listeners = mLocationEngineServiceComponentStatusListeners;
        if (listeners != null) {
            synchronized (listeners) {
                registerListener(listeners, listener);
            }
        }
    }

    /**
     * Runs on the handler thread. Each listener's exception is logged and the loop goes on, so one
     * failing listener doesn't stop the rest; the queue's lock is held throughout, so add and
     * remove on other threads wait for the broadcast.
     */
    void broadcastLocationEngineServiceComponentStatus(boolean running) {
        Queue<OnLocationEngineServiceComponentStatusListener> listeners = mLocationEngineServiceComponentStatusListeners;
        if (listeners != null) {
            synchronized (listeners) {
                for (Iterator<OnLocationEngineServiceComponentStatusListener> iterator = listeners.iterator(); iterator.hasNext();) {
                    try {
                        iterator.next().onLocationEngineServiceComponentStatus(running);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        LogUtils.severe(mTag, exception);
                    }
                }
            }
        }
    }

    /**
     * Replaces the base destroy, which would call stop and onDestroy directly; here the whole
     * teardown runs in the MESSAGES_ON_DESTROY case on the pool thread.
     */
    @Override
    public final void destroy() {
        InternalHandler handler = mHandler;
        if (handler != null) {
            // As with start, a pool suspended by stop is resumed first, or the destroy would be
            // dropped.
            synchronized (handler) {
                mLastRequest = MESSAGES_ON_DESTROY;
                if (!mStayAlive) {
                    handler.resume();
                }
                handler.sendMessage(MESSAGES_ON_DESTROY, null);
            }
        }
    }

    public void removeLocationEngineServiceComponentStatusListener(OnLocationEngineServiceComponentStatusListener listener) {
        Queue<OnLocationEngineServiceComponentStatusListener> listeners = mLocationEngineServiceComponentStatusListeners;
        if (listeners != null) {
            synchronized (listeners) {
                unregisterListener(listeners, listener);
            }
        }
    }

    protected final void sendMessage(int what) {
        sendMessage(what, null);
    }

    /**
     * Delivered to onMessage on the handler thread; dropped while the pool is suspended after a
     * stop, and after destroy.
     */
    protected final void sendMessage(int what, Object obj) {
        InternalHandler handler = mHandler;
        if (handler != null) {
            handler.sendMessage(what, obj);
        }
    }

    @Override
    public final void setLocationEngineContext(T context) {
        // Created before the subclass hook runs, so the hook can already send messages.
        mHandler = new InternalHandler(this, context);
        onLocationEngineContext(context);
    }

    @Override
    public final void start() {
        start(null);
    }

    @Override
    public final void start(Map<String, Object> scope) {
        InternalHandler handler = mHandler;
        if (handler != null) {
            synchronized (handler) {
                mLastRequest = MESSAGES_ON_START;
                if (!mStayAlive) {
                    // A suspended pool's obtain returns null, so without this resume the start
                    // message would be dropped.
                    handler.resume();
                }
                handler.sendMessage(MESSAGES_ON_START, scope);
            }
        }
    }

    @Override
    public final void stop() {
        stop(null);
    }

    @Override
    public final void stop(Map<String, Object> scope) {
        InternalHandler handler = mHandler;
        if (handler != null) {
            synchronized (handler) {
                // No resume here: if an earlier stop already suspended the pool, this stop message
                // is dropped and onStop does not run again.
                mLastRequest = MESSAGES_ON_STOP;
                handler.sendMessage(MESSAGES_ON_STOP, scope);
            }
        }
    }

    protected void onLocationEngineContext(T context) {
    }

    // Called on the handler thread for every message other than start, stop and destroy.
    protected void onMessage(int what, Object obj) {
    }
}
