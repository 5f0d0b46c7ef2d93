package com.draradex.locationengine.lib.util;

import com.draradex.locationengine.lib.model.ModelLocationData;
import com.draradex.maputils.MapUtils;

public class LocationFilter {
	private LocationFilter() {
	}

	public static boolean notEqual(ModelLocationData a, ModelLocationData b) {
		// Two nulls count as equal, and exactly one null counts as different.
		boolean sameNull = (a == null && b == null) || (a != null && b != null);
		return !(sameNull && a != null && b != null ? a.getProvider() == b.getProvider()
				&& a.getLatitude() == b.getLatitude() && a.getLongitude() == b.getLongitude()
				&& a.getAccuracy() == b.getAccuracy() : sameNull);
	}

	/**
	 * Like notEqual, but only latitude and longitude are compared.
	 */
	public static boolean notEqualLatLng(ModelLocationData a, ModelLocationData b) {
		boolean sameNull = (a == null && b == null) || (a != null && b != null);
		return !(sameNull && a != null && b != null ? a.getLatitude() == b.getLatitude()
				&& a.getLongitude() == b.getLongitude() : sameNull);
	}

	/**
	 * This method tells if a location should be thrown out or not.
	 * 
	 * @param locationA
	 *            , location to compare to
	 * @param locationB
	 *            , location to check.
	 * @param threshold
	 *            , below this is not allowed anything
	 * @param maxTimeDiff
	 *            , max allowed time difference before we allow no matter what
	 *            else.
	 * @return true if locationB is accepted, false if it is thrown out
	 */
	public static boolean throttle(ModelLocationData locationA, ModelLocationData locationB, long maxTimeDiff,
			double threshold) {

		// An identical location, or one whose timestamp is not later than locationA's, is
		// rejected.
		if (notEqual(locationA, locationB)) {
			long timeDiff = locationB.getTimestamp() - locationA.getTimestamp();
			
			if (timeDiff > 0) {
				// Once maxTimeDiff has passed, locationB is accepted whatever the distance.
				if (timeDiff < maxTimeDiff) {
					double distGCWGS84 = MapUtils.greatCircleDistanceInMetersUsingWGS84(locationB.getLatitude(),
							locationB.getLongitude(), locationA.getLatitude(), locationA.getLongitude());
					distGCWGS84 = distGCWGS84 * distGCWGS84;
					double estErrSq = locationA.getAccuracy() * locationA.getAccuracy() + locationB.getAccuracy()
							* locationB.getAccuracy();
					// Squared distance over the summed squared accuracies. For 30 m with
					// accuracies 10 and 20: 900 / 500 = 1.8. With both accuracies 0, the raw
					// squared distance is used.
					double testStat = estErrSq > 0.0 ? distGCWGS84 / estErrSq : distGCWGS84;
					// Accepted only when the statistic reaches the threshold.
					return testStat < threshold ? false : true;
				} else {
					return true;
				}
			}
		}
		return false;
	}
}
