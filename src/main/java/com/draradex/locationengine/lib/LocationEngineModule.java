package com.draradex.locationengine.lib;

import com.draradex.locationengine.lib.statemachine.StateMachine;

/**
 * Owns at most one state machine, created by startStateMachine and released by destroyStateMachine
 * or destroy.
 */
public abstract class LocationEngineModule<T extends LocationEngineModuleContext, V extends StateMachine<T>> implements Destroyable {
	public LocationEngineModule(T locationEngineModuleContext) {
		mLocationEngineModuleContext = locationEngineModuleContext;
	}

	/**
	 * Implements explicit destroy protocol for the module.
	 */
	@Override
	public final void destroy() {
		// Cleared first so that any later startStateMachine finds no context and does nothing. A
		// destroyed module therefore cannot be restarted.
		mLocationEngineModuleContext = null;

		destroyStateMachine();

		onDestroy();
	}

	/**
	 * Destroy state machine.
	 */
	public synchronized void destroyStateMachine() {
		V stateMachine = mStateMachine;

		if (stateMachine != null) {
			stateMachine.destroy();

			mStateMachine = null;
		}
	}

	/**
	 * Get module context.
	 */
	public T getLocationEngineModuleContext() {
		return mLocationEngineModuleContext;
	}

	/**
	 * Module is started.
	 */
	public boolean isStarted() {
		return mStateMachine != null;
	}

	/**
	 * Start state machine.
	 */
	public synchronized void startStateMachine() {
		// Without a context, as after destroy, nothing is created and isStarted stays false. A
		// module already started keeps its running machine.
		T locationEngineModuleContext = mLocationEngineModuleContext;

		if (locationEngineModuleContext != null && mStateMachine == null) {
			V stateMachine =
				createStateMachine(locationEngineModuleContext);

			// A subclass may return null to decline starting. The module then remains not started.
			if (stateMachine != null) {
				// Started before it is stored. If start() throws, mStateMachine is not set and
				// isStarted stays false.
				stateMachine.start();

				mStateMachine = stateMachine;
			}
		}
	}

	/**
	 * Create state machine.
	 * 
	 * @return state machine
	 */
	protected abstract V createStateMachine(T locationEngineModuleContext);

	/**
	 * Method is called on destroy.
	 */
	protected void onDestroy() {
	}

	/**
	 * Null after destroy.
	 */
	T mLocationEngineModuleContext;
	V mStateMachine;
}
