/*
 * Holds one position fix as a mutable, serializable bean that stores its provider as an int code
 * rather than a name. getProviderCode turns a platform provider name into that code,
 * getProviderString turns a code back into a name, and isGps and isNetwork test it. Every field is
 * a primitive, so the copy constructor yields a fully independent fix: changing the copy leaves
 * the source untouched.
 */
package com.draradex.locationengine.lib.model;

import java.io.Serializable;

/**
 * One position fix. A timestamp of 0 marks a placeholder that holds no fix yet.
 */
public class ModelLocationData implements Serializable {

    private static final long serialVersionUID = 3184921305861942714L;

    // Provider codes; the index into PROVIDERS is the code.
    private static final int UNKNOWN = 0;
    private static final int GPS = 1;
    private static final int NETWORK = 2;
    /**
     * Codes 3 (passive) and 4 (fused) have no named constant and are reached only through this
     * array and getProviderCode; reordering the entries would change the meaning of every code
     * already stored or serialized.
     */
    private static final String[] PROVIDERS = {"unknown", "gps", "network", "passive", "fused"};

    /**
     * A new fix reads as unknown (0) until setProvider runs, and setProvider accepts any int
     * without a range check.
     */
    private int provider = UNKNOWN;
    private long timestamp;
    private double latitude;
    private double longitude;
    private double altitude;
    private double speed;
    private double bearing;
    private double accuracy;
    private long age;
    private long elapsedRealtimeNanos;

    public ModelLocationData() {

    }

    /**
     * Copies each of the ten fields one by one, so a field added later must be added here too or
     * the copy silently drops it; a null copy throws NullPointerException.
     */
    public ModelLocationData(ModelLocationData copy) {
        this.provider = copy.provider;
        this.timestamp = copy.timestamp;
        this.latitude = copy.latitude;
        this.longitude = copy.longitude;
        this.altitude = copy.altitude;
        this.speed = copy.speed;
        this.bearing = copy.bearing;
        this.accuracy = copy.accuracy;
        this.age = copy.age;
        this.elapsedRealtimeNanos = copy.elapsedRealtimeNanos;
    }

    /**
     * Maps an Android provider name ("gps", "network", "passive", "fused") to its code; any other
     * name, or null, gives the unknown code.
     */
    public static int getProviderCode(String provider) {
        // Starts at 1 so the name "unknown" never matches itself. A null provider just makes
        // equals return false. The match is case-sensitive: "fused" gives 4, but "GPS" gives 0.
        for (int i = 1; i < PROVIDERS.length; i++) {
            if (PROVIDERS[i].equals(provider)) {
                return i;
            }
        }
        return UNKNOWN;
    }

    public String getProviderString() {
        // Guards against codes set out of range through setProvider: 7 or -1 both give "unknown",
        // while 3 gives "passive".
        return provider > UNKNOWN && provider < PROVIDERS.length ? PROVIDERS[provider] : PROVIDERS[UNKNOWN];
    }

    public boolean isGps() {
        return provider == GPS;
    }

    public boolean isNetwork() {
        return provider == NETWORK;
    }

    @Override
    public String toString() {
        // Prints the provider by name through getProviderString, not as its numeric code.
        return "ModelLocationData{" +
                "provider=" + getProviderString() +
                ", timestamp=" + timestamp +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", altitude=" + altitude +
                ", speed=" + speed +
                ", bearing=" + bearing +
                ", accuracy=" + accuracy +
                ", age=" + age +
                ", elapsedRealtimeNanos=" + elapsedRealtimeNanos +
                '}';
    }

    public int getProvider() {
        return provider;
    }

    public void setProvider(int provider) {
        this.provider = provider;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public double getBearing() {
        return bearing;
    }

    public void setBearing(double bearing) {
        this.bearing = bearing;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public long getAge() {
        return age;
    }

    public void setAge(long age) {
        this.age = age;
    }

    public long getElapsedRealtimeNanos() {
        return elapsedRealtimeNanos;
    }

    public void setElapsedRealtimeNanos(long elapsedRealtimeNanos) {
        this.elapsedRealtimeNanos = elapsedRealtimeNanos;
    }
}
