/*
 * Answers whether the Play services package is installed by asking the PackageManager for its
 * info, which throws when the package is absent. initialize stores that answer once; until it
 * runs, isAvailable repeats the lookup on every call.
 */
package com.dorbefen.locationmanager.playservices;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether Google Play services is installed on the device, as its PackageManager tells.
 */
public class PlayServicesHelper {
    private static final String PACKAGE_NAME = "com.google.android.gms";
    /**
     * Null until initialize runs; after that it stays fixed even if the package is later installed
     * or removed, unless initialize runs again.
     */
    private static Boolean available;

    public static boolean isAvailable(Context context) {
        return (available != null) ? available : lookUp(context);
    }

    public static void initialize(Context context) {
        available = lookUp(context);
    }

    private static boolean lookUp(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
