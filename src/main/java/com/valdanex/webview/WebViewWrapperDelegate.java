/*
 * Abstract hooks for JavaScript dialogs and navigation: dialog answers arrive later through
 * PendingResult callbacks, while the navigation decision is returned directly.
 */
package com.valdanex.webview;

import com.valdanex.util.PendingResult;

public abstract class WebViewWrapperDelegate {

    public abstract void onJsAlert(String message, PendingResult<Boolean>  completedCallback);
    public abstract void onJsConfirm(String message, PendingResult<Boolean> completedCallback);
    public abstract void onJsPrompt(String message, PendingResult<String> completedCallback);
    public abstract boolean shouldOverrideUrlLoading(String url);

}
