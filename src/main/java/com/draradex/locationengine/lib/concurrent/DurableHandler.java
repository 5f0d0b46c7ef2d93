package com.draradex.locationengine.lib.concurrent;

import com.draradex.locationengine.lib.Destroyable;
import com.draradex.locationengine.lib.LocationEngineContext;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class DurableHandler implements Destroyable {

    /**
     * Messages are pooled per handler. After run they are reset and returned to the handler's
     * queue for sendMessage to reuse, so nothing may keep a message once handleMessage returns.
     */
    static class InternalMessage implements Destroyable, Runnable {

        DurableHandler mHandler;
        Object mObj;

        /**
         * Message code to identify the message to be handled.
         */
        int mWhat;

        /**
         * Constructor that requires a handler.
         */
        InternalMessage(DurableHandler handler) {
            mHandler = handler;
            // -1 marks an idle message.
            mWhat = -1;
        }

        @Override
        public void destroy() {
            mHandler = null;
            mObj = null;
        }

        /**
         * Returns the message to the pool only while the handler still has a queue. After destroy
         * the message is simply dropped.
         */
        void recycle() {
            Queue<InternalMessage> messageQueue = null;
            DurableHandler handler = mHandler;
            if (handler != null) {
                messageQueue = handler.mMessageQueue;
            }
            if (messageQueue != null) {
                mWhat = -1;
                mObj = null;
                messageQueue.add(this);
            }
        }

        @Override
        public void run() {
            DurableHandler handler = mHandler;
            if (handler != null) {
                // The finally block recycles the message even when handleMessage throws, so a
                // failing message still goes back to the pool.
                try {
                    handler.handleMessage(mWhat, mObj);
                } finally {
                    recycle();
                }
            }
        }
    }

    DurableThreadPool mHandlerThreadPool;
    /**
     * Holds idle, reusable messages, not pending work. Pending work lives in the thread pool.
     */
    Queue<InternalMessage> mMessageQueue;

    /**
     * Constructor that requires a context and a thread pool id.
     */
    public DurableHandler(LocationEngineContext context, String id) {
        mMessageQueue = new ConcurrentLinkedQueue<InternalMessage>();
        mHandlerThreadPool = context.getThreadPoolFactory().createDurableThreadPool(id);
    }

    /**
     * Destroys the thread pool first, so no further messages run, then destroys the idle messages.
     * Later sendMessage calls do nothing because both fields are null.
     */
    @Override
    public final void destroy() {
        if (mHandlerThreadPool != null) {
            mHandlerThreadPool.destroy();
            mHandlerThreadPool = null;
        }
        if (mMessageQueue != null) {
            synchronized(mMessageQueue) {
                for (Iterator<InternalMessage> iterator = mMessageQueue.iterator(); iterator.hasNext(); ) {
                    InternalMessage message = iterator.next();
                    message.destroy();
                    iterator.remove();
                }
            }
            mMessageQueue = null;
        }
        onDestroy();
    }

    /**
     * Subclasses must implement this to receive messages.
     *
     * @param what to be delivered
     * @param obj   associated with the message.
     */
    protected abstract void handleMessage(int what, Object obj);

    protected abstract void onDestroy();

    public void resume() {
        DurableThreadPool handlerThreadPool = mHandlerThreadPool;
        if (handlerThreadPool != null) {
            handlerThreadPool.resume();
        }
    }

    /**
     * Enqueue a message to be processed on the background thread for this handler.
     *
     * @param what is the message code.
     * @param obj  is the associated object (can be null)
     */
    public synchronized void sendMessage(int what, Object obj) {
        Queue<InternalMessage> messageQueue = mMessageQueue;
        DurableThreadPool handlerThreadPool = mHandlerThreadPool;
        if (messageQueue != null && handlerThreadPool != null) {
            InternalMessage message = null;
            // Reuses an idle message when one exists, otherwise allocates one. Peek and remove run
            // under the queue's lock, which destroy holds while it empties the queue.
            synchronized (messageQueue) {
                if (messageQueue.peek() != null) {
                    message = messageQueue.remove();
                } else {
                    message = new InternalMessage(this);
                }
            }
            message.mWhat = what;
            message.mObj = obj;
            // While the pool is suspended, submit drops the message. It is neither run nor
            // returned to the pool.
            handlerThreadPool.submit(message);
        }
    }

    public void suspend() {
        DurableThreadPool handlerThreadPool = mHandlerThreadPool;
        if (handlerThreadPool != null) {
            handlerThreadPool.suspend();
        }
    }
}
