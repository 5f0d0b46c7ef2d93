/*
 * Joins an ordered list of runner service factories into one. Creating a service asks each factory
 * in list order and returns the first non-null result, or null if all of them decline or the list
 * is empty. The constructor's factory starts the list. For example, constructor A, then insert B,
 * then add C gives the order B, A, C, so B is asked first.
 */
package com.draradex.locationengine.lib.concurrent;

import com.draradex.locationengine.lib.LocationEngineContext;

import java.util.ArrayList;
import java.util.List;

public class MulticastRunnerServiceFactory<T extends RunnerService>
		implements RunnerServiceFactory<T>
{
	final List<RunnerServiceFactory<T>> mRunnerServiceFactories = new ArrayList<RunnerServiceFactory<T>>();

	public MulticastRunnerServiceFactory(final RunnerServiceFactory<T> runnerServiceFactory)
	{
		mRunnerServiceFactories.add(runnerServiceFactory);
	}

	/**
	 * Appends, giving the factory the lowest priority.
	 */
	public void add(final RunnerServiceFactory<T> runnerServiceFactory)
	{
		final List<RunnerServiceFactory<T>> runnerServiceFactories = mRunnerServiceFactories;

		if (runnerServiceFactories != null)
		{
			runnerServiceFactories.add(runnerServiceFactory);
		}
	}

	// the first factory that returns a non-null service wins
	@Override
	public T createRunnerService(final LocationEngineContext locationEngineContext, final String id)
	{
		final List<RunnerServiceFactory<T>> runnerServiceFactories = mRunnerServiceFactories;

		if (runnerServiceFactories != null)
		{
			final int size = runnerServiceFactories.size();

			T runnerService;

			RunnerServiceFactory<T> runnerServiceFactory;

			for (int i = 0; i < size; ++i)
			{
				runnerServiceFactory = runnerServiceFactories.get(i);

				// A factory that throws ends the scan, and the exception propagates to the caller.
				runnerService = runnerServiceFactory.createRunnerService(locationEngineContext, id);

				if (runnerService != null)
				{
					return runnerService;
				}
			}
		}

		return null;
	}

	// prepends, so the factory is asked before all previously registered ones
	public void insert(final RunnerServiceFactory<T> runnerServiceFactory)
	{
		final List<RunnerServiceFactory<T>> runnerServiceFactories = mRunnerServiceFactories;

		if (runnerServiceFactories != null)
		{
			runnerServiceFactories.add(0, runnerServiceFactory);
		}
	}
}
