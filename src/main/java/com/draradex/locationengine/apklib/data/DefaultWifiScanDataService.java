/*
 * Turns the platform's wifi scan-results broadcasts into lists of ModelWifiScanData for the
 * location engine. The WifiManager and error service are set in onLocationEngineContext, and scans
 * cannot be read before that call. onStartWifiScanDataWakeUp registers an inner receiver for
 * SCAN_RESULTS_AVAILABLE_ACTION, and each broadcast reads results through getScanResults and
 * passes them to broadcastWifiScanDataWakeUp. Stopping or destroying unregisters the receiver and
 * clears its back-reference. A missing location permission or a failed read is reported through
 * the error service, and no results are produced.
 */
package com.draradex.locationengine.apklib.data;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.draradex.locationengine.apklib.util.ServiceUtils;
import com.draradex.locationengine.lib.LocationEngineContext;
import com.draradex.locationengine.lib.data.ErrorDataService;
import com.draradex.locationengine.lib.data.WifiScanDataService;
import com.draradex.locationengine.lib.model.ModelErrorData;
import com.draradex.locationengine.lib.model.ModelWifiScanData;
import com.draradex.logging.ConfigurableLevel;
import com.draradex.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Provides wifi scans.
 *
 */
public class DefaultWifiScanDataService extends WifiScanDataService<LocationEngineContext> {
    static final String TAG = "DefaultWifiScanDataService";

    Context mContext;
    ErrorDataService mErrorDataService;
    WifiManager mWifiManager;
    InternalWifiScanDataWakeUpReceiver mWifiScanDataWakeUpReceiver;

    /**
     * Constructs a default.
     *
     * @param context context
     */
    public DefaultWifiScanDataService(Context context) {
        mContext = context;
    }

    /* (non-Javadoc)
     * @see com.draradex.locationengine.lib.data.WifiScanDataService#hasWifiScan()
     */
    @Override
    public boolean hasWifiScan() {
        WifiManager wifiManager = mWifiManager;
        // True when wifi is on, or on API 18 and later when scanning stays available with wifi
        // off. False before onLocationEngineContext has set the manager and after destroy.
        return (wifiManager != null) && (wifiManager.isWifiEnabled() || ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) && (wifiManager.isScanAlwaysAvailable())));
    }

    /* (non-Javadoc)
     * @see com.draradex.locationengine.lib.data.WifiScanDataService#onDestroyWifiScanDataService()
     */
    @Override
    protected void onDestroyWifiScanDataService() {
        mErrorDataService = null;

        // The receiver is also unregistered here, so destroying without an earlier stop does not
        // leave it registered with the context.
        InternalWifiScanDataWakeUpReceiver wakeUpReceiver = mWifiScanDataWakeUpReceiver;
        if (wakeUpReceiver != null) {

            Context context = mContext;
            if (context != null)
                context.unregisterReceiver(wakeUpReceiver);

            wakeUpReceiver.mService = null;
            mWifiScanDataWakeUpReceiver = null;
        }

        mWifiManager = null;
        mContext = null;
    }

    /* (non-Javadoc)
     * @see com.draradex.locationengine.lib.data.WifiScanDataService#onLocationEngineContext(com.draradex.locationengine.lib.LocationEngineContext)
     */
    @Override
    protected void onLocationEngineContext(LocationEngineContext locationEngineContext) {
        Context context = mContext;
        if (context != null) {
            // Both dependencies are fetched only while a context is held, so after destroy this
            // call leaves them null.
            mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            mErrorDataService = locationEngineContext.getErrorDataService();
        }
    }

    /**
     * Receives and broadcasts wifi scan data.
     *
     */
    static class InternalWifiScanDataWakeUpReceiver extends BroadcastReceiver {

        /**
         * Back-reference to the owning service. Stop and destroy set it to null, so later
         * deliveries no longer reach the service.
         */
        DefaultWifiScanDataService mService;

        /**
         * Constructs a default.
         *
         * @param service service
         */
        InternalWifiScanDataWakeUpReceiver(DefaultWifiScanDataService service) {
            mService = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.log(TAG, ConfigurableLevel.INFO, "onReceive: wakeup scan results");

            DefaultWifiScanDataService service = mService;
            if (service != null) {
                List<ScanResult> scanResults = service.getScanResults();
                // A null result from missing permission, a failed read or missing dependencies
                // counts as empty, and then nothing is broadcast.
                int len = scanResults != null ? scanResults.size() : 0;

                if (len > 0) {
                    ArrayList<ModelWifiScanData> scanDatas = new ArrayList<ModelWifiScanData>(len);

                    for (int i = 0; i < len; ++i) {
                        ScanResult scanResult = scanResults.get(i);

                        ModelWifiScanData data = new ModelWifiScanData();
                        data.setSsid(scanResult.SSID);
                        data.setBssid(scanResult.BSSID);
                        data.setLevel(scanResult.level); // in dBm
                        data.setFrequency(scanResult.frequency); // in MHz
                        // Each entry is stamped with the time of receipt, not the scan result's
                        // own timestamp, so every entry in one batch carries nearly the same time.
                        data.setTimestamp(System.currentTimeMillis());

                        scanDatas.add(data);
                    }

                    service.broadcastWifiScanDataWakeUp(scanDatas);
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see com.draradex.locationengine.lib.data.WifiScanDataService#onStartWifiScanDataWakeUp(java.util.Map)
     */
    @Override
    protected void onStartWifiScanDataWakeUp(Map<String, Object> args) {
        Context context = mContext;
        if (context != null) {
            // The receiver is registered on the service's context, so stop and destroy must
            // unregister it from that same context.
            mWifiScanDataWakeUpReceiver = new InternalWifiScanDataWakeUpReceiver(this);
            context.registerReceiver(mWifiScanDataWakeUpReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
    }

    /* (non-Javadoc)
     * @see com.draradex.locationengine.lib.data.WifiScanDataService#onStopWifiScanDataWakeUp(java.util.Map)
     */
    @Override
    protected void onStopWifiScanDataWakeUp(Map<String, Object> args) {
        Context context = mContext;
        if (context != null) {
            InternalWifiScanDataWakeUpReceiver receiver = mWifiScanDataWakeUpReceiver;
            if (receiver != null) {
                ServiceUtils.unregisterReceiver(TAG, context, receiver);
                // Clearing the back-reference turns any broadcast still being delivered into a
                // no-op.
                receiver.mService = null;
                mWifiScanDataWakeUpReceiver = null;
            }
        }
    }

    /**
     * Gets most recent scan results if the access fine location permission is
     * granted. Returns {@code null} otherwise.
     *
     * @return list of scan results
     */
    List<ScanResult> getScanResults() {

        List<ScanResult> result = null;

        Context context = mContext;
        WifiManager wifiManager = mWifiManager;
        ErrorDataService errorDataService = mErrorDataService;

        // All three dependencies must be present. If any is missing, null is returned and no error
        // is reported.
        if ((context != null) && (wifiManager != null) && (errorDataService != null)) {

            int pid = android.os.Process.myPid();
            int uid = android.os.Process.myUid();

            // Permission is checked for this process's own pid and uid. Without it, an error
            // naming the permission is broadcast and null is returned.
            if (context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, pid, uid) == PackageManager.PERMISSION_GRANTED) {
                try {
                    result = wifiManager.getScanResults();
                }
                catch (Exception ex) {
                    // An exception from the read is logged and sent as error data, and result
                    // stays null.
                    LogUtils.severe(TAG, ex);
                    errorDataService.broadcastErrorData(new ModelErrorData(ex));
                }
            }
            else
                errorDataService.broadcastErrorData(new ModelErrorData("Permission not granted: " + Manifest.permission.ACCESS_FINE_LOCATION));
        }
        return result;
    }
}
