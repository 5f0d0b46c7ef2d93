package com.valdanex.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for managing Wifi networks.  Essentially, it wraps up the logic for
 * scanning wifi networks, parsing results, and connecting to a specified network
 *
 * <p>It accepts different <code>OnWifiScanCompleteListener</code>s so that it will return the
 *scan results to that listener when a scan completes</p>
 */
public class WifiNetworkManager {

    private final WifiManager wifiManager;
    private final Context context;
    private OnWifiScanCompleteListener onWifiScanCompleteListener;

    /**
     * Each startScan call gets its own receiver, which carries that call's callback name and
     * unregisters itself after its first delivery.
     */
    private class WifiScanReceiver extends BroadcastReceiver {
        private final String callbackName;

        public WifiScanReceiver(String callbackName) {
            this.callbackName = callbackName;
        }

        /**
         * Gets the list of scan results and passes it to the listener
         */
        public void onReceive(Context context, Intent intent) {
            final List<ScanResult> filteredResults = getNamedScanResults(wifiManager.getScanResults());
            String[] results = new String[filteredResults.size()];

            for(int i=0; i<filteredResults.size(); i++) {
                results[i] = filteredResults.get(i).SSID;
            }
            // With no listener set, the results are dropped, but the receiver still unregisters.
            if(onWifiScanCompleteListener != null) {
                onWifiScanCompleteListener.onEvent(results, this.callbackName);
            }
            // Unregistering here makes each receiver fire once, so every new scan needs its own
            // startScan call.
            context.unregisterReceiver(this);
        }

        /**
         * Entries with a null or empty SSID are left out, so three scan results with one blank
         * name yield a two-element array.
         */
        private List<ScanResult> getNamedScanResults(List<ScanResult> rawResults) {
            List<ScanResult> filteredResults = new ArrayList<>();

            for(ScanResult result : rawResults) {
                if(result.SSID != null && !result.SSID.isEmpty()) {
                    filteredResults.add(result);
                }
            }
            return filteredResults;
        }
    }

    public WifiNetworkManager(Context context, WifiManager wifiManager) {
        this.context = context;
        this.wifiManager = wifiManager;
    }

    public void setOnWifiScanCompleteListener(OnWifiScanCompleteListener onWifiScanCompleteListener) {
        this.onWifiScanCompleteListener = onWifiScanCompleteListener;
    }

    /**
     * Kicks off the scan and sets the completion callback
     *
     * @param callbackName The name of the listener that was passed originally
     */
    public void startScan(String callbackName) {
        WifiScanReceiver wifiReceiver = new WifiScanReceiver(callbackName);
        // The receiver is registered before the scan starts so that a quickly delivered result
        // broadcast is not missed.
        context.registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiManager.startScan();
    }

    /**
     * Accepts a SSID and connects to the configured wifi network
     *
     * @param ssid The SSID to connect to
     * @param preSharedKey The password for the SSID
     */
    public void connectToWifiNetwork(String ssid, String preSharedKey) {
        //Create a new configuration object and populate with the ssid and password
        WifiConfiguration conf = new WifiConfiguration();
        // WifiConfiguration expects the SSID and key wrapped in double quotes; both are stored as
        // passed, so the caller must supply the quotes.
        conf.SSID = ssid;
        conf.preSharedKey = preSharedKey;
        //Add it to the phone's configured networks
        int networkId = wifiManager.addNetwork(conf);
        // Without an added network there is nothing to connect to, so the current one is kept
        if(networkId == -1) {
            return;
        }
        //Disconnect from any current networks and connect to the provided network
        wifiManager.disconnect();
        // Passing true asks the platform to disable the other configured networks, so this one is
        // chosen on reconnect.
        wifiManager.enableNetwork(networkId, true);
        wifiManager.reconnect();
    }
}
