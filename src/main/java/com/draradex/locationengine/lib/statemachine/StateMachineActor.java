package com.draradex.locationengine.lib.statemachine;

import com.draradex.locationengine.lib.Destroyable;
import com.draradex.locationengine.lib.LocationEngineModuleContext;
import com.draradex.locationengine.lib.concurrent.DurableThreadPool;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A state machine actor that executes asynchronously (in its own queue thread) and
 * can receive messages from other actors.
 * 
 *
 */
public abstract class StateMachineActor<T extends LocationEngineModuleContext> implements Destroyable {
	
    /**
     * A message holder to send as an asynchronous message to another actor
     */
    static class InternalMessageHolder implements Destroyable, Runnable {
        
    	/**
    	 * the actor to receive this message
    	 */
    	StateMachineActor mActor;
    	
    	/**
    	 * the sender of this message
    	 */
    	StateMachineActor mSender;
    	
    	/**
    	 * the message to send
    	 */
    	String mMessage;
    	
    	/**
    	 * an object to send with this message
    	 */
    	Object mObj;
    	
        /**
         * @see InternalMessageHolder
         * 
         * @param actor 		the actor to send this message to
         */
        InternalMessageHolder(StateMachineActor actor) {
            // A holder is bound to one actor for life and only ever goes back into that actor's
            // pool.
            mActor = actor;
        }

        @Override
		public void destroy() {
            mActor = null;
            
            mObj = null;
            mSender = null;
            mMessage = null;
        }

        /**
         * Recycle this object for reuse later
         */
        void recycle() {
            StateMachineActor actor = mActor;
            // Once the actor is destroyed its pool is null, so the holder is dropped instead of
            // pooled.
            Queue<InternalMessageHolder> messagePool = actor != null ? actor.mMessagePool : null;

            if (messagePool != null) {
                // The payload is cleared before pooling so that an idle holder does not keep the
                // last sender or object reachable.
                mSender = null;
                mMessage = null;
                mObj = null;
                
                messagePool.add(this);
            }
        }

        @Override
		public void run() {
            StateMachineActor actor = mActor;
            StateMachineActor sender = mSender;
            String message = mMessage;

            // A holder with a null sender or message is neither delivered nor recycled.
            if (actor != null && sender != null && message != null) {
                actor.receiveMessage(sender, message, mObj);
                // Recycling happens only after the handler returns, so the handler can use sender
                // and obj for its whole call.
                recycle();
            }
        }
    }
    
    /**
     * the tag for logging 
     */
    static final String TAG = StateMachineActor.class.getSimpleName();
    
    /**
     * the location engine module context
     */
    T mLocationEngineModuleContext;
	
    /**
     * a pool of reusable message holders
     */
    Queue<InternalMessageHolder> mMessagePool;
    
    /**
     * A queue thread pool to push messages onto
     */
    DurableThreadPool mMessageQueueThreadPool;
    
    /**
     * the actor to reply to when it is done running and sends a message to this actor 
     */
    StateMachineActor mReplyToSender;
    
    /**
     * the message to send to the reply to actor
     */
    String mReplyToMessage;

    /**
     * @see StateMachineActor
     * @param locationEngineModuleContext 	the location engine module context
     * 
     * @throws NullPointerException			if {@code locationEngineModuleContext} is {@code null}
     */
    public StateMachineActor(T locationEngineModuleContext) {
    	mLocationEngineModuleContext = locationEngineModuleContext;

    	mMessagePool = new ConcurrentLinkedQueue<InternalMessageHolder>();
        // The queue pool is named after the runtime subclass, so each concrete actor type gets its
        // own labelled pool.
        mMessageQueueThreadPool = locationEngineModuleContext.getThreadPoolFactory().createDurableThreadPool(getClass().getName() + ":messageQueueThreadPool");
    }

    public final void destroy() {
    	// Order matters here. The context, queue pool and message pool are all cleared before
    	// onDestroy runs, so subclass cleanup sees a torn-down actor. A postMessage after this
    	// point returns without queuing.
    	mLocationEngineModuleContext = null;
    	
        if (mMessageQueueThreadPool != null) {
            mMessageQueueThreadPool.destroy();
            mMessageQueueThreadPool = null;
        }

        if (mMessagePool != null) {
            synchronized (mMessagePool) {
                for (Iterator<InternalMessageHolder> iterator = mMessagePool.iterator(); iterator.hasNext();) {
                    iterator.next().destroy();
                    iterator.remove();
                }
            }

            mMessagePool = null;
        }

        mReplyToSender = null;
        mReplyToMessage = null;

        onDestroy();
    }
    
    /**
     * Get the location engine module context object
     */
    public T getLocationEngineModuleContext() {
    	return mLocationEngineModuleContext;
    }
    
    /**
     * Get the message to send back to the sender when this actor is done
     */
    public String getReplyToMessage() {
        return mReplyToMessage;
    }

    /**
     * Get the actor to send back to when this actor is done
     */
    public StateMachineActor getReplyToSender() {
        return mReplyToSender;
    }
    
    /**
     * Post a message to this actor
     * 
     * @param sender 	the actor that is sending this message
     * @param message 	the message to send
     */
    public void postMessage(StateMachineActor sender, String message) {
        postMessage(sender, message, null);
    }

    /**
     * Post a message to this actor along with an object
     * 
     * @param sender 	the actor that is sending this message
     * @param message 	the message to send
     * @param obj 			the object to send with this message
     */
    public synchronized void postMessage(StateMachineActor sender, String message, Object obj) {
        // The fields are read once into locals so that a concurrent destroy cannot null them
        // between the check and their use.
        Queue<InternalMessageHolder> messagePool = mMessagePool;
        DurableThreadPool messageQueueThreadPool = mMessageQueueThreadPool;
        
        if (messagePool != null && messageQueueThreadPool != null) {
        	InternalMessageHolder internalMessageHolder;
            
        	// Holders are taken from the pool only here and by destroy, which empties it under the
        	// pool's lock. Peek and remove run under that lock too, so a holder seen by peek is
        	// still there for remove even while recycle adds to the pool from other threads.
        	synchronized (messagePool) {
        		if (messagePool.peek() != null) {
        			internalMessageHolder = messagePool.remove();
                }
                else {
                    internalMessageHolder = new InternalMessageHolder(this);
                }
        	}

			internalMessageHolder.mSender = sender;
			internalMessageHolder.mMessage = message;
			internalMessageHolder.mObj = obj;
        	
        	// Delivery is asynchronous: the handler runs later on this actor's queue thread, not
        	// on the caller's thread.
        	messageQueueThreadPool.submit(internalMessageHolder);
        }
    }

    /**
     * Receive a message
     * 
     * @param sender 	the actor that is sending this message
     * @param message 	the message
     * @param obj 			the object sent with this message
     */
    protected void receiveMessage(StateMachineActor sender, String message, Object obj) {
    	StateMachineActor replyToSender = mReplyToSender;
    	
        // While a reply-to target is set, the actor is serving a request. Every incoming message
        // then goes to onReplyToMessage instead of onMessage.
        if (replyToSender != null) {
            onReplyToMessage(replyToSender, sender, message, obj);
        }
        else {
            onMessage(sender, message, obj);
        }
    }
    
    /**
     * Override to clean up this object while it is being destroyed
     */
    protected abstract void onDestroy();

    /**
     * Reply to the sender with no object
     */
    protected void reply() {
        reply(mReplyToSender, mReplyToMessage, null);
    }

    /**
     * Reply to the sender with an object
     * 
     * @param obj 		the object to send along with this reply
     */
    protected void reply(Object obj) {
    	reply(mReplyToSender, mReplyToMessage, obj);
    }
    
    /**
     * Reply to an actor
     * 
     * @param replyToSender 			the actor to send this reply to
     * @param replyToMessage 			the message string
     * @param obj 						the object to send along with this message 
     */
    protected void reply(StateMachineActor replyToSender, String replyToMessage, Object obj) {
        // A null target, as left by setReplyTo(null, null), turns the reply into a no-op.
        if (replyToSender != null) {
            replyToSender.postMessage(this, replyToMessage, obj);
        }
    }
    
    /**
     * Called when this actor receives a message
     * 
     * @param sender 		the actor that is sending this message
     * @param message 		the string that describes the message
     * @param obj 			the object that was sent along with this message
     */
    protected abstract void onMessage(StateMachineActor sender, String message, Object obj);

    /**
     * Called when this actor receives a message and it has a reply to object
     * 
     * @param replyToSender 	the actor to send this reply to
     * @param sender 			the actor that is sending this message
     * @param message 			the string describing the message
     * @param obj 				the object that was sent along with this message
     */
    protected abstract void onReplyToMessage(StateMachineActor replyToSender, StateMachineActor sender, String message, Object obj);
    
    /**
     * Set the actor and message to send a reply back to
     * 
     * @param replyToSender 	the actor to send this reply to
     * @param replyToMessage 	the string to send along with this message
     */
    protected void setReplyTo(StateMachineActor replyToSender, String replyToMessage) {
        // Setting (null, null) returns receiveMessage to routing messages to onMessage.
        mReplyToSender = replyToSender;
        mReplyToMessage = replyToMessage;
    }
    
}
