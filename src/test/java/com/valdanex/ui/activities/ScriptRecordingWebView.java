/*
 * Replaces Robolectric's WebView shadow so each script passed to evaluateJavascript is appended to
 * a shared list before the normal shadow handles it.
 */
package com.valdanex.ui.activities;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** ShadowWebView that keeps every script native code evaluates, in order. */
@Implements(WebView.class)
public class ScriptRecordingWebView extends ShadowWebView {

    /**
     * Static, so it spans all WebViews and tests; readers must clear it to see only new scripts.
     */
    static final List<String> SCRIPTS = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        SCRIPTS.add(script);
        super.evaluateJavascript(script, callback);
    }
}
