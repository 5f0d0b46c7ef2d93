package com.valdanex.geofence;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

/**
 * The state of the device's location services when it was built.
 */
public class LocationServiceState {

    public final boolean gpsEnabled;
    public final boolean networkEnabled;
    public final boolean highAccuracyEnabled;

    public LocationServiceState(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            highAccuracyEnabled = Settings.Secure.getInt(context.getContentResolver(),
                    Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF)
                    == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
        } else {
            // The location mode setting is deprecated from API 28: high accuracy is both providers on
            highAccuracyEnabled = gpsEnabled && networkEnabled;
        }
    }
}
