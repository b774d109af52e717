/*
 * Static checks comparing the running device's SDK level against three fixed release codes,
 * returning true when the device is at or above that release.
 */
package com.ralvalix.apps.messageclient.postman;

import android.os.Build;

public class AndroidVersionDetector {

    public static boolean isGreaterThanOrEqual_KITKAT(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isGreaterThanOrEqual_HONEYCOMB() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
    
    /**
     * Compares against FROYO, the Android 2.2 release code.
     */
    public static boolean isGreaterThanOrEqual_2Point2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }
}
