/*
 * Replaces the WebView's JavaScript alert, confirm and prompt boxes with native AlertDialogs shown
 * on MainActivity. Each handler posts its dialog to the UI thread and returns true at once,
 * telling the WebView the dialog is handled here. The JsResult is then settled later from a button
 * or the cancel listener, and the page's script waits until that happens.
 */
package com.valdanex.webview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import com.valdanex.ui.activities.MainActivity;

class CustomWebChromeClient extends WebChromeClient {

    /**
     * The activity supplies both the dialog context and the UI thread the dialogs run on.
     */
    private final MainActivity mMainActivity;

    CustomWebChromeClient(MainActivity activity) {
        super();

        mMainActivity = activity;
    }

    /*
     * Shows a JS alert as a native dialog with a single OK button. Pressing
     * OK or cancelling the dialog both confirm the alert.
     */
    @Override
    public boolean onJsAlert(WebView view, String url, final String message, final JsResult jsResult) {
        // Dialogs must be built on the UI thread; runOnUiThread runs the block at once when
        // already there and posts it otherwise.
        mMainActivity.runOnUiThread(new Runnable() {
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        jsResult.confirm();
                    }
                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                jsResult.confirm();
                            }
                        });
                AlertDialog dialog = builder.create();

                dialog.show();
            }
        });
        // Returning true stops the WebView from showing its own dialog, so this code alone must
        // settle jsResult.
        return true;
    }

    /*
     * Like the alert above, with an added cancel button. Cancelling the
     * dialog cancels the confirm.
     */
    @Override
    public boolean onJsConfirm(WebView view, String url, final String message, final JsResult jsResult) {
        mMainActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);

                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        jsResult.confirm();
                    }
                })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                jsResult.cancel();
                            }
                        })

                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                jsResult.cancel();
                            }
                        });
                AlertDialog dialog = builder.create();

                dialog.show();
            }
        });
        return true;
    }

    /*
     * JS prompts are used to get data from the user. This prompt will show a
     * dialog box with a single text box for user input.
     */
    @Override
    public boolean onJsPrompt(WebView view, String url, final String message, final String defaultValue, final JsPromptResult jsResult) {
        mMainActivity.runOnUiThread(new Runnable() {
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
                builder.setMessage(message);
                // Final so the OK listener can read the text at the moment it is clicked.
                final EditText input = new EditText(mMainActivity);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                // The page's default value is prefilled, so OK with no edits hands that default
                // back.
                input.setText(defaultValue);
                builder.setView(input);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The typed text becomes the value of the page's prompt(); an empty box
                        // gives an empty string rather than null.
                        jsResult.confirm(input.getText().toString());
                    }
                })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining answers confirm(null) rather than cancel(), and
                                // dismissal below does the same, so both ways of declining give
                                // the page the same value.
                                jsResult.confirm(null);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                jsResult.confirm(null);
                            }
                        });
                AlertDialog dialog = builder.create();

                dialog.show();
            }
        });
        return true;
    }

}
