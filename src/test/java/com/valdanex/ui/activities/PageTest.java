/*
 * Covers how the page's host activity handles the outside world: custom-scheme deep links, links
 * clicked in the page, and JavaScript alert, confirm and prompt dialogs. openLink follows the
 * system path from the manifest-resolved link activity into the already running MainActivity.
 * After each link, the script the page receives is checked. Dialogs are answered with click or
 * cancelDialog, and Answer captures the JsResult each one completes.
 */
package com.valdanex.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJsResult;

public class PageTest extends AppTestBase {

    /** Opens a tranehometablet:// link as the system does and hands the forward to the running MainActivity. */
    private Intent openLink(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        // The manifest must route the BROWSABLE VIEW intent to CallBySchemeLink.
        assertEquals(CallBySchemeLink.class.getName(), activity.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        CallBySchemeLink linkActivity = Robolectric.buildActivity(CallBySchemeLink.class, view).create().get();
        // The link activity finishes at once and only forwards the intent to MainActivity.
        assertTrue(linkActivity.isFinishing());
        Intent forward = shadowOf(linkActivity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), forward.getComponent().getClassName());
        // Delivers the forward to the existing activity as a new intent instead of starting a
        // fresh one.
        controller.newIntent(forward);
        return forward;
    }

    @Test
    public void deepLinksReachTheRunningMainActivity() throws Exception {
        // singleTask launch mode is what lets the forward reach the running instance.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, activity.getPackageManager()
                .getActivityInfo(new ComponentName(activity, MainActivity.class), 0).launchMode);
        pageReady();
        openLink("tranehometablet://acceptgrant?code=ab%22c&state=homeowner");
        // %22 decodes to a double quote, which must be escaped inside the JavaScript string
        // literal: code ab"c becomes "ab\"c".
        assertEquals("PlatformInterface.acceptGrant(\"ab\\\"c\",\"homeowner\");", lastScript());
        // Cleared so the next null check sees only what the next link causes.
        scripts.clear();
        openLink("tranehometablet://app");
        // The app host runs no script.
        assertNull(lastScript());
        openLink("tranehometablet://somewhere/else");
        // Any other host sends the page to the upgrade route.
        assertEquals("PlatformInterface.routeToUpgradePage();", lastScript());
        scripts.clear();
        openLink("tranehometablet://acceptgrant?code=only");
        // acceptgrant without a state parameter runs nothing.
        assertNull(lastScript());
    }

    @Test
    public void pageLinksLeaveTheWebViewExceptOwnPages() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // mailto opens a chooser wrapping an email intent whose recipient and subject come from
        // the link.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:help@example.com?subject=Hi"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("help@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Web and phone links leave the WebView as plain VIEW intents carrying the same Uri.
        for (String url : new String[]{"https://example.com/a", "tel:5551234"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse(url), view.getData());
        }
        // The link is still consumed when no app handles it; nothing is started.
        assertTrue(client.shouldOverrideUrlLoading(webView, "nestmobile://home"));
        assertNull("Nest is not installed", shadowOf(activity).getNextStartedActivity());
        // Pages under the app's own asset folder return false, so the WebView loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/www/other.html"));
    }

    /**
     * Keeps the JsResult most recently completed through this receiver; a reused receiver holds
     * only the latest.
     */
    private static class Answer implements JsResult.ResultReceiver {
        JsResult result;

        @Override
        public void onJsResultComplete(JsResult result) {
            this.result = result;
        }
    }

    private static void click(int button) {
        // Acts on the most recently shown dialog, so it must follow the call that opened it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        idle();
    }

    private static void cancelDialog() {
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
    }

    @Test
    public void alertConfirmAndPromptBecomeNativeDialogs() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        Answer alert = new Answer();
        assertTrue(chrome.onJsAlert(webView, "", "Saved", new JsResult(alert)));
        assertEquals("Saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        cancelDialog();
        // Cancelling an alert still confirms it, so the page never sees an alert as refused.
        assertTrue("cancelling an alert confirms it", alert.result.getResult());

        Answer confirm = new Answer();
        JsResult declined = new JsResult(confirm);
        chrome.onJsConfirm(webView, "", "Delete?", declined);
        click(DialogInterface.BUTTON_NEGATIVE);
        // A declined confirm is checked through the shadow's record of the cancel.
        assertTrue(((ShadowJsResult) Shadow.extract(declined)).wasCancelled());
        chrome.onJsConfirm(webView, "", "Delete?", new JsResult(confirm));
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(confirm.result.getResult());

        Answer prompt = new Answer();
        chrome.onJsPrompt(webView, "", "Name?", "", new JsPromptResult(prompt));
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Kitchen");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Kitchen", ((JsPromptResult) prompt.result).getStringResult());
        chrome.onJsPrompt(webView, "", "Name?", "", new JsPromptResult(prompt));
        click(DialogInterface.BUTTON_NEGATIVE);
        // Declining a prompt yields null, not the empty default passed in.
        assertNull(((JsPromptResult) prompt.result).getStringResult());
    }
}
