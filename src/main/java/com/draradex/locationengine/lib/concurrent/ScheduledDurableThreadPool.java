/*
 * Pool that runs commands after a delay through a ScheduledRunnerService.
 */
package com.draradex.locationengine.lib.concurrent;

public class ScheduledDurableThreadPool
		extends DurableThreadPool
{
	public ScheduledDurableThreadPool(final String id, final ScheduledRunnerService runnerService)
	{
		super(id, runnerService);
	}

	public synchronized void reschedule(final Runnable runnable, final long delay)
	{
		// Both methods synchronize on the pool, and the monitor is reentrant, so no other schedule
		// call can slip between this cancel and schedule.
		cancel();

		schedule(runnable, delay);
	}

	public synchronized void schedule(final Runnable runnable, final long delay)
	{
		final ScheduledRunnerService runnerService = (ScheduledRunnerService) getRunnerService();

		if (runnerService != null)
		{
			final DurableThreadPoolRunnable durableThreadPoolRunnable = obtain();

			if (durableThreadPoolRunnable != null)
			{
				// The command is set before the wrapper reaches the service. With a short delay
				// the wrapper may run before setHandle, so its handle can still be null while it
				// runs.
				durableThreadPoolRunnable.setCommand(runnable);

				durableThreadPoolRunnable.setHandle(runnerService.schedule(durableThreadPoolRunnable, delay));
			}
		}
	}
}
