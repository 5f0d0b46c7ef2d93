package com.draradex.locationengine.lib.statemachine;

import com.draradex.locationengine.lib.LocationEngine;
import com.draradex.locationengine.lib.LocationEngineModuleContext;
import com.draradex.locationengine.lib.model.ModelLocationData;

/**
 * A state machine that runs its states in its queue thread
 *
 */
public abstract class StateMachine<T extends LocationEngineModuleContext> extends StateMachineActor<T> {
	
    /**
     * the current state
     */
    String mState;

    /**
     * @see StateMachine
     * 
     * @param locationEngineModuleContext 	the location engine module context
     * @param initialState					the initial state
     * 
     * @throws NullPointerException			if {@code locationEngineModuleContext} is {@code null}
     */
    public StateMachine(T locationEngineModuleContext, String initialState) {
    	// A null context throws here because the super constructor reads its thread pool factory.
    	super(locationEngineModuleContext);
    	
        mState = initialState;
    }
    
    /**
     * Broadcast a location data update
     * 
     * @param locationData						the location data to broadcast
     */
    protected void broadcastLocationDataUpdate(ModelLocationData locationData) {
    	T locationEngineModuleContext = getLocationEngineModuleContext();
    	LocationEngine locationEngine = null;
    	
    	// After destroy the context is null, so broadcasting does nothing instead of failing.
    	if (locationEngineModuleContext != null) {
    		locationEngine = locationEngineModuleContext.getLocationEngine();
    	}
    	
    	if (locationEngineModuleContext != null && locationEngine != null) {
    		locationEngine.broadcastLocationDataUpdate(locationData);
    	}
    }
    
    /**
     * Start this state machine
     */
    public abstract void start();
    
    /**
     * Get the current state
     */
    public String getState() {
        return mState;
    }

    /**
     * Clean up all resources under this object's control
     */
    protected final void onDestroy() {
        // The state is cleared before the subclass hook runs. With a null state, transition()
        // ignores every later request, so a destroyed machine cannot be moved again.
        mState = null;

        onDestroyStateMachine();
    }

    /**
     * Transition to another state
     * 
     * @param state     the state to transition to
     */
    protected void transition(String state) {
        // Transitioning to the current state changes nothing. Passing null sets a null state,
        // after which later transitions are ignored, as after destroy.
        String currentState = mState;

        // if the state was changed and is valid
        if (currentState != null && !currentState.equals(state)) {
            mState = state;
        }
    }

    /**
     * Override to clean up all resources under this object's control
     */
    protected void onDestroyStateMachine() {
    }

    /**
     * These defaults drop every message; subclasses override the ones they handle.
     */
    @Override
	protected void onMessage(StateMachineActor sender, String message, Object obj) {
	}

	@Override
	protected void onReplyToMessage(StateMachineActor replyToSender, StateMachineActor sender, String message, Object obj) {
	}

}
