/*
 * Runs tasks. submit returns a handle that cancel later accepts.
 */
package com.draradex.locationengine.lib.concurrent;

import com.draradex.locationengine.lib.Destroyable;

public interface RunnerService
		extends Destroyable
{
	void cancel(Object handle);

	Object submit(Runnable runnable);
}
