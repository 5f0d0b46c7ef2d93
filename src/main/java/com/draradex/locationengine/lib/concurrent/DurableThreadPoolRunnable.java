/*
 * Reusable wrapper handed to a runner service. It runs its command only while its
 * DurableThreadPool reports it as pending, and then gives itself back to that pool through
 * recycle. ScheduledDurableThreadPool.schedule sets the command and the service's handle, and
 * destroy clears all three references.
 */
package com.draradex.locationengine.lib.concurrent;

import com.draradex.locationengine.lib.Destroyable;
import com.draradex.logging.ConfigurableLevel;
import com.draradex.logging.LogUtils;

public class DurableThreadPoolRunnable
		implements Destroyable, Runnable
{
	static final String	TAG	= "DurableThreadPoolRunnable";

	Runnable			mCommand;

	DurableThreadPool	mThreadPool;

	/**
	 * Whatever the runner service returned when this wrapper was scheduled, which is a Future for
	 * the single-thread services.
	 */
	Object				mHandle;

	public DurableThreadPoolRunnable(final DurableThreadPool threadPool)
	{
		mThreadPool = threadPool;
	}

	@Override
	public void destroy()
	{
		// After destroy, a queued run finds null fields and only logs at FINE.
		mThreadPool = null;
		mCommand = null;
		mHandle = null;
	}

	public Runnable getCommand()
	{
		return mCommand;
	}

	public Object getHandle()
	{
		return mHandle;
	}

	public DurableThreadPool getThreadPool()
	{
		return mThreadPool;
	}

	@Override
	public final void run()
	{
		// Fields are read once, so a destroy on another thread between the check and the use
		// cannot cause a null dereference here.
		final DurableThreadPool threadPool = mThreadPool;

		final Runnable command = mCommand;

		if (threadPool != null && command != null)
		{
			try
			{
				// only run if the pool still considers this runnable pending; always hand it back afterwards
				if (threadPool.pending(this))
				{
					try
					{
						command.run();
					}
					finally
					{
						// Placed in finally so the wrapper is recycled even when the command
						// throws. The exception then reaches the outer catch and is logged, not
						// rethrown. If pending returns false, recycle is not called.
						threadPool.recycle(this);
					}
				}
			}
			catch (final Exception exception)
			{
				exception.printStackTrace();

				LogUtils.severe(TAG, exception);
			}
		}
		else
		{
			if (threadPool != null)
			{
				LogUtils.log(TAG, ConfigurableLevel.FINE, "runnable=" + hashCode() + "|threadPool=" + threadPool.getId());
			}
			else
			{
				LogUtils.log(TAG, ConfigurableLevel.FINE, "runnable=" + hashCode() + "|threadPool=null");
			}

			if (command == null)
			{
				LogUtils.log(TAG, ConfigurableLevel.FINE, "runnable=" + hashCode() + "|command=null");
			}
		}
	}

	public void setCommand(final Runnable command)
	{
		mCommand = command;
	}

	public void setHandle(final Object handle)
	{
		mHandle = handle;
	}
}
