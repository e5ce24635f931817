/*
 * Stand-in of the ad-mediation host SDK's logger: writes onto android.util.Log.
 */
package com.mitetix.admixerssp.common;

import android.util.Log;

public final class AdMixerLog {

    private static final String TAG = "AdMixer";

    private AdMixerLog() {
    }

    public static void d(String tag, String message, Object... args) {
        Log.d(tag, args.length == 0 ? message : String.format(message, args));
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void w(Throwable throwable) {
        Log.w(TAG, throwable);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
