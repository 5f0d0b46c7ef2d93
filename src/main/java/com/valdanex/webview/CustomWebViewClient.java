/*
 * Decides which navigations leave the WebView. Both platform overloads of shouldOverrideUrlLoading
 * feed one prefix check on the URL string: mailto links open an email chooser, nestmobile links
 * open externally only when the package constant is installed, and http and tel links go to an
 * ACTION_VIEW intent. Returning false, for any other scheme such as file URLs, lets the page load
 * inside the view.
 */
package com.valdanex.webview;

import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valdanex.ui.activities.MainActivity;
import com.valdanex.util.InstalledApplicationChecker;

class CustomWebViewClient extends WebViewClient {

    private final MainActivity mMainActivity;

    CustomWebViewClient(MainActivity activity) {
        super();

        mMainActivity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return shouldOverrideUrlLoading(request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return shouldOverrideUrlLoading(url);
    }

    private boolean shouldOverrideUrlLoading(String url) {
        if (url.startsWith("mailto:")) {
            startEmailActivity(url);
            return true;
        } else if (url.startsWith("nestmobile")){
            if(InstalledApplicationChecker.isAppInstalled(mMainActivity.getApplicationContext(), InstalledApplicationChecker.NEST_PACKAGE_NAME)) {
                launchExternalActivity(url);
            }
            // The link is consumed even when the app is missing, so the WebView neither follows it
            // nor shows an error page.
            return true;
        } else if (url.startsWith("http")){
            launchExternalActivity(url);
            return true;
        } else if (url.startsWith("tel")){
            launchExternalActivity(url);
            return true;
        }

        return false;
    }

    private void startEmailActivity(String url) {
        // Only the recipient and subject are carried into the intent; other mailto fields, such as
        // a body, are not.
        MailTo mailTo = MailTo.parse(url);
        Intent i = new Intent(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
        i.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
        // The message/rfc822 type asks the chooser for apps that handle email messages.
        i.setType("message/rfc822");
        mMainActivity.startActivity(Intent.createChooser(i, "Send Email Using: "));
    }

    private void launchExternalActivity(String url){
        //Parse the url into a Uri
        Uri uri = Uri.parse(url);
        //Create a new intent with the Intent.ACTION_VIEW action and pass it the uri
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        mMainActivity.startActivity(intent);
    }

}
