/*
 * Declares a single no-argument teardown call that implementing types provide.
 */
package com.draradex.locationengine.lib;

public interface Destroyable {
	public void destroy();
}
