/*
 * Drives MainActivity's JavaScript bridge under Robolectric. Each test calls bridge methods or
 * lifecycle steps, then checks either the platform state the shadows record or the script the
 * activity sends to the page, read through lastScript after the main looper runs. Tests that
 * expect scripts call pageReady first, since the bootstrap test shows that a script sent before it
 * is dropped. Callback scripts return the page's id as the first argument of
 * PlatformInterface._invokeCallback.
 */
package com.valdanex.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import com.valdanex.secure_preferences.SecurePreferences;

import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONTokener;
import org.junit.Test;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

public class BridgeJobsTest extends AppTestBase {

    @Test
    public void startLoadsThePageWithTheBridgeHiddenUntilShown() {
        // The page loads from the app's assets with an android platform query and stays invisible
        // until the page asks to be shown.
        assertEquals("file:///android_asset/www/index.html?platform=android", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertTrue(bridge != null);
    }

    @Test
    public void startKeepsTheFilePageToItsOwnOrigin() {
        // Both file-URL access settings are off, so scripts in the file page cannot reach other
        // file URLs or other origins.
        assertFalse(webView.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void bootstrapShowsHidesAndSendsPlatformAttributesOnlyOnceReady() {
        bridge.setPlatformAttributes();
        assertTrue("dropped before notifyScriptInterfaceReady", scripts.isEmpty());
        pageReady();
        bridge.showWebView();
        assertEquals(View.VISIBLE, webView.getVisibility());
        bridge.hideWebView();
        assertEquals(View.INVISIBLE, webView.getVisibility());
        bridge.setPlatformAttributes();
        bridge.setPlatformAttributes();
        idle();
        // Twenty scripts arrive in all, with the UUID call at index 7 and again at 17, ten later.
        // The two calls therefore send the same sequence, and the UUID is kept between them.
        assertEquals(20, scripts.size());
        assertTrue(scripts.contains("PlatformInterface.setAppUriScheme('tranehometablet');"));
        assertTrue(scripts.contains("PlatformInterface.setAppVersion('5.12.0');"));
        assertTrue(scripts.get(7).startsWith("PlatformInterface.setDeviceUUID('"));
        assertEquals("device UUID is kept", scripts.get(7), scripts.get(17));
    }

    @Test
    public void storedValuesSurviveANewSecurePreferencesAndAreStoredEncrypted() {
        // The raw preferences dump must contain neither the key name nor the value, so both are
        // stored encrypted; a new SecurePreferences on the same activity still reads them back.
        bridge.setStoredValue("token", "s3cret-value");
        bridge.setStoredValue("other", "2");
        idle();
        assertEquals("s3cret-value", bridge.getStoredValue("token"));
        assertEquals("s3cret-value", new SecurePreferences(activity).getString("token", null));
        String raw = activity.getSharedPreferences("secure_preferences", Context.MODE_PRIVATE).getAll().toString();
        assertFalse(raw, raw.contains("token") || raw.contains("s3cret"));

        // Clearing one key leaves the others in place, and clearStoredValues then removes the
        // rest.
        bridge.clearStoredValue("token");
        assertNull(bridge.getStoredValue("token"));
        assertEquals("2", bridge.getStoredValue("other"));
        bridge.clearStoredValues();
        assertNull(bridge.getStoredValue("other"));
    }

    @Test
    public void storedValueSetOnTheBridgeThreadIsReadBackAtOnce() throws Exception {
        final String[] read = new String[1];
        // Runs the calls on a thread named like WebView's JavaBridge thread, where bridge methods
        // normally run. The value set there must be readable at once, before any main-looper work.
        Thread javaBridge = new Thread(() -> {
            bridge.setStoredValue("token", "new");
            read[0] = bridge.getStoredValue("token");
            bridge.setStoredValue("other", "2");
            bridge.clearStoredValue("other");
        }, "JavaBridge");
        javaBridge.start();
        javaBridge.join();
        // Once posted work has run, the key that was set and then cleared must still be absent, so
        // the order of the two calls is kept.
        idle();
        assertEquals("new", read[0]);
        assertNull("set, then cleared", bridge.getStoredValue("other"));
    }

    @Test
    public void lifecycleAndBackKeyReachThePage() {
        pageReady();
        // Each lifecycle step sends its own trigger; stop also hides the WebView as GONE, unlike
        // hideWebView's INVISIBLE.
        controller.pause();
        assertEquals("PlatformInterface.triggerAppPause();", lastScript());
        controller.stop();
        assertEquals("PlatformInterface.triggerAppStop();", lastScript());
        assertEquals(View.GONE, webView.getVisibility());
        controller.restart();
        assertEquals("PlatformInterface.triggerAppRestart();", lastScript());
        controller.start().resume();
        assertEquals("PlatformInterface.triggerAppResume();", lastScript());
        // onKeyDown returns true for back, consuming the key, and forwards it to the page instead.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("PlatformInterface.triggerBackButton();", lastScript());
    }

    @Test
    public void postedNotificationBecomesABannerWhileResumed() {
        pageReady();
        // The message is percent-encoded, with spaces as %20 and quotes as %27, to sit inside the
        // double-quoted argument. While the activity is paused, a posted notification sends no
        // script.
        MainActivity.postNotification(new com.valdanex.messaging.Notification("Door open & 'left'"));
        assertEquals("PlatformInterface.bannerMessage(\"Door%20open%20%26%20%27left%27\");", lastScript());
        controller.pause();
        scripts.clear();
        MainActivity.postNotification(new com.valdanex.messaging.Notification("later"));
        assertNull(lastScript());
    }

    @Test
    public void pushTokenAndNotifications() {
        pageReady();
        // The token callback carries a non-empty value with no single quote inside the quoted
        // argument.
        bridge.obtainPushNotificationToken();
        String script = lastScript();
        assertTrue(script, script.matches("PlatformInterface\\.triggerNotificationTokenObtained\\('[^']+'\\);"));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(1, new Notification.Builder(activity, "c").setContentTitle("x").build());
        // clearNotifications cancels notifications the app has already posted through the
        // notification manager.
        bridge.clearNotifications();
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        assertFalse(bridge.isNotificationSoundConfigurable());
    }

    @Test
    public void analyticsAndEngagementEventsAreLogged() {
        // Events are checked through the lines written under the analytics log tag, one line per
        // call. Each line gives the category as the event name, then the action, the label and the
        // optional value.
        bridge.sendAnalyticsEvent("thermostat", "set", "living room");
        bridge.sendAnalyticsEvent("thermostat", "set", "hall", 21.5);
        bridge.sendEngagementEvent("opened_schedule");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAnalytics");
        assertEquals(3, logs.size());
        assertTrue(logs.get(0).msg, logs.get(0).msg.matches("logEvent thermostat .*action=set.*") && logs.get(0).msg.contains("label=living room"));
        assertTrue(logs.get(1).msg, logs.get(1).msg.contains("value=21.5"));
        assertTrue(logs.get(2).msg.startsWith("logEvent opened_schedule"));
    }

    @Test
    public void locationServicesStateAndWarning() {
        pageReady();
        // With GPS off the answer is false even though network is on, and the warning names only
        // GPS.
        providers(true, true);
        bridge.areLocationServicesEnabled("a");
        assertEquals("PlatformInterface._invokeCallback('a', true);", lastScript());
        providers(false, true);
        bridge.areLocationServicesEnabled("b");
        assertEquals("PlatformInterface._invokeCallback('b', false);", lastScript());
        bridge.getLocationServicesWarningMessage("c");
        String script = lastScript();
        assertTrue(script, script.startsWith("PlatformInterface._invokeCallback('c', '{\"message\":\"Geofencing needs")
                && script.contains("GPS is not enabled") && !script.contains("Network-based"));
    }

    private void providers(boolean gps, boolean network) {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
    }

    @Test
    public void currentPositionIsTheNewestFixOrEmpty() {
        pageReady();
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // With permission granted but no fix yet, the callback receives an empty object rather
        // than an error.
        bridge.getCurrentPosition("p");
        assertEquals("PlatformInterface._invokeCallback('p', {});", lastScript());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.5);
        fix.setLongitude(-75.25);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Once a fix is known, only its latitude and longitude are sent, as a JSON object.
        shadowOf(lm).simulateLocation(fix);
        bridge.getCurrentPosition("q");
        assertEquals("PlatformInterface._invokeCallback('q', {\"latitude\":40.5,\"longitude\":-75.25});", lastScript());
    }

    @Test
    public void settingsScreensOpen() {
        // Application details open on this app's own package URI; the other two calls open generic
        // settings screens.
        bridge.openAppSettings();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals(Uri.parse("package:com.valdanex.tablet"), intent.getData());
        bridge.openLocationServiceSettings();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        bridge.openGeneralSettings();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void hasAppInstalledKnowsOnlyNest() {
        // The bridge takes a short name, not a package id. The short name reads false until its
        // mapped package is installed, and passing the package id itself gives false.
        assertFalse(bridge.hasAppInstalled("nest"));
        PackageInfo nest = new PackageInfo();
        nest.packageName = "com.nest.android";
        shadowOf(activity.getPackageManager()).installPackage(nest);
        assertTrue(bridge.hasAppInstalled("nest"));
        assertFalse(bridge.hasAppInstalled("com.nest.android"));
    }

    @Test
    public void wifiScanSendsTheNamedNetworksAndConnectAddsTheNetwork() throws Exception {
        pageReady();
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The SSIDs include a double quote, a backslash and one empty name. The empty one is
        // dropped, and the others pass through both the string-literal and JSON layers intact.
        shadowOf(wifi).setScanResults(Arrays.asList(scanResult("Casa \"Azul\""), scanResult(""), scanResult("Lab\\Net"), scanResult("Office")));
        bridge.wifiScan("w");
        String script = lastScript(), call = "PlatformInterface._invokeCallback('w', ";
        assertTrue(script, script.startsWith(call) && script.endsWith(");"));
        // the second argument is a string literal holding the JSON list
        JSONArray names = new JSONArray((String) new JSONTokener(script.substring(call.length(), script.length() - 2)).nextValue());
        assertEquals("[Casa \"Azul\", Lab\\Net, Office]", Arrays.asList(names.getString(0), names.getString(1), names.getString(2)).toString());
        assertEquals(3, names.length());

        // The SSID is stored as given, quotes included, and the added network, id 0, is enabled.
        bridge.connectToWifiNetwork("\"Home\"", "\"pass\"");
        assertEquals("\"Home\"", wifi.getConfiguredNetworks().get(0).SSID);
        assertEquals(Integer.valueOf(0), shadowOf(wifi).getLastEnabledNetwork().first);
        // a network that cannot be added leaves the current one enabled
        shadowOf(wifi).setAddNetworkFailure();
        bridge.connectToWifiNetwork("\"Guest\"", "bad");
        assertEquals(Integer.valueOf(0), shadowOf(wifi).getLastEnabledNetwork().first);
    }

    private static ScanResult scanResult(String ssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        return result;
    }

    @Test
    public void biometricsSucceedOrReportCancelling() {
        pageReady();
        ((org.robolectric.shadows.ShadowBiometricManager) org.robolectric.shadow.api.Shadow.extract(activity.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        // The biometric shadow above is told the device can authenticate, so availability reads
        // true and prompts can run.
        assertTrue(bridge.isBiometricAuthAvailable());
        bridge.authenticateWithBiometrics("b1");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals("PlatformInterface._invokeCallback('b1', '{\"success\":true,\"wasIntentionallyCancelled\":false}');", lastScript());
        // Cancelling from the page and a user cancel both report wasIntentionallyCancelled true,
        // while a lockout error reports false; each result arrives as a JSON string literal.
        bridge.authenticateWithBiometrics("b2");
        bridge.cancelBiometricAuthentication();
        assertEquals("PlatformInterface._invokeCallback('b2', '{\"success\":false,\"wasIntentionallyCancelled\":true}');", lastScript());
        bridge.authenticateWithBiometrics("b3");
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "user");
        assertEquals("PlatformInterface._invokeCallback('b3', '{\"success\":false,\"wasIntentionallyCancelled\":true}');", lastScript());
        bridge.authenticateWithBiometrics("b4");
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked");
        assertEquals("PlatformInterface._invokeCallback('b4', '{\"success\":false,\"wasIntentionallyCancelled\":false}');", lastScript());
    }

    @Test
    public void encryptStringFor724OpenAuthIsPaddedAes128EcbInUrlSafeBase64() throws Exception {
        String key = "000102030405060708090a0b0c0d0e0f";
        // Key bytes 0 to 15 are built to match the hex key string, and using ECB with no padding
        // lets the test add the padding by hand.
        byte[] keyBytes = new byte[16];
        for (int i = 0; i < 16; i++) keyBytes[i] = (byte) i;
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));

        // 3 bytes: 13 bytes of padding, the last one holding the count
        byte[] padded = new byte[16];
        // Input hex cafe01 is 3 bytes, so bytes 3 to 15 are padding: zeros except the last, which
        // holds 13. The expected result is URL-safe base64 followed by a newline.
        padded[0] = (byte) 0xca; padded[1] = (byte) 0xfe; padded[2] = 0x01; padded[15] = 13;
        assertEquals(java.util.Base64.getUrlEncoder().encodeToString(aes.doFinal(padded)) + "\n",
                bridge.encryptStringFor724OpenAuth(key, "cafe01"));

        // a whole block gets a whole block of padding
        byte[] block = new byte[32];
        // Sixteen 0x11 bytes fill one block exactly, so a second block of zeros ending in 16 is
        // added.
        for (int i = 0; i < 16; i++) block[i] = (byte) 0x11;
        block[31] = 16;
        assertEquals(java.util.Base64.getUrlEncoder().encodeToString(aes.doFinal(block)) + "\n",
                bridge.encryptStringFor724OpenAuth(key, "11111111111111111111111111111111"));
    }

    @Test
    public void smallUiCalls() {
        pageReady();
        // keepScreenOn and allowScreenDimming turn the WebView's keep-screen-on flag on and off.
        bridge.keepScreenOn();
        assertTrue(webView.getKeepScreenOn());
        bridge.allowScreenDimming();
        assertFalse(webView.getKeepScreenOn());
        bridge.hideSoftKeyboard();
        assertTrue(bridge.copyTextToClipboard("user@example.com"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("user@example.com", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // enqueueIn delays the callback by the given milliseconds: idling without advancing the
        // clock leaves it pending, and advancing 500 ms runs it. This callback script has no
        // second argument.
        bridge.enqueueIn("later", 500f);
        idle();
        assertNotEquals("PlatformInterface._invokeCallback('later')", lastScript());
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("PlatformInterface._invokeCallback('later')", lastScript());
        // Enabling remote debugging tells the user through a banner.
        bridge.enableRemoteDebugging();
        assertEquals("PlatformInterface.bannerMessage(\"Remote%20debugging%20enabled.\");", lastScript());
        // exitApp finishes the activity.
        bridge.exitApp();
        assertTrue(activity.isFinishing());
    }
}
