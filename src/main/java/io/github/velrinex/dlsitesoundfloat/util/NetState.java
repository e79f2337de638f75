package io.github.velrinex.dlsitesoundfloat.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.SystemClock;

/**
 * Process-wide offline/online signal derived from the platform's ConnectivityManager.
 *
 * <p>The platform read is cached for {@link #TTL_MS} and reused in between, since each
 * {@code getActiveNetwork}/{@code getNetworkCapabilities} call is a binder round-trip.</p>
 */
public final class NetState {

    /** Cache TTL of the platform read. */
    private static final long TTL_MS = 3000L;
    private static volatile boolean sOffline = false;
    private static volatile long sLastCheckMs = 0L;

    private NetState() {}

    /** True if there is no active network, or it lacks INTERNET or VALIDATED capability. Reads online when no
     *  ConnectivityManager is available or on any exception. Cached for {@link #TTL_MS}. */
    public static boolean isOffline() {
        long now = SystemClock.uptimeMillis();
        if (now - sLastCheckMs < TTL_MS)
            return sOffline;
        boolean offline;
        try {
            Context ctx = AppEnv.app();
            ConnectivityManager cm = ctx == null ? null : (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                // Without a ConnectivityManager the state reads online, so a failed lookup never
                // reports offline.
                offline = false;
            } else {
                Network n = cm.getActiveNetwork();
                offline = n == null;
                if (!offline) {
                    NetworkCapabilities cap = cm.getNetworkCapabilities(n);
                    if (cap != null)
                        offline = !cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) || !cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                    else {
                        // No capabilities object: fall back to the legacy connectivity check.
                        NetworkInfo ni = cm.getActiveNetworkInfo();
                        offline = ni == null || !ni.isConnected();
                    }
                }
            }
        } catch (Throwable t) {
            // Any exception reads as online.
            offline = false;
        }
        // Fallback results are cached too, so an online reading from a failure sticks for TTL_MS.
        sOffline = offline;
        sLastCheckMs = now;
        return offline;
    }

    /** Short label: {@code online} | {@code offline}. */
    public static String label() {
        return isOffline() ? "offline" : "online";
    }
}
