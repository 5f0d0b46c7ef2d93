/*
 * Stores string values under string keys in a private shared-preferences file and writes each add
 * or remove with commit. Every method first copies the preferences field into a local and checks
 * it for null. So after onDestroy clears the field, get returns null and add and remove do
 * nothing.
 */
package com.draradex.locationengine.apklib;

import android.content.Context;
import android.content.SharedPreferences;

import com.draradex.locationengine.lib.LocationEngineContext;
import com.draradex.locationengine.lib.LocationEngineSimpleDataStore;

/**
 * Key/value store backed by the private "Draradex" shared preferences file.
 */
public class DefaultLocationEngineSimpleDataStore extends LocationEngineSimpleDataStore<LocationEngineContext> {

    public DefaultLocationEngineSimpleDataStore(final Context context) {
        mPreferences = context.getSharedPreferences("Draradex", Context.MODE_PRIVATE);
    }

    @Override
    public void add(final String key, final String value) {

        SharedPreferences preferences = mPreferences;

        if (preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            editor.putString(key, value);

            // commit writes synchronously before returning, unlike apply.
            editor.commit();

        }
    }

    @Override
    public String get(final String key) {

        String value = null;

        SharedPreferences preferences = mPreferences;

        if (preferences != null) {
            // A key that was never added, or that was already removed, yields null.
            value = preferences.getString(key, null);
        }

        return value;
    }

    @Override
    protected void onDestroy() {

        mPreferences = null;
    }

    @Override
    public void remove(final String key) {

        SharedPreferences preferences = mPreferences;

        if (preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            editor.remove(key);

            editor.commit();

        }
    }

    SharedPreferences mPreferences;
}
