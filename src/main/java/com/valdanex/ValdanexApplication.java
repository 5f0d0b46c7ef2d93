package com.valdanex;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The app's Application class (the manifest's android:name).
 */
public class ValdanexApplication extends Application {

    /**
     * Logs the named engagement event to Firebase Analytics.
     */
    public static void sendEngagementEvent(Context context, String eventName) {
        Log.d("myValdanexMobile", "Engagement event: " + eventName);
        FirebaseAnalytics.getInstance(context).logEvent(eventName, null);
    }
}
