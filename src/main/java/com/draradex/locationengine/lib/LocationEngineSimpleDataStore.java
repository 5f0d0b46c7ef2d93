/*
 * Keeps string pairs in a private Properties that destroy discards; after that, add and remove do
 * nothing and get returns null.
 */
package com.draradex.locationengine.lib;

import java.util.Properties;

public class LocationEngineSimpleDataStore<T extends LocationEngineContext> implements Destroyable, LocationEngineContextAware<T> {

    Properties mDataStore;

    public LocationEngineSimpleDataStore() {
        mDataStore = new Properties();
    }

    public void add(String key, String value) {
        // Reading the field once means the null check and the use see the same map even if destroy
        // clears the field in between.
        Properties dataStore = mDataStore;
        if (dataStore != null) {
            dataStore.put(key, value);
        }
    }

    @Override
    public final void destroy() {
        // Cleared before onDestroy, so a subclass hook that calls get already sees null.
        mDataStore = null;
        onDestroy();
    }

    public String get(String key) {
        Properties dataStore = mDataStore;
        if (dataStore != null) {
            return dataStore.getProperty(key);
        }
        return null;
    }

    public void remove(String key) {
        Properties dataStore = mDataStore;
        if (dataStore != null) {
            dataStore.remove(key);
        }
    }

    @Override
    public final void setLocationEngineContext(T context) {
        onLocationEngineContext(context);
    }

    protected void onDestroy() {
    }

    protected void onLocationEngineContext(T context) {
    }
}
