// Stand-in for Google Play services' LocationServices (play-services-location), which needs the
// Play services app: only the member MainActivity calls.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    private LocationServices() {
    }
}
