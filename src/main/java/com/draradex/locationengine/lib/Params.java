/*
 * Fixed tuning constants for location filtering, move detection and sensor sampling; the time
 * limits are written as a count times TIME_SCALE.
 */
package com.draradex.locationengine.lib;

public class Params {

    //time scaling
    public static final long TIME_SCALE = 1000;

    // activate or deactivate the barometer
    public static final boolean ACTIVATE_BAROMETER = false;
    
    // location filter parameters
    public static final double LOCATION_FILTER_GPS_ACCURACY = 150.0;
    /**
     * 5 * TIME_SCALE gives 5000; changing TIME_SCALE rescales every time limit in this class at
     * once.
     */
    public static final long LOCATION_FILTER_GPS_AGE = 5 * TIME_SCALE;

    public static final double LOCATION_FILTER_NETWORK_ACCURACY = 1350.0;
    public static final long LOCATION_FILTER_NETWORK_AGE = 20 * TIME_SCALE;

    public static final double LOCATION_FILTER_WIFI_ACCURACY = 450.0;
    public static final long LOCATION_FILTER_WIFI_AGE = 20 * TIME_SCALE;
    public static final int MAX_ARRAY_SIZE=20;

    // move detector parameters
    public static final double MOVE_DETECTOR_THRESH = 0.7;
    public static final int MAX_GPS_SAMPLES = 3;
    /**
     * Tied to the GPS value, so changing MAX_GPS_SAMPLES changes both.
     */
    public static final int MAX_NETWORK_SAMPLES = MAX_GPS_SAMPLES;
    public static final long MAX_GPS_SEARCH_TIME = 60 * TIME_SCALE;
    public static final long MAX_NETWORK_SEARCH_TIME = 60 * TIME_SCALE;
    /**
     * 20 * TIME_SCALE gives 20000, the same as the network and wifi ages.
     */
    public static final long MAX_SIGNIFICANT_MOTION_TIME = 20 * TIME_SCALE;
    public static final int SIG_MOTION_NUM_SENSOR_SAMPLES = 15;

    //sensor sampling parameters
    public static final int SENSOR_SAMPLING_FS = 15;
}
