/*
 * Reports whether a package is installed by asking PackageManager for its application info and
 * treating NameNotFoundException as not installed.
 */
package com.valdanex.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class InstalledApplicationChecker {

    public static final String NEST_PACKAGE_NAME = "com.nest.android";

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

}
