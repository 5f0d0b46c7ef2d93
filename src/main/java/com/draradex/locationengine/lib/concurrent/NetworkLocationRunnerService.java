/*
 * Scheduled runner service that accepts only NetworkLocationRunnable tasks. schedule casts the
 * task and delegates to scheduleNetworkLocationRunnable, and submit schedules with zero delay.
 */
package com.draradex.locationengine.lib.concurrent;

public abstract class NetworkLocationRunnerService
		implements ScheduledRunnerService
{
	@Override
	public final Object schedule(final Runnable runnable, final long delay)
	{
		// Any other Runnable fails here with ClassCastException.
		return scheduleNetworkLocationRunnable((NetworkLocationRunnable) runnable, delay);
	}

	public abstract Object scheduleNetworkLocationRunnable(NetworkLocationRunnable runnable, long delay);

	@Override
	public Object submit(final Runnable runnable)
	{
		return schedule(runnable, 0);
	}
}
