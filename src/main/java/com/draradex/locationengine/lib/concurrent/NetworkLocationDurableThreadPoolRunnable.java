/*
 * Pool wrapper that, besides the plain run, can forward a location to its command. It uses the
 * same pending check, recycle and logging as DurableThreadPoolRunnable.run.
 */
package com.draradex.locationengine.lib.concurrent;

import com.draradex.locationengine.lib.model.ModelLocationData;
import com.draradex.logging.ConfigurableLevel;
import com.draradex.logging.LogUtils;

public class NetworkLocationDurableThreadPoolRunnable
		extends DurableThreadPoolRunnable
		implements NetworkLocationRunnable
{
	static final String	TAG	= "NetworkLocationDurableThreadPoolRunnable";

	public NetworkLocationDurableThreadPoolRunnable(final DurableThreadPool threadPool)
	{
		super(threadPool);
	}

	@Override
	public final void runOnNetworkLocationData(final ModelLocationData location)
	{
		final DurableThreadPool threadPool = getThreadPool();

		// The cast sits outside the try, so a command that is not a NetworkLocationRunnable throws
		// ClassCastException to the caller instead of being logged.
		final NetworkLocationRunnable command = (NetworkLocationRunnable) getCommand();

		if (threadPool != null && command != null)
		{
			try
			{
				if (threadPool.pending(this))
				{
					try
					{
						command.runOnNetworkLocationData(location);
					}
					finally
					{
						// Recycled even if the command throws, so each accepted delivery returns
						// the wrapper to the pool exactly once.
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
}
