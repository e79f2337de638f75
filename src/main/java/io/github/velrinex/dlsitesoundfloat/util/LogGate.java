package io.github.velrinex.dlsitesoundfloat.util;

import io.github.velrinex.dlsitesoundfloat.config.RemoteConfig;

/**
 * Debug output that is written only while the "debug log" setting is on.
 */
public final class LogGate {

    private LogGate() {}

    public static boolean enabled() {
        try {
            return RemoteConfig.get().debugLog;
        } catch (Throwable t) {
            return false;
        }
    }

    public static void debug(String tag, String msg) {
        if (enabled()) XposedCompat.log(tag + msg);
    }

    public static void debug(String msg) {
        if (enabled()) XposedCompat.log(msg);
    }
}
