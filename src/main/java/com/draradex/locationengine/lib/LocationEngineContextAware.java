package com.draradex.locationengine.lib;

/**
 * Simple interface for context-aware components.
 */
public interface LocationEngineContextAware<T extends LocationEngineContext> {
	/**
	 * Set LocationEngine Context for component.
	 */
	void setLocationEngineContext(T locationEngineContext);
}
