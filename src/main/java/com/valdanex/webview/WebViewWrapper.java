/*
 * Creates and owns one WebView for a MainActivity: the constructor configures it and installs the
 * custom view and chrome clients, and the other methods pass calls straight to the view. load
 * opens the bundled index page with a platform=android query, so configuration has to be complete
 * before it runs.
 */
package com.valdanex.webview;

import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.valdanex.ui.activities.MainActivity;

public class WebViewWrapper {

    private final WebView mView;

    public WebViewWrapper(MainActivity activity) {
        mView = new WebView(activity);

        WebSettings settings = mView.getSettings();

        settings.setJavaScriptEnabled(true);
        // explicitly set required settings
        settings.setMediaPlaybackRequiresUserGesture(false);
        // file pages keep the same-origin restriction; the page's HTTP goes through the bridge
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        // explicitly set sane defaults
        settings.setTextZoom(100);

        mView.setWebViewClient(new CustomWebViewClient(activity));
        mView.setWebChromeClient(new CustomWebChromeClient(activity));
    }

    public View getView() {
        return mView;
    }

    public void addJavascriptInterface(Object object, String name) {
        mView.addJavascriptInterface(object, name);
    }

    public void pauseTimers() {
        mView.pauseTimers();
    }

    public void resumeTimers() {
        mView.resumeTimers();
    }

    public void onDestroy() {
        // Releases the view's resources; call it last, since the wrapper still holds the destroyed
        // view.
        mView.destroy();
    }

    public void executeJavascript(String source, ValueCallback<String> resultCallback) {
        // Must be called on the UI thread; the callback receives the script's result as a JSON
        // string.
        mView.evaluateJavascript(source, resultCallback);
    }

    public void enableDebugging() {
        // A static setting, so it applies to every WebView in the process, not just this one.
        WebView.setWebContentsDebuggingEnabled(true);
    }

    public void load() {
        mView.loadUrl("file:///android_asset/www/index.html?platform=android");
    }

}
