/*
 * Hosts a single-activity hybrid app: the activity builds a WebView, loads the page, and registers
 * an inner bridge object under "AndroidAppInterface". The page calls that bridge for storage,
 * permissions, location and geofences, Wi-Fi, biometrics, HTTP, notifications and encryption.
 * Native-to-page traffic flows the other way through executePlatformJavascript, which prefixes
 * hooks with "PlatformInterface." and runs them on the UI thread, but only after the page has
 * called notifyScriptInterfaceReady. Asynchronous answers return through _invokeCallback with the
 * callback id the page supplied. Lifecycle callbacks and the back key are forwarded to the page as
 * trigger hooks.
 */
package com.valdanex.ui.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.common.net.UrlEscapers;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdanex.ValdanexApplication;
import com.valdanex.analytics.Analytics;
import com.valdanex.biometrics.Biometrics;
import com.valdanex.geofence.GeofenceManager;
import com.valdanex.geofence.LocationServiceState;
import com.valdanex.geofence.models.SimpleGeofence;
import com.valdanex.messaging.Notification;
import com.valdanex.secure_preferences.SecurePreferences;
import com.valdanex.tablet.R;
import com.valdanex.util.Base64;
import com.valdanex.util.DeviceUUID;
import com.valdanex.util.HTTPFetcher;
import com.valdanex.util.ImageSaver;
import com.valdanex.util.InstalledApplicationChecker;
import com.valdanex.util.PendingResult;
import com.valdanex.webview.WebViewWrapper;
import com.valdanex.wifi.OnWifiScanCompleteListener;
import com.valdanex.wifi.WifiNetworkManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.bullyboo.encoder.Encoder;
import ru.bullyboo.encoder.methods.AES;

public class MainActivity extends FragmentActivity
{
    /**
     * Static handle to the resumed instance, set in onResume and cleared in onPause; the static
     * postNotification path goes through it, so banners raised while no instance is resumed are
     * dropped.
     */
    private static MainActivity currentActivity;
    /**
     * Becomes true only when the page calls notifyScriptInterfaceReady; until then
     * executeJavascript discards every script, including lifecycle hooks and grant codes from
     * intents that arrive during startup.
     */
    private boolean scriptInterfaceReady;
    /**
     * isPaused is read by the delayed runnable posted in onPause to decide whether timers still
     * need pausing; isWebViewPaused records that the pause actually happened.
     */
    private boolean isPaused;
    private boolean isWebViewPaused;
    /**
     * Backing store for all bridge key/value calls and also the lock used by retrieveStoredValue
     * and saveStoredValue, because bridge methods run on a WebView background thread rather than
     * the UI thread.
     */
    private SecurePreferences prefs = null;
    private GeofenceManager geofenceManager = null;
    private WebViewWrapper webViewWrapper;
    private Biometrics biometrics = null;
    private WifiNetworkManager wiFiNetworkManager = null;
    /**
     * Holds the application context, whereas WebAppInterface's own context field holds this
     * activity.
     */
    private Context context;
    /**
     * Each pending listener holds the page callback for the latest permission-gated request of its
     * kind; a newer request replaces it, so only the most recent callback id receives the result.
     */
    private PendingResult<String> currentExternalStoragePermissionListener;
    private PendingResult<Boolean> currentReadPhoneStatePermissionListener;
    private PendingResult<Boolean> currentLocationPermissionListener;
    private Analytics mAnalytics;

    /**
     * Order matters: the no-title feature must be requested before setContentView, and prefs must
     * exist before the WebView is built because bridge methods such as getStoredValue and
     * setPlatformAttributes read it once the page loads. Biometrics stays null on SDKs without
     * support, and the bridge checks for that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("myValdanexMobile", "Runtime Android SDK Version: " + android.os.Build.VERSION.SDK_INT);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        prefs = new SecurePreferences(this);
        context = getApplicationContext();

        geofenceManager = new GeofenceManager(this);

        if (Biometrics.supportedBySDK()) {
            biometrics = initializeBiometrics();
        }

        wiFiNetworkManager = initializeWifiNetworkManager();

        mAnalytics = new Analytics(this);

        createWebview();
    }

    /**
     * Runs when an intent reaches the already running activity; a grant code takes precedence, and
     * the unknown-page flag is checked only when no grant was found.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("myValdanexMobile", "new intent recvd");
        if (checkIntentForGrantCode(intent)) {
            return;
        }
        checkIntentForUnknownPage(intent);
    }

    /**
     * Needs both the "code" and "state" query parameters; a URI ending in ?code=abc&state=x yields
     * PlatformInterface.acceptGrant("abc","x");. If either is missing or the intent has no data
     * URI, it returns false so the caller falls through.
     */
    private boolean checkIntentForGrantCode(Intent intent) {
        Log.d("myValdanexMobile", "Checking new intent for oauth grant code");
        if (intent.getData() != null){
            Uri data = intent.getData();

            String grantCode = data.getQueryParameter("code");
            String userType = data.getQueryParameter("state");

            if (grantCode != null && userType != null) {
                // Quote the values so they cannot break out of the Javascript string literals
                executePlatformJavascript("acceptGrant(" + JSONObject.quote(grantCode) + "," + JSONObject.quote(userType) + ")");
                return true;
            }
        }
        return false;
    }

    /**
     * Reacts only to a boolean extra named unknown_path set to true; an absent extra defaults to
     * false.
     */
    private boolean checkIntentForUnknownPage(Intent intent) {
        Log.d("myValdanexMobile", "Checking new intent for unknown page flag");
        if (intent.getBooleanExtra("unknown_path", false)){
            executePlatformJavascript("routeToUpgradePage()");
            return true;
        }
        return false;
    }

    /**
     * A second call returns early, so the WebView, its container child and the bridge are created
     * once per activity instance.
     */
    private void createWebview() {
        if (webViewWrapper != null) {
            return;
        }

        webViewWrapper = new WebViewWrapper(this);

        // FLAG_DEBUGGABLE marks debuggable builds, so remote WebView debugging turns on
        // automatically there; other builds can still switch it on through enableRemoteDebugging.
        boolean isDebugBuild = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        if (isDebugBuild) {
            webViewWrapper.enableDebugging();
        }

        View webView = webViewWrapper.getView();
        // The view starts invisible; the page reveals it by calling showWebView when it is ready
        // to be seen.
        webView.setVisibility(View.INVISIBLE);
        webView.setBackgroundColor(Color.WHITE);

        LinearLayout container = findViewById(R.id.webViewContainer);
        container.addView(webView,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );
        webView.setScrollbarFadingEnabled(true);
        webView.requestFocus(View.FOCUS_DOWN);

        WebAppInterface webAppInterface = new WebAppInterface(this, webViewWrapper);
        // The page must use exactly this name to reach the bridge, and the interface is added
        // before load so it exists for the first page.
        webViewWrapper.addJavascriptInterface(webAppInterface, "AndroidAppInterface");

        webViewWrapper.load();
    }

    private Biometrics initializeBiometrics() {
        return new Biometrics(this);
    }

    /**
     * The scan listener serializes the network array with Gson and then quotes that JSON, so the
     * page receives a string argument; for ["a","b"] the call is
     * PlatformInterface._invokeCallback('id', "[\"a\",\"b\"]");.
     */
    private WifiNetworkManager initializeWifiNetworkManager() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiNetworkManager wiFiNetworkManager = new WifiNetworkManager(this, wifiManager);
        wiFiNetworkManager.setOnWifiScanCompleteListener(new OnWifiScanCompleteListener() {
            public void onEvent(String[] wifiNetworks, final String callbackId) {
                Gson gson = new Gson();
                final String networksJSON = gson.toJson(wifiNetworks);


                final String code = "_invokeCallback('"+callbackId+"', "+JSONObject.quote(networksJSON)+")";
                executePlatformJavascript(code);
            }
        });
        return wiFiNetworkManager;
    }

    /**
     * The request code and grant results are handed to MainActivityPermissionsDispatcher; the
     * permissions array itself is not passed on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MainActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * The page is told first, then pausing WebView timers is deferred by 10000 ms, so a short trip
     * away keeps page timers running. Clearing currentActivity stops static banner delivery until
     * the next resume.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        isPaused = true;

        executePlatformJavascript("triggerAppPause()");

        if (webViewWrapper != null) {
            // Pause the webview timers if the app is still paused after a delay
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {

                    // isPaused is read when the runnable fires, not when it was posted; a resume
                    // inside the 10000 ms window leaves the timers running.
                    if (!isPaused) {
                        return;
                    }
                    webViewWrapper.pauseTimers();
                    isWebViewPaused = true;
                }
            }, 10000);
        }
        currentActivity = null;
    }

    /**
     * Timers are resumed on every resume whether or not the delayed pause ran. Play services are
     * rechecked each time, and that check can finish the activity.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        isPaused = false;
        if (webViewWrapper != null) {
            webViewWrapper.resumeTimers();
            if (isWebViewPaused) {
                isWebViewPaused = false;
            }
        }
        currentActivity = this;
        checkGooglePlayServices();

        executePlatformJavascript("triggerAppResume()");
    }

    /**
     * The view is set GONE when the activity leaves the screen; it stays GONE until the page calls
     * showWebView or hideWebView.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        //hide the webview when the app is sent to the background
        webViewWrapper.getView().setVisibility(View.GONE);
        executePlatformJavascript("triggerAppStop()");
    }

    /**
     * 100 ms after the page hears of the restart, toggling visibility away and back forces a
     * redraw of a VISIBLE or INVISIBLE view. If the view is still GONE from onStop at that moment,
     * because the page has not shown it yet, only the warning is logged.
     */
    @Override
    public void onRestart()
    {
        super.onRestart();
        executePlatformJavascript("triggerAppRestart()");
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                View webView = webViewWrapper.getView();
                int visibility = webView.getVisibility();

                if (visibility == View.VISIBLE) {
                    webView.setVisibility(View.INVISIBLE);
                    webView.setVisibility(View.VISIBLE);
                } else if (visibility == View.INVISIBLE) {
                    webView.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.INVISIBLE);
                } else {
                    Log.w("myValdanexMobile", "Can't force the webview to redraw because its current state is unknown");
                }

            }
        }, 100);

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (webViewWrapper != null) {
            webViewWrapper.onDestroy();
        }
    }

    // A bridge to post in-app javascript notifications from.
    public static void postNotification(Notification notification) {
        // Static so callers without an activity reference can reach the page; the message is
        // displayed as an in-page banner rather than a system toast.
        String message = notification.getMessage();
        showToastMessage(message);
    }

    /**
     * The message is URL-encoded before being placed in double quotes, so quotes and newlines
     * cannot end the literal. URLEncoder turns spaces into '+', which are then replaced, so "Hi
     * there" becomes bannerMessage("Hi%20there"); a literal '+' was already encoded as %2B, so
     * only spaces are touched.
     */
    private static void showToastMessage(String message) {
        if (null == currentActivity) {
            return;
        }
        else {
            try {
                String encoded = URLEncoder.encode(message, "utf-8").replace("+", "%20");
                String code = "bannerMessage(\"" + encoded + "\")";
                currentActivity.executePlatformJavascript(code);
            }
            catch(UnsupportedEncodingException e) {
                Log.e("myValdanexMobile", "Encoding exception: " + e.getMessage());
            }
        }
    }

    /**
     * A resolvable problem shows the library's error dialog with request code 9000; any
     * unresolvable result finishes the activity.
     */
    private void checkGooglePlayServices()
    {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int result = googleApiAvailability.isGooglePlayServicesAvailable(this);

        if (result != ConnectionResult.SUCCESS)
        {
            if (googleApiAvailability.isUserResolvableError(result))
            {
                googleApiAvailability.getErrorDialog(this, result,
                        9000).show();
            }
            else
            {
                finish();
            }
        }
    }

    /**
     * Completion handlers for permission-gated work: each finishes the stored listener, if one
     * exists, so the page's callback learns the outcome. The success payload is already wrapped in
     * single quotes because invokeCallback inserts its argument verbatim into the script.
     */
    public void saveImage(String base64ImageData) {
        ImageSaver imageSaver = new ImageSaver(context);
        imageSaver.saveBase64ImageData(base64ImageData);
        if (currentExternalStoragePermissionListener != null) {
            currentExternalStoragePermissionListener.finishWithResult("'{\"hasPermission\": true, \"message\": \"Screenshot saved to device.\"}'");
        }
    }

    /**
     * Same JSON shape as the success payload in saveImage, with hasPermission false.
     */
    public void externalStoragePermissionDenied() {
        if (currentExternalStoragePermissionListener != null) {
            currentExternalStoragePermissionListener.finishWithResult("'{\"hasPermission\": false, \"message\": \"Cannot save screenshot without permission to write to device storage.\"}'");
        }
    }

    /**
     * Runs the preference migration and then reports true; migratePreferencesDenied reports false
     * without migrating.
     */
    public void migratePreferences() {
        prefs.migrate();
        if (currentReadPhoneStatePermissionListener != null) {
            currentReadPhoneStatePermissionListener.finishWithResult(true);
        }
    }

    public void migratePreferencesDenied() {
        if (currentReadPhoneStatePermissionListener != null) {
            currentReadPhoneStatePermissionListener.finishWithResult(false);
        }
    }

    /**
     * Only reports the outcome to the pending listener; no location work happens here.
     */
    public void locationPermissionGranted() {
        if (currentLocationPermissionListener != null) {
            currentLocationPermissionListener.finishWithResult(true);
        }
    }

    public void locationPermissionDenied() {
        if (currentLocationPermissionListener != null) {
            currentLocationPermissionListener.finishWithResult(false);
        }
    }

    /**
     * Back is always consumed and handed to the page through triggerBackButton, leaving the page
     * to navigate or call exitApp; every other key gets default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if ((keyCode == KeyEvent.KEYCODE_BACK))
        {
            executePlatformJavascript("triggerBackButton()");
            return true;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Before the page signals readiness the script is dropped with only a warning; the caller is
     * not told, and the supplied callback is never passed on.
     */
    private void executeJavascript(String code, ValueCallback<String> callback) {
        if (scriptInterfaceReady)
        {
            // The script itself is not logged, as it may carry grant codes or HTTP responses
            Log.d("myValdanexMobile", "Native code executing Javascript");
            webViewWrapper.executeJavascript(code, callback);
        }
        else
        {
            Log.w("myValdanexMobile", "Native code attempted to execute Javascript before script interface was ready");
        }
    }

    /**
     * Form without a result callback, used for fire-and-forget hooks.
     */
    private void executePlatformJavascript(String hook) {
        executePlatformJavascript(hook, null);
    }

    /**
     * Wraps the hook as a statement on the page's PlatformInterface object, so
     * "triggerBackButton()" becomes "PlatformInterface.triggerBackButton();". Posting through
     * runOnUiThread lets bridge methods and background task callbacks call this from any thread.
     */
    private void executePlatformJavascript(final String hook, final ValueCallback<String> callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String fullHook = "PlatformInterface." + hook + ";";
                executeJavascript(fullHook, callback);
            }
        });
    }

    /**
     * Returns null for a missing key, which reaches the page as null.
     */
    private String retrieveStoredValue(final String key)
    {
        String returnValue;
        synchronized (prefs)
        {
            returnValue = prefs.getString(key, null);
        }
        return returnValue;
    }

    /**
     * commit writes synchronously, so a value set by the page is on disk by the time the bridge
     * call returns.
     */
    private void saveStoredValue(final String key, final String value) {
        synchronized (prefs)
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.commit();
        }
    }

    class WebAppInterface
    {
        /**
         * Built in the constructor on the thread that creates the bridge, the UI thread inside
         * onCreate, so enqueueIn runnables run on the main looper.
         */
        final Handler enqueueInHandler;
        final Context context;
        final WebViewWrapper webViewWrapper;

        WebAppInterface(Context context, WebViewWrapper webViewWrapper)
        {
            this.context = context;
            this.webViewWrapper = webViewWrapper;
            enqueueInHandler = new Handler();
        }

        /**
         * The parameter is spliced in verbatim as a script expression, so callers pass strings
         * already quoted while booleans go unquoted; invokeCallback("7", "true") runs
         * PlatformInterface._invokeCallback('7', true);.
         */
        private void invokeCallback(String id, String parameter) {
            String fullHook = "_invokeCallback('" + id + "', " + parameter + ")";
            executePlatformJavascript(fullHook);
        }

        /**
         * Guava's fragment escaper percent-encodes spaces, double quotes and non-ASCII text but
         * leaves apostrophes and parentheses, so those are replaced too: "a b'(c)" becomes
         * "a%20b%27%28c%29". The %27 step keeps an apostrophe from ending the single-quoted
         * literal the result is placed in.
         */
        private String encodeURIComponent(String s) {
            return UrlEscapers.urlFragmentEscaper().escape(s)
                    .replaceAll("'","%27")
                    .replaceAll("\\(","%28")
                    .replaceAll("\\)","%29");
        }

        /**
         * The confirmation banner appears only if an activity is currently resumed.
         */
        @JavascriptInterface
        public void enableRemoteDebugging()
        {
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    webViewWrapper.enableDebugging();
                    showToastMessage("Remote debugging enabled.");
                }
            });
        }

        /**
         * Must be called by the page before any native-to-page script is delivered; nothing resets
         * it afterwards.
         */
        @JavascriptInterface
        public void notifyScriptInterfaceReady()
        {
            scriptInterfaceReady = true;
        }

        @JavascriptInterface
        public void showWebView()
        {
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    webViewWrapper.getView().setVisibility(View.VISIBLE);
                }
            });
        }

        @JavascriptInterface
        public void hideWebView()
        {
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    webViewWrapper.getView().setVisibility(View.INVISIBLE);
                }
            });
        }

        /**
         * Pushes device and app identity to the page as a series of setter hooks, each placed
         * inside single quotes; the page must already have signalled readiness or every call is
         * dropped. The app version setter is skipped when the package lookup throws.
         */
        @JavascriptInterface
        public void setPlatformAttributes()
        {
            executePlatformJavascript("setBundleIdentifier('" + context.getPackageName() + "')");
            executePlatformJavascript("setPlatformName('android')");
            executePlatformJavascript("setAppUriScheme('tranehometablet')");
            executePlatformJavascript("setManufacturer('" + android.os.Build.MANUFACTURER + "')");
            executePlatformJavascript("setModel('" + android.os.Build.MODEL + "')");
            executePlatformJavascript("setOsVersion('" + android.os.Build.VERSION.RELEASE + "')");
            executePlatformJavascript("setDeviceName('" + android.os.Build.BRAND + " " + android.os.Build.MODEL + "')");
            executePlatformJavascript("setDeviceUUID('" + DeviceUUID.getUUID(prefs) + "')");
            try {
                PackageInfo packageInfo = MainActivity.this.getPackageManager().getPackageInfo(MainActivity.this.getPackageName(), 0);
                String appVersion = packageInfo.versionName;
                executePlatformJavascript("setAppVersion('" + appVersion + "')");
            } catch (Exception e) {
                // It should be present, but just no-op if it isn't for some reason.
            }
            String releaseStatus = "";
            executePlatformJavascript("setReleaseStatus('" + releaseStatus + "')");
        }

        /**
         * context here is the activity passed in createWebview, so the cast holds and finish
         * closes this screen.
         */
        @JavascriptInterface
        public void exitApp()
        {
            ((Activity) context).finish();
        }

        @JavascriptInterface
        public String getStoredValue(String key)
        {
            return retrieveStoredValue(key);
        }

        @JavascriptInterface
        public void setStoredValue(final String key, final String value)
        {
            saveStoredValue(key, value);
        }

        /**
         * Removes one key; removing a key that is absent leaves the store unchanged.
         */
        @JavascriptInterface
        public void clearStoredValue(String key)
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key);
            editor.commit();
        }

        @JavascriptInterface
        public void clearStoredValues()
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.commit();
        }

        /**
         * Asks the secure store whether migrating needs a permission;
         * requestPermissionToMigrateLocalSettings is the follow-up call.
         */
        @JavascriptInterface
        public boolean needsPermissionToMigrateLocalSettings()
        {
            return prefs.needsPermissionToMigrate();
        }

        /**
         * The listener is stored before the dispatcher is started, because migratePreferences and
         * migratePreferencesDenied read the field to report back. The boolean reaches the page
         * unquoted.
         */
        @JavascriptInterface
        public void requestPermissionToMigrateLocalSettings(final String callbackId) {
            currentReadPhoneStatePermissionListener = new PendingResult<Boolean>() {
                @Override
                public void finishWithResult(Boolean argument) {
                    invokeCallback(callbackId, Boolean.toString(argument));
                }
            };
            MainActivityPermissionsDispatcher.migratePreferencesWithCheck(MainActivity.this);
        }

        /**
         * The payload from MainActivity.saveImage and externalStoragePermissionDenied is already
         * single-quoted, so it is passed through untouched.
         */
        @JavascriptInterface
        public void saveImage(final String callbackId, final String base64ImageData) {
            currentExternalStoragePermissionListener = new PendingResult<String>() {
                @Override
                public void finishWithResult(String argument) {
                    invokeCallback(callbackId, argument);
                }
            };
            MainActivityPermissionsDispatcher.saveImageWithCheck(MainActivity.this, base64ImageData);
        }

        /**
         * The keep-screen-on flag holds only while the WebView is visible on screen;
         * allowScreenDimming clears it.
         */
        @JavascriptInterface
        public void keepScreenOn() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webViewWrapper.getView().setKeepScreenOn(true);
                }
            });
        }

        @JavascriptInterface
        public void allowScreenDimming() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webViewWrapper.getView().setKeepScreenOn(false);
                }
            });
        }

        /**
         * The token reaches the page through triggerNotificationTokenObtained rather than a
         * callback id; on failure only a warning is logged and the page hears nothing.
         */
        @JavascriptInterface
        public void obtainPushNotificationToken()
        {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(Task<InstanceIdResult> task)
                        {
                            if (task.isSuccessful() && task.getResult() != null){
                                String token = task.getResult().getToken();
                                executePlatformJavascript("triggerNotificationTokenObtained('" + token + "')");
                                return;
                            }

                            Log.w("myValdanexMobile", "getInstanceId failed", task.getException());
                        }
                    });
        }

        /**
         * Cancels every notification this app has posted, not just those started by the page.
         */
        @JavascriptInterface
        public void clearNotifications()
        {
            NotificationManager manager = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
            manager.cancelAll();
        }

        /**
         * True below Android 8.0 (API 26), where sound is set per notification; from 8.0 sound
         * belongs to the notification channel.
         */
        @JavascriptInterface
        public boolean isNotificationSoundConfigurable()
        {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
        }

        /**
         * The window token comes from the WebView, so this hides a keyboard shown for that window.
         */
        @JavascriptInterface
        public void hideSoftKeyboard() {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(webViewWrapper.getView().getWindowToken(), 0);
        }

        /**
         * The two overloads let the page send an event with or without a numeric value.
         */
        @JavascriptInterface
        public void sendAnalyticsEvent(String category, String action, String label){
            mAnalytics.sendAnalyticsEvent(category, action, label);
        }

        @JavascriptInterface
        public void sendAnalyticsEvent(String category, String action, String label, double value){
            mAnalytics.sendAnalyticsEvent(category, action,label, value);
        }

        @JavascriptInterface
        public void sendEngagementEvent(String eventName) {
            ValdanexApplication.sendEngagementEvent(context, eventName);
        }

        /**
         *
         * Geofencing channels
         */
        @JavascriptInterface
        public void checkLocationPermissions(final String callbackId) {
            // Same pattern as the migration request: the listener is stored before the dispatcher
            // call, and locationPermissionGranted or locationPermissionDenied complete it with an
            // unquoted boolean.
            currentLocationPermissionListener = new PendingResult<Boolean>() {
                @Override
                public void finishWithResult(Boolean argument) {
                    invokeCallback(callbackId, Boolean.toString(argument));
                }
            };
            MainActivityPermissionsDispatcher.locationPermissionGrantedWithCheck(MainActivity.this);
        }

        @JavascriptInterface
        public void areLocationServicesEnabled(final String callbackId) {
            LocationServiceState locationServiceState = new LocationServiceState(context);

            // All three must be on: GPS, network-based location and high-accuracy mode; any one
            // off gives false.
            boolean enabled = locationServiceState.gpsEnabled
                    && locationServiceState.networkEnabled
                    && locationServiceState.highAccuracyEnabled;
            invokeCallback(callbackId, Boolean.toString(enabled));
        }

        @JavascriptInterface
        public void getLocationServicesWarningMessage(final String callbackId) {
            LocationServiceState locationServiceState = new LocationServiceState(context);

            // The doubled backslashes leave a backslash and an n in the Java string; JSONObject
            // escapes the backslash again, and reading the single-quoted literal removes one
            // level, leaving \n escapes that a JSON parse turns into newlines. With every service
            // on, only the header line is sent.
            String warningMessage = "Geofencing needs some additional location services to be enabled to function properly:\\n\\n";
            if (!locationServiceState.gpsEnabled) {
                warningMessage += "* GPS is not enabled.\\n";
            }
            if (!locationServiceState.networkEnabled) {
                warningMessage += "* Network-based location is not enabled.\\n";
            }
            if (!locationServiceState.highAccuracyEnabled) {
                warningMessage += "* High accuracy location mode is not enabled.\\n\\n";
            }
            JSONObject outputJSON = new JSONObject();
            try {
                outputJSON.put("message", warningMessage);
            }
            catch (JSONException e) {
                Log.e("myValdanexMobile", "Failed to create JSON from getLocationServicesWarningMessage");
                // On this path the page receives an object literal instead of the quoted JSON
                // string sent on success.
                invokeCallback(callbackId, "{\"message\":null}");
                return;
            }
            String output = outputJSON.toString();
            // The JSON text is wrapped in single quotes so it arrives as a string.
            invokeCallback(callbackId, "'" + output + "'");
        }

        @JavascriptInterface
        public void getCurrentPosition(final String callbackId) {
            FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
            // getLastLocation returns a cached fix and can yield null, for example when no fix
            // exists yet; the null, JSON and task-failure paths all answer with an empty object
            // literal, so the callback is invoked on every task outcome.
            fusedLocationProviderClient.getLastLocation()
                    .addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            if (location == null) {
                                Log.e("myValdanexMobile", "Last known location was null in getCurrentPosition.");
                                invokeCallback(callbackId, "{}");
                                return;
                            }
                            double longitude = location.getLongitude();
                            double latitude = location.getLatitude();
                            JSONObject outputJSON = new JSONObject();
                            try {
                                outputJSON.put("latitude", latitude);
                                outputJSON.put("longitude", longitude);
                            }
                            catch (JSONException e) {
                                Log.e("myValdanexMobile", "Failed to create JSON from getCurrentPosition");
                                invokeCallback(callbackId, "{}");
                                return;
                            }
                            String output = outputJSON.toString();
                            // Passed as an object literal, such as
                            // {"latitude":51.5,"longitude":-0.12}, not as a quoted string.
                            invokeCallback(callbackId, output);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.e("myValdanexMobile", "Failed to get last location in getCurrentPosition");
                            invokeCallback(callbackId, "{}");
                            e.printStackTrace();
                        }
                    });
        }

        @JavascriptInterface
        public void openAppSettings() {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.valdanex.tablet"));
            // NEW_TASK lets the settings screen start from the stored context; the same flag is
            // used for both other settings screens.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        @JavascriptInterface
        public void openLocationServiceSettings() {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        @JavascriptInterface
        public void openGeneralSettings() {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        @JavascriptInterface
        public void setGeofences(String jsonString) {
            // The whole array is parsed before the manager is touched: one element missing a field
            // or with a non-integer radius logs the input and returns without calling
            // setGeofences. Latitude and longitude are read as strings, radius as an int, and an
            // empty array passes an empty list.
            ArrayList<SimpleGeofence> simpleGeofences = new ArrayList<>();
            try {
                JSONArray geofenceJSONArray = new JSONArray(jsonString);
                for (int i = 0; i < geofenceJSONArray.length(); i++) {
                    JSONObject jsonObject = geofenceJSONArray.getJSONObject(i);

                    SimpleGeofence simpleGeofence =
                        new SimpleGeofence(
                            jsonObject.getString("id"),
                            jsonObject.getString("name"),
                            jsonObject.getString("latitude"),
                            jsonObject.getString("longitude"),
                            jsonObject.getInt("radius"),
                            jsonObject.getString("hrefAcknowledge"),
                            jsonObject.getString("hrefEnter"),
                            jsonObject.getString("hrefExit")
                        );
                    simpleGeofences.add(simpleGeofence);
                }
            }
            catch (JSONException e) {
                Log.e("myValdanexMobile", "setGeofences called with invalid JSON: " + jsonString);
                return;
            }
            geofenceManager.setGeofences(simpleGeofences);
        }

        @JavascriptInterface
        public void startGeofenceService() {
            geofenceManager.startGeofenceService();
        }

        @JavascriptInterface
        public void stopGeofenceService() {
            geofenceManager.stopGeofenceService();
        }

        /**
         * Returned synchronously as the method's value instead of through a callback.
         */
        @JavascriptInterface
        public String getGeofenceCrossings() {
            return geofenceManager.getGeofenceCrossingsAsJSON();
        }

        /**
         *
         * Return true if this platform has the provided application installed. Identifies
         * the application by an applicationHandle value which is unique to this project,
         * rather than exposing system-specific strings like the package name.
         *
         * @param applicationHandle "nest" = the Nest app.
         * @return true if the application is installed, false otherwise or for unknown handles.
         */
        @JavascriptInterface
        public boolean hasAppInstalled(String applicationHandle) {
            if (applicationHandle.equals("nest")) {
                return InstalledApplicationChecker.isAppInstalled(context, InstalledApplicationChecker.NEST_PACKAGE_NAME);
            }
            else {
                // Don't recognize this application handle.
                return false;
            }
        }

        /**
         * Results arrive later through the listener set in initializeWifiNetworkManager, which
         * receives this callback id.
         */
        @JavascriptInterface
        public void wifiScan(final String callbackId) {
            wiFiNetworkManager.startScan(callbackId);
        }

        /**
         * Takes no callback id, so the page gets no result from this call.
         */
        @JavascriptInterface
        public void connectToWifiNetwork(String ssid, String password) {
            wiFiNetworkManager.connectToWifiNetwork(ssid, password);
        }

        /**
         * Biometrics methods
         */
        @JavascriptInterface
        public boolean isBiometricAuthAvailable()
        {
            // False when the SDK lacked support and biometrics was never created.
            return biometrics != null && biometrics.isBiometricAuthAvailable();
        }

        @JavascriptInterface
        public void authenticateWithBiometrics(final String callbackId) {
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // With no biometrics object the call returns silently and the page's callback
                    // never fires.
                    if (biometrics == null) {
                        return;
                    }

                    biometrics.startAuth(new Biometrics.OnAuthCompleteListener() {
                        public void onAuthComplete(boolean success, boolean wasIntentionallyCancelled) {
                            JSONObject jsonObj = new JSONObject();
                            try {
                                jsonObj.put("success", success);
                                jsonObj.put("wasIntentionallyCancelled", wasIntentionallyCancelled);
                            }
                            catch (JSONException e) {
                                // It will stringify correctly. Just move on.
                            }
                            // The result object goes inside single quotes without encoding, as in
                            // _invokeCallback('id',
                            // '{"success":true,"wasIntentionallyCancelled":false}'), and
                            // executePlatformJavascript then adds the PlatformInterface prefix.
                            String invocation = "_invokeCallback('" + callbackId+"', '"+jsonObj.toString()+"')";
                            executePlatformJavascript(invocation);
                        }
                    });
                }
            });

        }

        /**
         * Cancels a running biometric authentication, if biometrics are available.
         */
        @JavascriptInterface
        public void cancelBiometricAuthentication() {
            if (biometrics == null) {
                return;
            }
            biometrics.cancelAuth();
        }

        /**
         * Performs an HTTP request natively and passes the URI-encoded JSON result
         * to the given callback.
         */
        @JavascriptInterface
        public void nativeHTTPRequest(final String callbackId, String method, String url, String headers, String body) {
            // Headers arrive as a JSON object string such as {"Accept":"application/json"} and
            // become a string map through Gson.
            Map<String,String> requestHeaders  = new Gson().fromJson(headers, new TypeToken<Map<String, String>>(){}.getType());
            try {
                HTTPFetcher httpFetcher = new HTTPFetcher();
                // The result JSON is URI-encoded before quoting so apostrophes, quotes and line
                // breaks in a response body cannot end the literal; the page receives an encoded
                // string to decode.
                httpFetcher.request(method, url, requestHeaders, body, new PendingResult<HTTPFetcher.HTTPResult>() {
                    @Override
                    public void finishWithResult(HTTPFetcher.HTTPResult result) {
                        try {
                            String json = result.toJSON().toString();
                            String encodedJSON = encodeURIComponent(json);
                            invokeCallback(callbackId, "'"+encodedJSON+"'");
                        }
                        catch (JSONException e) {
                            Log.e("myValdanexMobile", "Failed to create JSON in nativeHTTPRequest");
                            String errorJSON = "{\"error\":true,\"errorDescription\":\"Failed to create JSON from nativeHTTPGet\"}";
                            String encodedErrorJSON = encodeURIComponent(errorJSON);
                            invokeCallback(callbackId,"'"+encodedErrorJSON+"'");
                        }
                    }
                });
            } catch (HTTPFetcher.UnsupportedMethodError e) {
                // An unsupported method is reported through the same callback in the same encoded
                // shape, with error true and the exception message; if that JSON cannot be built,
                // the page hears nothing.
                try {
                    JSONObject errorJSON = new JSONObject();
                    errorJSON.put("error", true);
                    errorJSON.put("errorDescription", e.getMessage());

                    invokeCallback(callbackId, "'" + encodeURIComponent(errorJSON.toString()) + "'");
                } catch (JSONException ignored) {}
            }
        }

        /**
         * Acts as a native timer: the float delay is truncated to long, so 250.9 waits 250 ms. The
         * runnable calls the wrapper directly, bypassing executePlatformJavascript and its
         * readiness check, and invokes the callback with no argument.
         */
        @JavascriptInterface
        public void enqueueIn(final String callbackId, float delayInMilliseconds) {
            enqueueInHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String fullHook = "PlatformInterface._invokeCallback('" + callbackId + "')";
                    webViewWrapper.executeJavascript(fullHook, null);
                }
            }, (long)delayInMilliseconds);
        }

        @JavascriptInterface
        public String encryptStringFor724OpenAuth(String hexKey, String hexMessage) {
           // Turns the hex message into bytes, pads to a multiple of 16, encrypts with AES-128 in
           // ECB mode with the library's padding off, and returns URL-safe Base64. Padding always
           // adds 1 to 16 bytes: 10 input bytes give padding 6 and one 16-byte block, while 16
           // input bytes give padding 16 and 32 bytes.
           int inputLength = hexMessage.length()/2;
           int paddingSize = 16 - inputLength % 16;
           byte[] messageBytes = new byte[inputLength + paddingSize];
           for(int i = 0; i < hexMessage.length(); i = i+2) {
               // Each pair of hex digits becomes one byte, high nibble first, so "1f" gives 0x1F;
               // an odd-length string makes charAt(i+1) throw StringIndexOutOfBoundsException.
               byte b = (byte) ((Character.digit(hexMessage.charAt(i), 16) << 4) + Character.digit(hexMessage.charAt(i+1), 16));
               messageBytes[i/2] = b;
           }
            // The last byte holds the padding size
            final int lastIndex = messageBytes.length - 1;
            // Pad bytes other than the last stay zero; with 10 message bytes, indices 10 to 14
            // hold 0 and index 15 holds 6.
            messageBytes[lastIndex] = (byte)(paddingSize);

            String encryptedBase64 = Encoder.BuilderAES()
                .message(messageBytes)
                .method(AES.Method.AES_ECB_NO_PADDING)
                .key(hexKey)
                .keySize(AES.Key.SIZE_128)
                .encrypt();

            // The library returns standard Base64; decoding and re-encoding with
            // android.util.Base64's URL_SAFE flag swaps '+' and '/' for '-' and '_'.
            byte[] encryptedBytes = Base64.decode(encryptedBase64.getBytes(), android.util.Base64.DEFAULT);

            return new String(Base64.encode(encryptedBytes, android.util.Base64.URL_SAFE));
        }

        //copy text to device clipboard
        @JavascriptInterface
        public boolean copyTextToClipboard(String textToCopy) {
            // Any exception is logged and reported to the page as false; the clip label is fixed
            // and does not affect the copied text.
            try {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("username", textToCopy);
                clipboard.setPrimaryClip(clip);
                return true;
            } catch (Exception e) {
                Log.e("myValdanexMobile", "copyTextToClipboard failed", e);
                return false;
            }
        }
    }
}
