/*
 * Builds a runner service for an id. Returning null lets the next factory in a multicast chain
 * try.
 */
package com.draradex.locationengine.lib.concurrent;

import com.draradex.locationengine.lib.LocationEngineContext;

public interface RunnerServiceFactory<T extends RunnerService>
{
	T createRunnerService(LocationEngineContext locationEngineContext, String id);
}
