/*
 * Wraps one FirebaseAnalytics instance fetched in the constructor. Both overloads build their
 * parameters through eventParameters, so action and label always travel under the same keys.
 */
package com.valdanex.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Sends category/action/label[/value] events to Firebase Analytics: the category is the event's
 * name, the rest are its parameters.
 */
public class Analytics {

    private final FirebaseAnalytics firebaseAnalytics;

    public Analytics(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public void sendAnalyticsEvent(String category, String action, String label) {
        firebaseAnalytics.logEvent(category, eventParameters(action, label));
    }

    /**
     * Adds the value as a double parameter named "value" next to action and label.
     */
    public void sendAnalyticsEvent(String category, String action, String label, double value) {
        Bundle parameters = eventParameters(action, label);
        parameters.putDouble("value", value);
        firebaseAnalytics.logEvent(category, parameters);
    }

    /**
     * Builds a fresh Bundle on every call, so the value put in by one event never carries over to
     * the next.
     */
    private static Bundle eventParameters(String action, String label) {
        Bundle parameters = new Bundle();
        parameters.putString("action", action);
        parameters.putString("label", label);
        return parameters;
    }
}
