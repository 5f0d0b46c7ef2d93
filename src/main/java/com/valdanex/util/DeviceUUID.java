/*
 * Returns a random UUID created on the first call and stored in the given preferences under
 * device_uuid, so later calls return the same value.
 */
package com.valdanex.util;

import android.content.SharedPreferences;

import java.util.UUID;

public class DeviceUUID {
    public static final String DEVICE_UUID_KEY = "device_uuid";

    public static String getUUID(final SharedPreferences prefs){
        String deviceUuid = prefs.getString(DEVICE_UUID_KEY, "null");
        // The default is the literal text "null", so a stored value equal to that text also causes
        // a new UUID.
        if(deviceUuid.equals("null")) {
            // generate a new uuid
            deviceUuid = UUID.randomUUID().toString();
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString(DEVICE_UUID_KEY, deviceUuid);
            editor.apply();
        }

        return deviceUuid;
    }
}
