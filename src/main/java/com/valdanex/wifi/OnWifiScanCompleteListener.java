package com.valdanex.wifi;

/**
 * The listener gets called when the Wifi scan is complete.
 */
public interface OnWifiScanCompleteListener {
    /**
     * result holds only non-empty SSIDs; callbackId is the name passed to startScan.
     */
    void onEvent(String[] result, String callbackId);
}
