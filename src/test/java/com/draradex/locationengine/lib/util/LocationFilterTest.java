package com.draradex.locationengine.lib.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draradex.locationengine.lib.model.ModelLocationData;

import org.junit.Test;

public class LocationFilterTest {

	private static ModelLocationData fix(String provider, long timestamp, double latitude, double accuracy) {
		ModelLocationData fix = new ModelLocationData();
		fix.setProvider(ModelLocationData.getProviderCode(provider));
		fix.setTimestamp(timestamp);
		fix.setLatitude(latitude);
		fix.setLongitude(8.0);
		fix.setAccuracy(accuracy);
		return fix;
	}

	@Test
	public void equalityComparesProviderPositionAndAccuracy() {
		ModelLocationData a = fix("gps", 1000, 47.0, 10);
		assertFalse(LocationFilter.notEqual(null, null));
		assertTrue(LocationFilter.notEqual(a, null));
		assertTrue(LocationFilter.notEqual(null, a));
		assertFalse(LocationFilter.notEqual(a, fix("gps", 5000, 47.0, 10)));
		assertTrue(LocationFilter.notEqual(a, fix("network", 1000, 47.0, 10)));
		assertTrue(LocationFilter.notEqual(a, fix("gps", 1000, 47.0, 20)));
		assertTrue(LocationFilter.notEqual(a, fix("gps", 1000, 47.1, 10)));

		// The lat/lng variant ignores provider and accuracy.
		assertFalse(LocationFilter.notEqualLatLng(a, fix("network", 1000, 47.0, 20)));
		assertTrue(LocationFilter.notEqualLatLng(a, fix("gps", 1000, 47.1, 10)));
		assertTrue(LocationFilter.notEqualLatLng(null, a));
	}

	@Test
	public void throttleAcceptsOnlyLaterFixesThatMovedEnough() {
		// 0.00027 degrees of latitude is about 30 m: 900 / (10^2 + 20^2) gives a statistic of 1.8.
		ModelLocationData a = fix("gps", 1000, 47.0, 10);
		ModelLocationData b = fix("gps", 2000, 47.00027, 20);
		assertTrue(LocationFilter.throttle(a, b, 60000, 1.7));
		assertFalse(LocationFilter.throttle(a, b, 60000, 1.9));
		// Once maxTimeDiff has passed, any distance is accepted.
		assertTrue(LocationFilter.throttle(a, b, 1000, 1000));
		// An identical fix, or one that is not later, is rejected.
		assertFalse(LocationFilter.throttle(a, fix("gps", 2000, 47.0, 10), 60000, 0));
		assertFalse(LocationFilter.throttle(a, fix("gps", 1000, 47.00027, 20), 0, 0));
		// With no accuracy at all the squared distance itself is the statistic.
		assertTrue(LocationFilter.throttle(fix("gps", 1000, 47.0, 0), fix("gps", 2000, 47.00027, 0), 60000, 800));
		assertFalse(LocationFilter.throttle(fix("gps", 1000, 47.0, 0), fix("gps", 2000, 47.00027, 0), 60000, 1000));
	}
}
