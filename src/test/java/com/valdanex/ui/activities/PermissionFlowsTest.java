/*
 * Tests bridge calls that depend on runtime permissions: migrating settings stored under a
 * device-id key, asking for location, and saving an image. Each flow requests a permission,
 * answerPermission answers the pending request, and the outcome reaches the page as a
 * PlatformInterface._invokeCallback script read through lastScript. writeLegacyEntry fills the old
 * preferences file as the migration expects to find it. Both the name and the value are encrypted
 * under a key derived from the device id.
 */
package com.valdanex.ui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.draradex.crypto.CryptoUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaScannerConnection;

public class PermissionFlowsTest extends AppTestBase {

    /**
     * Single-quoted JSON exactly as the save callback embeds it in the script.
     */
    private static final String SAVED = "'{\"hasPermission\": true, \"message\": \"Screenshot saved to device.\"}'";
    private static final String NOT_SAVED = "'{\"hasPermission\": false, \"message\": \"Cannot save screenshot without permission to write to device storage.\"}'";

    private void writeLegacyEntry(String deviceId, String name, String value) throws Exception {
        // The key depends on the device id, so the entries can only be read back while the device
        // id is readable.
        String key = CryptoUtils.generateKey(deviceId);
        activity.getSharedPreferences("secure_preferences_device_id", Context.MODE_PRIVATE).edit()
                .putString(CryptoUtils.encrypt(name, key), CryptoUtils.encrypt(value, key)).commit();
    }

    @Test
    public void settingsMigrationAsksForPhoneStateAndMovesTheOldEntries() throws Exception {
        pageReady();
        // With no legacy entry there is nothing to migrate and no permission is needed.
        assertFalse(bridge.needsPermissionToMigrateLocalSettings());
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        writeLegacyEntry("356938035643809", "username", "ann");
        // Once a legacy entry exists, reading the device id becomes necessary.
        assertTrue(bridge.needsPermissionToMigrateLocalSettings());

        bridge.requestPermissionToMigrateLocalSettings("m1");
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answerPermission(false);
        assertEquals("PlatformInterface._invokeCallback('m1', false);", lastScript());
        // A denial migrates nothing.
        assertEquals(null, bridge.getStoredValue("username"));

        bridge.requestPermissionToMigrateLocalSettings("m2");
        answerPermission(true);
        assertEquals("PlatformInterface._invokeCallback('m2', true);", lastScript());
        assertEquals("ann", bridge.getStoredValue("username"));
        // After a successful migration the permission is no longer needed.
        assertFalse(bridge.needsPermissionToMigrateLocalSettings());
    }

    @Test
    public void migrationKeepsValuesSetSinceAndDropsNothingWithoutTheDeviceId() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("42");
        writeLegacyEntry("42", "username", "old");
        writeLegacyEntry("42", "theme", "dark");
        // Set after the legacy entries but before migrating, so this value must win over the
        // legacy "old".
        bridge.setStoredValue("username", "new");
        // The app holds the permission, but the telephony shadow refuses the device id read.
        shadowOf(telephony).setReadPhoneStatePermission(false);
        bridge.requestPermissionToMigrateLocalSettings("m");
        // Without the device id, both legacy entries stay in place rather than being dropped.
        assertEquals(2, activity.getSharedPreferences("secure_preferences_device_id", Context.MODE_PRIVATE).getAll().size());

        shadowOf(telephony).setReadPhoneStatePermission(true);
        bridge.requestPermissionToMigrateLocalSettings("m");
        // username keeps the value set since; theme, absent from the new store, comes over.
        assertEquals("new", bridge.getStoredValue("username"));
        assertEquals("dark", bridge.getStoredValue("theme"));
    }

    @Test
    public void locationPermissionFlowDeniedThenGranted() {
        pageReady();
        bridge.checkLocationPermissions("l1");
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answerPermission(false);
        assertEquals("PlatformInterface._invokeCallback('l1', false);", lastScript());
        bridge.checkLocationPermissions("l2");
        answerPermission(true);
        assertEquals("PlatformInterface._invokeCallback('l2', true);", lastScript());
        // Once the permission is granted, the call answers true without a new request.
        bridge.checkLocationPermissions("l3");
        assertEquals("PlatformInterface._invokeCallback('l3', true);", lastScript());
    }

    @Test
    public void bridgeCallsNeedingAPermissionWorkWhileThePageRunsPaused() {
        pageReady();
        // The activity is paused, yet the request and its callback still complete.
        controller.pause();
        bridge.checkLocationPermissions("l");
        answerPermission(true);
        assertEquals("PlatformInterface._invokeCallback('l', true);", lastScript());
    }

    @Test
    public void saveImageWritesThePictureOnceGrantedAndReportsADenial() throws Exception {
        pageReady();
        // Both attempts use the same image data; only the permission answer differs.
        bridge.saveImage("s1", "data:image/png;base64,iVBORw0KGgo=");
        answerPermission(false);
        assertEquals("PlatformInterface._invokeCallback('s1', " + NOT_SAVED + ");", lastScript());

        bridge.saveImage("s2", "data:image/png;base64,iVBORw0KGgo=");
        answerPermission(true);
        assertEquals("PlatformInterface._invokeCallback('s2', " + SAVED + ");", lastScript());
        File[] pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        // Exactly one picture exists, so the denied attempt wrote nothing.
        assertEquals(1, pictures.length);
        assertTrue(pictures[0].getName().endsWith(".png"));
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, Files.readAllBytes(pictures[0].toPath()));
        // The saved file is handed to the media scanner by its absolute path.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(pictures[0].getAbsolutePath()));
    }
}
