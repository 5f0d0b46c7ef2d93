/*
 * Holds one access point from a Wi-Fi scan as a serializable bean filled field by field through
 * setters. Only ssid and bssid can be read back; level, frequency and timestamp have setters alone
 * and show up only in toString.
 */
package com.draradex.locationengine.lib.model;

import java.io.Serializable;

/**
 * One access point of a Wi-Fi scan. The BSSID identifies it; the SSID stands in when the BSSID is
 * blank.
 */
public class ModelWifiScanData implements Serializable {

    private static final long serialVersionUID = -4108763371650950173L;

    private String ssid;
    private String bssid;
    private int level;
    private int frequency;
    private long timestamp;

    public ModelWifiScanData() {

    }

    @Override
    public String toString() {
        // The strings are not quoted, so a null SSID or BSSID prints as the word null.
        return "ModelWifiScanData{" +
                "ssid=" + ssid +
                ", bssid=" + bssid +
                ", level=" + level +
                ", frequency=" + frequency +
                ", timestamp=" + timestamp +
                '}';
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
