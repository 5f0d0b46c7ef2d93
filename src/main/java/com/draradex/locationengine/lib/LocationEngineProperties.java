/*
 * Reads typed settings from a wrapped java.util.Properties, which may be null; then every getter
 * returns its fallback (false, 0, null or the given default) and putProperty does nothing. The
 * boolean and int getters treat a missing or whitespace-only value as absent, and an int that
 * fails to parse is logged and falls back. The context setter is final and only forwards to an
 * overridable hook.
 */
package com.draradex.locationengine.lib;

import com.draradex.logging.LogUtils;

import java.util.Properties;

public class LocationEngineProperties<T extends LocationEngineContext> implements LocationEngineContextAware<T> {

    static final String TAG = "LocationEngineProperties";
    Properties mProperties;

    public LocationEngineProperties(Properties properties) {
        mProperties = properties;
    }

    public boolean getBooleanProperty(String key) {
        if (mProperties != null) {
            String value = mProperties.getProperty(key);
            // Trim only decides whether the value is blank; the untrimmed string is what gets
            // parsed. Boolean.parseBoolean gives true only for "true" in any letter case, so "yes"
            // or "1" yield false.
            if (value != null && value.trim().length() > 0) {
                return Boolean.parseBoolean(value);
            }
        }
        return false;
    }

    public boolean getBooleanProperty(String key, boolean defaultValue) {
        if (mProperties != null) {
            String value = mProperties.getProperty(key);
            if (value != null && value.trim().length() > 0) {
                return Boolean.parseBoolean(value);
            } else {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Missing, blank and unparseable values all return 0, so a caller can't tell them from a
     * stored "0"; the two-argument form picks another fallback.
     */
    public int getIntProperty(String key) {
        if (mProperties != null) {
            String value = mProperties.getProperty(key);
            if (value != null && value.trim().length() > 0) {
                try {
                    return Integer.parseInt(value);
                } catch(NumberFormatException exception) {
                    LogUtils.severe(TAG, "invalid number: " + key);
                }
            }
        }
        return 0;
    }

    public int getIntProperty(String key, int defaultValue) {
        if (mProperties != null) {
            String value = mProperties.getProperty(key);
            if (value != null && value.trim().length() > 0) {
                try {
                    return Integer.parseInt(value);
                } catch(NumberFormatException exception) {
                    LogUtils.severe(TAG, "invalid number: " + key);
                    return defaultValue;
                }
            } else {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    protected Properties getProperties() {
        return mProperties;
    }

    public String getStringProperty(String key) {
        if (mProperties != null) {
            return mProperties.getProperty(key);
        }
        return null;
    }

    /**
     * Unlike the boolean and int getters, a blank stored value is returned as it is; the default
     * applies only when the key is absent.
     */
    public String getStringProperty(String key, String defaultValue) {
        if (mProperties != null) {
            return mProperties.getProperty(key, defaultValue);
        }
        return defaultValue;
    }

    public void putProperty(String key, String value) {
        if (mProperties != null) {
            // Null or blank values are skipped, so this can't clear or blank out a key; its
            // previous value stays.
            if (value != null && value.trim().length() > 0) {
                mProperties.put(key, value);
            }
        }
    }

    @Override
    public final void setLocationEngineContext(T context) {
        onLocationEngineContext(context);
    }

    protected void onLocationEngineContext(T context) {
    }
}
