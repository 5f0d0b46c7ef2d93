/*
 * Scheduled pool that overrides the wrapper factory method to build
 * NetworkLocationDurableThreadPoolRunnable, which implements NetworkLocationRunnable as
 * NetworkLocationRunnerService requires.
 */
package com.draradex.locationengine.lib.concurrent;

public class NetworkLocationDurableThreadPool
		extends ScheduledDurableThreadPool
{
	public NetworkLocationDurableThreadPool(final String id, final NetworkLocationRunnerService runnerService)
	{
		super(id, runnerService);
	}

	@Override
	protected DurableThreadPoolRunnable newDurableThreadPoolRunnable()
	{
		return new NetworkLocationDurableThreadPoolRunnable(this);
	}
}
