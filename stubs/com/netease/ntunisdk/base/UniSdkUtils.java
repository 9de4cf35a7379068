package com.netease.ntunisdk.base;

import android.os.Build;
import android.util.Log;

import java.util.Locale;

/**
 * Stand-in for the host framework (not served anywhere): logging to android.util.Log and the
 * MuMu emulator check.
 */
public final class UniSdkUtils {
    private UniSdkUtils() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * The MuMu emulator names itself in the device's model or product.
     */
    public static boolean isMuMu() {
        String device = (Build.MODEL + " " + Build.PRODUCT).toLowerCase(Locale.US);
        return device.contains("mumu");
    }
}
