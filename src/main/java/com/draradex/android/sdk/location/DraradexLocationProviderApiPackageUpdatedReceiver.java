/*
 * For a broadcast whose data string contains this app's package name, creates the
 * DraradexLocationProviderApi singleton by reflection, but only when the boot-completed receiver
 * component is explicitly enabled.
 */
package com.draradex.android.sdk.location;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Responsible for initializing the {@code DraradexLocationProviderApi} class when an Android intent is triggered 
 * indicating that the package has changed.
 */
public class DraradexLocationProviderApiPackageUpdatedReceiver extends BroadcastReceiver {

	static final String TAG = DraradexLocationProviderApiPackageUpdatedReceiver.class.getName();
	
	public void onReceive(Context context, Intent intent) {
		Log.v(DraradexLocationProviderApiPackageUpdatedReceiver.class.getName(), "onReceive");
		
		String data = intent != null ? intent.getDataString() : null;
		String packageName = context != null ? context.getPackageName() : null;
		
		// This is a substring match, so data such as "package:com.example.app" matches the package
		// "com.example.app", and so does any longer name containing it.
		if (data != null && data.indexOf(packageName) != -1) {
			ComponentName c = new ComponentName(context, DraradexLocationProviderApiBootCompletedReceiver.class);
			int status = context.getPackageManager().getComponentEnabledSetting(c);
			// COMPONENT_ENABLED_STATE_DEFAULT does not pass this check, so a receiver enabled only
			// by its manifest default leaves the API uncreated.
			if (status == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
				try {
					Class<?> clazz = Class.forName("com.draradex.android.sdk.location.DraradexLocationProviderApi");
					Method method = clazz.getDeclaredMethod("getInstance", new Class[] { Context.class });
					
					method.invoke(null, context);
				}
				catch (ClassNotFoundException e) {
					Log.e(TAG, "Initialization error: cannot find com.draradex.android.sdk.location.DraradexLocationProviderApi");
				}
				catch (Exception e) {
					Log.e(TAG, "Initialization error: cannot instantiate com.draradex.android.sdk.location.DraradexLocationProviderApi", e);
				}		
			}
		}		
    }
}
