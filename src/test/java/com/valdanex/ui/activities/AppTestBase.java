package com.valdanex.ui.activities;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.valdanex.tablet.R;

import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** MainActivity as Robolectric builds it, its WebView, and the bridge object the WebView holds. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecordingWebView.class)
public abstract class AppTestBase {

    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;
    MainActivity.WebAppInterface bridge;
    final List<String> scripts = ScriptRecordingWebView.SCRIPTS;

    @Before
    public void startApp() {
        scripts.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = (WebView) ((LinearLayout) activity.findViewById(R.id.webViewContainer)).getChildAt(0);
        bridge = (MainActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("AndroidAppInterface");
    }

    /** Readies the bridge as the page does on load, so native calls reach the page. */
    void pageReady() {
        bridge.notifyScriptInterfaceReady();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last script native code ran, after what is posted has run. */
    String lastScript() {
        idle();
        return scripts.isEmpty() ? null : scripts.get(scripts.size() - 1);
    }

    /** Answers the activity's last permission request as the user would. */
    void answerPermission(boolean grant) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, grant ? 0 : -1);
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // delivered the way the system delivers it, which also ends the request in flight
        android.content.Intent answer = new android.content.Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, -1, answer);
    }
}
