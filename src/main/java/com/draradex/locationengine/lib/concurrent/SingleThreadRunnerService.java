/*
 * Runner service backed by a single-thread executor. Submitted tasks run one at a time in
 * submission order, and the returned Futures serve as cancel handles.
 */
package com.draradex.locationengine.lib.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class SingleThreadRunnerService
		implements RunnerService
{
	static final String	TAG				= "SingleThreadRunnerService";

	ExecutorService	mThreadPool	= Executors.newSingleThreadExecutor();

	@Override
	public void cancel(final Object handle)
	{
		((Future<?>) handle).cancel(false);
	}

	@Override
	public void destroy()
	{
		final ExecutorService threadPool = mThreadPool;

		if (threadPool != null)
		{
			// Queued tasks still run after shutdown. Later submit calls return null.
			threadPool.shutdown();

			mThreadPool = null;
		}
	}

	@Override
	public Object submit(final Runnable runnable)
	{
		final ExecutorService threadPool = mThreadPool;

		if (threadPool != null)
		{
			return threadPool.submit(runnable);
		}

		return null;
	}
}
