package io.github.velrinex.dlsitesoundfloat.util;

import android.util.Log;

import de.robv.android.xposed.XposedBridge;

/**
 * Logs through the Xposed framework when it is loaded (host side), else through android.util.Log
 * (module app, where the framework classes are absent).
 */
public final class XposedCompat {

    private static final String LOG_TAG = "DLsiteSoundFloat";

    private XposedCompat() {}

    public static void log(String msg) {
        try {
            XposedBridge.log(msg);
        } catch (LinkageError noFramework) {
            Log.i(LOG_TAG, msg);
        }
    }
}
