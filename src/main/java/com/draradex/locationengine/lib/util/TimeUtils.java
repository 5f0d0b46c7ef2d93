package com.draradex.locationengine.lib.util;

import java.util.concurrent.TimeUnit;

public class TimeUtils {
	private TimeUtils() {
	}

	/**
	 * Converts nanoseconds to a clock time in milliseconds.
	 * <p>
	 * This method uses several heuristics for determining the correct time.
	 * 
	 * @param nanos
	 *            nanosecond timestamp
	 * @return millisecond time as a clock time
	 */
	public static long convertNanos(long nanos) {
		/*
		 * assume for the moment that nanos is on the same scale as nanoTime. then it is possible to map nanos to an elapsed time and, from that, to the actual millisecond time.
		 * 
		 * using a heuristic based on years, determine if the mapping is correct. if the check fails, convert nanos directly to milliseconds. additionally, we
		 * use a heuristic based on seconds to determine if that mapping is correct. if the check fails, use the current time.
		 */
		long returnTime = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(nanos - System.nanoTime(), TimeUnit.NANOSECONDS);
		// 31536000000 ms is 365 days. A result farther than that from now means nanos was not on
		// the nanoTime scale.
		if (Math.abs(System.currentTimeMillis() - returnTime) > 31536000000L) {
			returnTime = TimeUnit.MILLISECONDS.convert(nanos, TimeUnit.NANOSECONDS);
		}
		// Any result more than 20 s from the current time is replaced by the current time.
		return Math.abs(System.currentTimeMillis() - returnTime) > 20000L ? System.currentTimeMillis() : returnTime;
	}

	public static long getDecayTime(long currentTimeInMilli, double decayTimeConstant, int timeSteps) {
		// Scales the time by (1 - constant)^steps, then truncates. (1000, 0.1, 2) gives 1000 *
		// 0.81 = 810.
		return (long) (currentTimeInMilli * Math.pow(1 - decayTimeConstant, timeSteps));
	}
}
