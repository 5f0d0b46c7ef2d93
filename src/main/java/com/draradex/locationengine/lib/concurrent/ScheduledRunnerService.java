/*
 * Runner service that can also run a task after a delay and return a handle for cancelling it.
 */
package com.draradex.locationengine.lib.concurrent;

public interface ScheduledRunnerService
		extends RunnerService
{
	Object schedule(Runnable runnable, long delay);
}
