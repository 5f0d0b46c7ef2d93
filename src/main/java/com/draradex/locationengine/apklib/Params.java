package com.draradex.locationengine.apklib;

/**
 * Extends the core library parameters with one 15,000-millisecond constant.
 */
public class Params extends com.draradex.locationengine.lib.Params {
	
	public static final long LOLLIPOP_MAX_EXACT_DELAY_TIME = 15 * 1000l; // in milliseconds
}
