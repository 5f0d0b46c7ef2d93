package com.draradex.android.sdk.location;

/**
 * Implemented by the SDK user to learn whether a geofence is monitored; see
 * {@link DraradexLocationProviderApi#monitoringGeofence(String, DraradexMonitoringGeofenceCallback)}.
 */
public interface DraradexMonitoringGeofenceCallback {

	/**
	 * @param geofenceId "{@code String}" the id that was asked about
	 * @param result "{@code boolean}" true if the geofence is monitored
	 */
	void onMonitoringGeofenceCallback(String geofenceId, boolean result);
}
