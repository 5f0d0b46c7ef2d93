/*
 * Gates three MainActivity actions behind runtime permissions: saving an image needs external
 * storage write, preference migration needs phone state, and the location callback needs fine
 * location. Each ...WithCheck method runs the action at once when the permission is held, and
 * otherwise asks the system under its own request code. MainActivity must forward its permission
 * result to onRequestPermissionsResult, which maps the code back to the granted or denied
 * callback. Only the image save keeps a pending request, because it has to replay its base64 data
 * after the grant arrives.
 */
package com.valdanex.ui.activities;

import android.os.Build;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class MainActivityPermissionsDispatcher {

    /**
     * Request codes 0 to 2 tell the prompts apart; they must stay distinct and match the cases in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_SAVEIMAGE = 0;
    private static final int REQUEST_MIGRATEPREFERENCES = 1;
    private static final int REQUEST_LOCATIONPERMISSIONGRANTED = 2;

    /**
     * One shared static slot: a second save requested before the first result arrives replaces the
     * first one's data.
     */
    private static GrantableRequest PENDING_SAVEIMAGE;

    private static final String[] PERMISSION_SAVEIMAGE = {"android.permission.WRITE_EXTERNAL_STORAGE"};

    private static final String[] PERMISSION_MIGRATEPREFERENCES = {"android.permission.READ_PHONE_STATE"};

    private static final String[] PERMISSION_LOCATIONPERMISSIONGRANTED = {"android.permission.ACCESS_FINE_LOCATION"};

    private MainActivityPermissionsDispatcher() {}

    static void saveImageWithCheck(MainActivity target, String base64Data) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SAVEIMAGE)) {
            target.saveImage(base64Data);
        } else {
            // The data is stored now because requestPermissions returns at once and the answer
            // comes later through onRequestPermissionsResult.
            PENDING_SAVEIMAGE = new SaveImagePermissionRequest(target, base64Data);
            ActivityCompat.requestPermissions(target, PERMISSION_SAVEIMAGE, REQUEST_SAVEIMAGE);
        }
    }

    static void migratePreferencesWithCheck(final MainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_MIGRATEPREFERENCES)) {
            target.migratePreferences();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_MIGRATEPREFERENCES, REQUEST_MIGRATEPREFERENCES);
        }
    }

    static void locationPermissionGrantedWithCheck(final MainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_LOCATIONPERMISSIONGRANTED)) {
            target.locationPermissionGranted();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_LOCATIONPERMISSIONGRANTED, REQUEST_LOCATIONPERMISSIONGRANTED);
        }
    }

    /**
     * Codes other than 0 to 2 reach default and are ignored, so results for the activity's other
     * prompts can be passed through unchanged.
     */
    static void onRequestPermissionsResult(MainActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SAVEIMAGE:
                // When the app targets below Android 6.0, the current permission state is checked
                // directly; if it is not held the denied callback runs and grantResults is not
                // consulted.
                if (target.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(target, PERMISSION_SAVEIMAGE)) {
                    target.externalStoragePermissionDenied();
                    return;
                }
                // Treated as granted only when every entry in grantResults is granted.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    GrantableRequest request = PENDING_SAVEIMAGE;
                    // With no pending request there is no data to replay, so a grant then saves
                    // nothing.
                    if (request != null) {
                        request.grant();
                    }
                } else {
                    target.externalStoragePermissionDenied();
                }
                // Cleared after either outcome so a later result cannot replay an earlier image.
                PENDING_SAVEIMAGE = null;
                return;
            case REQUEST_MIGRATEPREFERENCES:
                if (target.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(target, PERMISSION_MIGRATEPREFERENCES)) {
                    target.migratePreferencesDenied();
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.migratePreferences();
                } else {
                    target.migratePreferencesDenied();
                }
                return;
            case REQUEST_LOCATIONPERMISSIONGRANTED:
                if (target.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(target, PERMISSION_LOCATIONPERMISSIONGRANTED)) {
                    target.locationPermissionDenied();
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.locationPermissionGranted();
                } else {
                    target.locationPermissionDenied();
                }
                return;
            default:
                break;
        }
    }

    /**
     * Holds one deferred image save. The activity is held weakly so the static pending slot does
     * not keep a destroyed activity alive, and each method returns without effect once it has been
     * collected.
     */
    private static final class SaveImagePermissionRequest implements GrantableRequest {

        private final WeakReference<MainActivity> weakTarget;

        private final String base64Data;

        private SaveImagePermissionRequest(MainActivity target, String base64Data) {
            this.weakTarget = new WeakReference<>(target);
            this.base64Data = base64Data;
        }

        @Override
        public void proceed() {
            MainActivity target = weakTarget.get();
            if (target == null) {
                return;
            }
            // Asks again under the same request code, so the answer returns to the
            // REQUEST_SAVEIMAGE case.
            ActivityCompat.requestPermissions(target, PERMISSION_SAVEIMAGE, REQUEST_SAVEIMAGE);
        }

        @Override
        public void cancel() {
            MainActivity target = weakTarget.get();
            if (target == null) {
                return;
            }
            target.externalStoragePermissionDenied();
        }

        @Override
        public void grant() {
            MainActivity target = weakTarget.get();
            if (target == null) {
                return;
            }
            target.saveImage(base64Data);
        }
    }
}
