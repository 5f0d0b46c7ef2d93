package com.draradex.locationengine.apklib;

import android.content.Context;

import com.draradex.locationengine.lib.LocationEngineContext;
import com.draradex.locationengine.lib.LocationEngineProperties;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class DefaultLocationEngineProperties extends LocationEngineProperties<LocationEngineContext> {

    public DefaultLocationEngineProperties(final Context context) {

        super(new Properties());

        // A missing or unreadable draradex.properties asset is ignored, leaving the properties
        // empty or partly loaded instead of failing construction.
        try (final InputStream stream = context.getAssets().open("draradex.properties")) {

            getProperties().load(stream);
        }
        catch (IOException e) {
            // ignore
        }
    }
}
