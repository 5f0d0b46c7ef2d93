/*
 * Runnable that can also be run with a piece of location data.
 */
package com.draradex.locationengine.lib.concurrent;

import com.draradex.locationengine.lib.model.ModelLocationData;

public interface NetworkLocationRunnable
		extends Runnable
{
	void runOnNetworkLocationData(final ModelLocationData location);
}
