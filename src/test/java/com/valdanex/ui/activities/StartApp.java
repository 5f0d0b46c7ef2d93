package com.valdanex.ui.activities;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's start under Robolectric (README: "Start the app"); not a test. Runs MainActivity with
 * the manifest's application class, does what the page does on load (Robolectric runs no
 * JavaScript), and prints the screen and what the page received.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() {
        View container = (View) webView.getParent();
        ShadowWebView page = shadowOf(webView);

        bridge.notifyScriptInterfaceReady();
        bridge.setPlatformAttributes();
        bridge.showWebView();

        StringBuilder out = new StringBuilder("\n=== Valdanex app under Robolectric ===\n");
        out.append("application:  ").append(RuntimeEnvironment.getApplication().getClass().getName()).append('\n');
        out.append("activity:     ").append(activity.getClass().getName()).append('\n');
        out.append("screen:       ").append(container.getClass().getSimpleName()).append(" webViewContainer holding ")
                .append(webView.getClass().getSimpleName())
                .append(webView.getVisibility() == View.VISIBLE ? " (visible)" : " (hidden)").append('\n');
        out.append("page URL:     ").append(page.getLastLoadedUrl()).append('\n');
        out.append("bridge:       AndroidAppInterface -> ").append(bridge.getClass().getName()).append('\n');
        out.append("scripts run:\n");
        for (String script : scripts) {
            out.append("  ").append(script).append('\n');
        }
        System.out.println(out);
    }
}
