/*
 * On any broadcast it receives, creates the DraradexLocationProviderApi singleton through
 * reflection by calling its static getInstance(Context), without checking the intent's action.
 */
package com.draradex.android.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Responsible for initializing the {@code DraradexLocationProviderApi} class when an Android intent is triggered 
 * indicating that the phone's bootup process is completed.
 */
public class DraradexLocationProviderApiBootCompletedReceiver extends BroadcastReceiver {

	static final String TAG = DraradexLocationProviderApiBootCompletedReceiver.class.getName();
	
	public void onReceive(Context context, Intent intent) {
		Log.v(DraradexLocationProviderApiBootCompletedReceiver.class.getName(), "onReceive");
		
		try {
			// getInstance builds a new instance only when none exists or the current one is
			// destroyed, so repeated broadcasts reuse a live instance.
			Class<?> clazz = Class.forName("com.draradex.android.sdk.location.DraradexLocationProviderApi");
			Method method = clazz.getDeclaredMethod("getInstance", new Class[] { Context.class });
			
			// The receiver argument is null because getInstance is static.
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
