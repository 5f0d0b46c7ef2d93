/*
 * Runner service backed by a one-thread ScheduledThreadPoolExecutor, so tasks run one at a time.
 * Delays are in milliseconds, and handles are Futures.
 */
package com.draradex.locationengine.lib.concurrent;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ScheduledSingleThreadRunnerService
		implements ScheduledRunnerService
{
	static final String												TAG					= "ScheduledSingleThreadRunnerService";

	ScheduledThreadPoolExecutor	mScheduledThreadPool	= new ScheduledThreadPoolExecutor(1);

	/**
	 * cancel(false) lets a task that has already started finish. A null handle, as returned after
	 * destroy, throws NullPointerException.
	 */
	@Override
	public void cancel(final Object handle)
	{
		((Future<?>) handle).cancel(false);
	}

	@Override
	public void destroy()
	{
		final ScheduledThreadPoolExecutor threadPool = mScheduledThreadPool;

		if (threadPool != null)
		{
			// shutdown refuses new tasks. Under the executor's default policy, delayed tasks that
			// are already queued still run.
			threadPool.shutdown();

			mScheduledThreadPool = null;
		}
	}

	@Override
	public Object schedule(final Runnable runnable, final long delay)
	{
		final ScheduledThreadPoolExecutor threadPool = mScheduledThreadPool;

		if (threadPool != null)
		{
			return threadPool.schedule(runnable, delay, TimeUnit.MILLISECONDS);
		}

		// After destroy no task is accepted, and null is returned instead of a handle.
		return null;
	}

	@Override
	public Object submit(final Runnable runnable)
	{
		final ScheduledThreadPoolExecutor threadPool = mScheduledThreadPool;

		if (threadPool != null)
		{
			return threadPool.submit(runnable);
		}

		return null;
	}
}
