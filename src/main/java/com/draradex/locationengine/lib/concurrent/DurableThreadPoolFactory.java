/*
 * Keeps one registry per pool kind (plain, scheduled, network-location), each mapping an id to a
 * pool, and builds a missing pool around a runner service obtained from a chain of runner service
 * factories. The constructor seeds each chain with one factory, and the register methods put later
 * factories in front of it. setLocationEngineContext must be called with a non-null context before
 * any create method, because every create method returns null while the stored context is null.
 * Repeated create calls with the same id return the same pool for as long as its getId() is
 * non-null.
 */
package com.draradex.locationengine.lib.concurrent;

import com.draradex.locationengine.lib.LocationEngineContext;
import com.draradex.locationengine.lib.LocationEngineContextAware;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DurableThreadPoolFactory<T extends LocationEngineContext>
		implements LocationEngineContextAware<T>
{
	/**
	 * Chain that createScheduledDurableThreadPool asks for a ScheduledRunnerService when it builds
	 * a new pool.
	 */
	final MulticastRunnerServiceFactory<ScheduledRunnerService>	mMulticastScheduledRunnerServiceFactory;

	final MulticastRunnerServiceFactory<RunnerService>			mMulticastRunnerServiceFactory;

	final MulticastRunnerServiceFactory<NetworkLocationRunnerService>	mMulticastNetworkLocationRunnerServiceFactory;

	/**
	 * Registry of plain pools by id. Each create method locks only its own map, so creating pools
	 * of different kinds does not block.
	 */
	Map<String, DurableThreadPool>								mDurableThreadPools														= new ConcurrentHashMap<String, DurableThreadPool>();

	/**
	 * Kept apart from the scheduled map even though NetworkLocationDurableThreadPool extends
	 * ScheduledDurableThreadPool, so one id may name a different pool in each of the three maps.
	 */
	Map<String, NetworkLocationDurableThreadPool>				mNetworkLocationDurableThreadPools										= new ConcurrentHashMap<String, NetworkLocationDurableThreadPool>();

	Map<String, ScheduledDurableThreadPool>						mScheduledDurableThreadPools											= new ConcurrentHashMap<String, ScheduledDurableThreadPool>();

	/**
	 * Passed to the factory chain each time a pool is built.
	 */
	LocationEngineContext	mLocationEngineContext;

	public DurableThreadPoolFactory(final RunnerServiceFactory<RunnerService> runnerServiceFactory,final RunnerServiceFactory<ScheduledRunnerService> scheduledRunnerServiceFactory,final RunnerServiceFactory<NetworkLocationRunnerService> networkLocationRunnerServiceFactory)
	{
		mMulticastRunnerServiceFactory = new MulticastRunnerServiceFactory<RunnerService>(runnerServiceFactory);

		mMulticastScheduledRunnerServiceFactory = new MulticastRunnerServiceFactory<ScheduledRunnerService>(scheduledRunnerServiceFactory);

		mMulticastNetworkLocationRunnerServiceFactory = new MulticastRunnerServiceFactory<NetworkLocationRunnerService>(networkLocationRunnerServiceFactory);
	}

	// returns the existing pool for the id if it is still alive, otherwise creates and registers a new one
	public DurableThreadPool createDurableThreadPool(final String id)
	{
		// The fields are read into locals once, so the null checks and the later uses see the same
		// references.
		final Map<String, DurableThreadPool> durableThreadPools = mDurableThreadPools;

		final MulticastRunnerServiceFactory<RunnerService> multicastRunnerServiceFactory = mMulticastRunnerServiceFactory;

		final LocationEngineContext locationEngineContext = mLocationEngineContext;

		if (durableThreadPools != null && multicastRunnerServiceFactory != null && locationEngineContext != null)
		{
			final Set<String> keys = durableThreadPools.keySet();

			// Holding the map's monitor around both the lookup and the put means two concurrent
			// calls with the same id end up with one pool, because the second caller finds the
			// first caller's entry.
			synchronized (durableThreadPools)
			{
				for (final String key : keys)
				{
					if (id.equals(key))
					{
						final DurableThreadPool durableThreadPool = durableThreadPools.get(key);

						// A registered pool whose getId() is null counts as dead: the loop stops,
						// and a new pool replaces it under the same id.
						if (durableThreadPool != null && durableThreadPool.getId() != null)
						{
							return durableThreadPool;
						}

						// Keys are unique, so no later key can match.
						break;
					}
				}

				// The multicast chain returns null when every factory declines, and the pool is
				// then built with a null runner service.
				final DurableThreadPool durableThreadPool = new DurableThreadPool(id, multicastRunnerServiceFactory.createRunnerService(locationEngineContext, id));

				durableThreadPools.put(id, durableThreadPool);

				return durableThreadPool;
			}
		}

		return null;
	}

	/**
	 * Same lookup-or-create steps as createDurableThreadPool, run against the network-location map
	 * and chain.
	 */
	public NetworkLocationDurableThreadPool createNetworkLocationDurableThreadPool(final String id)
	{
		final Map<String, NetworkLocationDurableThreadPool> networkLocationDurableThreadPools = mNetworkLocationDurableThreadPools;

		final MulticastRunnerServiceFactory<NetworkLocationRunnerService> multicastNetworkLocationRunnerServiceFactory = mMulticastNetworkLocationRunnerServiceFactory;

		final LocationEngineContext locationEngineContext = mLocationEngineContext;

		if (networkLocationDurableThreadPools != null && multicastNetworkLocationRunnerServiceFactory != null && locationEngineContext != null)
		{
			final Set<String> keys = networkLocationDurableThreadPools.keySet();

			synchronized (networkLocationDurableThreadPools)
			{
				for (final String key : keys)
				{
					if (id.equals(key))
					{
						final NetworkLocationDurableThreadPool networkLocationDurableThreadPool = networkLocationDurableThreadPools.get(key);

						if (networkLocationDurableThreadPool != null && networkLocationDurableThreadPool.getId() != null)
						{
							return networkLocationDurableThreadPool;
						}

						break;
					}
				}

				final NetworkLocationDurableThreadPool networkLocationDurableThreadPool = new NetworkLocationDurableThreadPool(id, multicastNetworkLocationRunnerServiceFactory.createRunnerService(locationEngineContext, id));

				networkLocationDurableThreadPools.put(id, networkLocationDurableThreadPool);

				return networkLocationDurableThreadPool;
			}
		}

		return null;
	}

	/**
	 * Same lookup-or-create steps, run against the scheduled map and chain.
	 */
	public ScheduledDurableThreadPool createScheduledDurableThreadPool(final String id)
	{
		final Map<String, ScheduledDurableThreadPool> scheduledDurableThreadPools = mScheduledDurableThreadPools;

		final MulticastRunnerServiceFactory<ScheduledRunnerService> multicastScheduledRunnerServiceFactory = mMulticastScheduledRunnerServiceFactory;

		final LocationEngineContext locationEngineContext = mLocationEngineContext;

		if (scheduledDurableThreadPools != null && multicastScheduledRunnerServiceFactory != null && locationEngineContext != null)
		{
			final Set<String> keys = scheduledDurableThreadPools.keySet();

			synchronized (scheduledDurableThreadPools)
			{
				for (final String key : keys)
				{
					if (id.equals(key))
					{
						final ScheduledDurableThreadPool scheduledDurableThreadPool = scheduledDurableThreadPools.get(key);

						if (scheduledDurableThreadPool != null && scheduledDurableThreadPool.getId() != null)
						{
							return scheduledDurableThreadPool;
						}

						break;
					}
				}

				final ScheduledDurableThreadPool scheduledDurableThreadPool = new ScheduledDurableThreadPool(id, multicastScheduledRunnerServiceFactory.createRunnerService(locationEngineContext, id));

				scheduledDurableThreadPools.put(id, scheduledDurableThreadPool);

				return scheduledDurableThreadPool;
			}
		}

		return null;
	}

	/**
	 * Hook for subclasses, called right after the context field is stored. The default does
	 * nothing.
	 */
	protected void onLocationEngineContext(final T locationEngineContext)
	{
	}

	/**
	 * The factory is inserted at the front of the chain, so the newest one is asked first and the
	 * constructor's factory last. Pools already in the registry keep their runner service.
	 */
	public void registerNetworkLocationRunnerServiceFactory(final RunnerServiceFactory<NetworkLocationRunnerService> runnerServiceFactory)
	{
		final MulticastRunnerServiceFactory<NetworkLocationRunnerService> multicastNetworkLocationRunnerServiceFactory = mMulticastNetworkLocationRunnerServiceFactory;

		if (multicastNetworkLocationRunnerServiceFactory != null)
		{
			multicastNetworkLocationRunnerServiceFactory.insert(runnerServiceFactory);
		}
	}

	public void registerRunnerServiceFactory(final RunnerServiceFactory<RunnerService> runnerServiceFactory)
	{
		final MulticastRunnerServiceFactory<RunnerService> multicastRunnerServiceFactory = mMulticastRunnerServiceFactory;

		if (multicastRunnerServiceFactory != null)
		{
			multicastRunnerServiceFactory.insert(runnerServiceFactory);
		}
	}

	public void registerScheduledRunnerServiceFactory(final RunnerServiceFactory<ScheduledRunnerService> runnerServiceFactory)
	{
		final MulticastRunnerServiceFactory<ScheduledRunnerService> multicastScheduledRunnerServiceFactory = mMulticastScheduledRunnerServiceFactory;

		if (multicastScheduledRunnerServiceFactory != null)
		{
			multicastScheduledRunnerServiceFactory.insert(runnerServiceFactory);
		}
	}

	/**
	 * Final, so the field is always stored before the subclass hook runs. Passing null makes later
	 * create calls return null.
	 */
	@Override
	public final void setLocationEngineContext(final T locationEngineContext)
	{
		mLocationEngineContext = locationEngineContext;

		onLocationEngineContext(locationEngineContext);
	}
}
