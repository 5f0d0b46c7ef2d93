/*
 * Runs one biometric sign-in at a time through the platform prompt and reports the outcome to a
 * single listener. startAuth stores the listener and a fresh CancellationSignal. The prompt's
 * negative button, its success and error callbacks, and cancelAuth all end in report. report
 * clears both fields before calling the listener, so any later callback finds no listener and is
 * ignored. supportedBySDK tells whether the platform is at Q or later, where BiometricManager
 * exists.
 */
package com.valdanex.biometrics;

import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.Executor;

/**
 * Biometric sign-in on the platform's BiometricManager and BiometricPrompt (API 29 and up).
 */
public class Biometrics {

    public interface OnAuthCompleteListener {
        void onAuthComplete(boolean success, boolean wasIntentionallyCancelled);
    }

    private final FragmentActivity activity;
    private CancellationSignal cancellationSignal;
    private OnAuthCompleteListener pendingListener;

    public Biometrics(FragmentActivity activity) {
        this.activity = activity;
    }

    public static boolean supportedBySDK() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    @SuppressWarnings("deprecation")
    public boolean isBiometricAuthAvailable() {
        BiometricManager biometricManager = activity.getSystemService(BiometricManager.class);
        // The argument-free canAuthenticate is the deprecated form, hence the suppression. Any
        // result but BIOMETRIC_SUCCESS, such as no enrolled biometrics, gives false.
        return biometricManager != null && biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /**
     * Shows the system prompt (call on the UI thread); the listener hears once: success, or failure
     * with wasIntentionallyCancelled true when the user or cancelAuth cancelled it.
     */
    public void startAuth(OnAuthCompleteListener listener) {
        // Replaces any listener from an earlier call that has not reported yet, so that earlier
        // listener never hears.
        pendingListener = listener;
        cancellationSignal = new CancellationSignal();
        // All prompt callbacks and report then run on the main thread, the same thread cancelAuth
        // posts to, so the two fields are read and written from that one thread.
        Executor executor = activity.getMainExecutor();
        BiometricPrompt prompt = new BiometricPrompt.Builder(activity)
                .setTitle("Sign in")
                .setNegativeButton("Cancel", executor, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        report(false, true);
                    }
                })
                .build();
        prompt.authenticate(cancellationSignal, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                report(true, false);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                Log.d("myValdanexMobile", "Biometric authentication error " + errorCode + ": " + errString);
                // Only a user cancellation counts as intentional; other errors, such as a lockout,
                // report false.
                report(false, errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED);
            }
        });
    }

    /**
     * Cancels a running authentication; may be called from any thread.
     */
    public void cancelAuth() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CancellationSignal signal = cancellationSignal;
                // Reports before cancelling. The cancel makes the prompt call
                // onAuthenticationError with a cancel code, which then finds no listener, so the
                // listener hears intentional cancellation rather than the error's false.
                report(false, true);
                if (signal != null) {
                    signal.cancel();
                }
            }
        });
    }

    private void report(boolean success, boolean wasIntentionallyCancelled) {
        // Taking and clearing the listener before calling it makes each startAuth report at most
        // once. A listener that starts a new authentication from inside onAuthComplete keeps its
        // new listener, because the clearing has already happened.
        OnAuthCompleteListener listener = pendingListener;
        pendingListener = null;
        cancellationSignal = null;
        if (listener != null) {
            listener.onAuthComplete(success, wasIntentionallyCancelled);
        }
    }
}
