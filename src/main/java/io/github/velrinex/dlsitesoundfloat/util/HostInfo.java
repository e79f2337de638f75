/*
 * Records, once per process, the host app's version and whether it is in a fixed list of verified
 * names. It also detects an update by comparing the version code with the one saved in
 * SharedPreferences on the previous run. init must succeed first; until then the accessors return
 * the defaults (empty name, code -1, false flags). versionAtLeast compares dotted names
 * numerically. readInCurrentProcess returns a one-off Info snapshot without touching the static
 * state or the prefs.
 */
package io.github.velrinex.dlsitesoundfloat.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

/**
 * SharedPreferences-persisted record of which host version we're injected into, whether that version is in the
 * verified set, and whether the host was updated since the last run.
 */
public final class HostInfo {

    private static final String TAG = "[DLsiteSoundFloat:Host]";
    private static final String PREFS = "dlsitefloat_host";
    private static final String K_LAST_CODE = "last_version_code";
    private static final String K_LAST_NAME = "last_version_name";

    /** The latest host version DLsiteSoundFloat is verified against. */
    public static final String VERIFIED_VERSION = "2.25.0";

    /**
     * Only exact string matches count, so "2.25" is unverified here even though versionAtLeast
     * treats it as 2.25.0.
     */
    private static final String[] VERIFIED_SET = {"2.22.0", "2.22.1", "2.23.0", "2.23.1", "2.24.0", "2.24.1", "2.25.0"};

    /**
     * These fields are written only inside the synchronized init and read without a lock, so
     * volatile is what makes them visible to other threads.
     */
    private static volatile boolean sInited = false;
    private static volatile String sVersionName = "";
    private static volatile int sVersionCode = -1;
    private static volatile boolean sVerified = false;
    private static volatile boolean sJustUpdated = false;

    private HostInfo() {}

    /** Idempotent. Only records anything when the Context's package is {@code hostPkg}. */
    public static synchronized void init(Context ctx, String hostPkg) {
        // A failed attempt (wrong package or an exception) leaves sInited false, so a later call
        // can try again.
        if (sInited || ctx == null) return;
        try {
            String pkg = ctx.getPackageName();
            if (!hostPkg.equals(pkg)) return;
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(hostPkg, 0);
            sVersionName = pi.versionName != null ? pi.versionName : "";
            sVersionCode = pi.versionCode;

            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            int lastCode = sp.getInt(K_LAST_CODE, -1);
            String lastName = sp.getString(K_LAST_NAME, "");
            // A stored value of -1 (first run) or 0 never counts as an update. For example, stored
            // 120 and current 121 gives true, while stored 121 and current 121 gives false.
            sJustUpdated = lastCode > 0 && lastCode != sVersionCode;
            sVerified = inVerifiedSet(sVersionName);

            // The prefs are written only when the code changed, so an unchanged version costs no
            // write; apply() saves asynchronously.
            if (lastCode != sVersionCode) {
                sp.edit().putInt(K_LAST_CODE, sVersionCode).putString(K_LAST_NAME, sVersionName).apply();
            }
            sInited = true;
            XposedCompat.log(TAG + " host=" + hostPkg + " versionName=" + sVersionName
                    + " (code " + sVersionCode + ") verified="
                    + (sVerified ? "yes" : "NO(verified=" + VERIFIED_VERSION + ")")
                    + " justUpdated=" + sJustUpdated
                    + (lastName.length() > 0 && sJustUpdated ? (" from=" + lastName) : ""));
        } catch (Throwable e) {
            XposedCompat.log(TAG + " init failed: " + e);
        }
    }

    public static String versionName() { return sVersionName; }
    public static int versionCode() { return sVersionCode; }
    public static boolean verified() { return sVerified; }
    public static boolean justUpdated() { return sJustUpdated; }

    /** True if the host version is {@code >= major.minor.patch}. */
    public static boolean hostAtLeast(int major, int minor, int patch) {
        return versionAtLeast(sVersionName, major, minor, patch);
    }

    /** True if {@code name} ≥ {@code major.minor.patch} (component-wise); false if it can't be parsed. */
    public static boolean versionAtLeast(String name, int major, int minor, int patch) {
        int[] v = parseVersion(name);
        if (v == null) {
            return false;
        }
        int[] want = {major, minor, patch};
        // Components are compared from the most significant one, and the first difference decides.
        // For example, "2.24.9" against 2.25.0 gives 2 = 2, then 24 < 25, so false. If all three
        // are equal, the result is true.
        for (int i = 0; i < 3; i++) {
            if (v[i] != want[i]) {
                return v[i] > want[i];
            }
        }
        return true;
    }

    private static boolean inVerifiedSet(String name) {
        if (name == null || name.length() == 0) {
            return false;
        }
        for (String v : VERIFIED_SET) {
            if (v.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** Parse the first three dot-separated components ("2.25" -> {2,25,0}); null if any of them is non-numeric. */
    private static int[] parseVersion(String name) {
        if (name == null || name.length() == 0) {
            return null;
        }
        String[] parts = name.split("\\.");
        int[] out = new int[3];
        for (int i = 0; i < 3; i++) {
            if (i >= parts.length) {
                out[i] = 0;
                continue;
            }
            try {
                out[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return out;
    }

    /** One-line host version snapshot. */
    public static String summary() {
        return "host " + (sVersionName.length() > 0 ? sVersionName : "?") + " (code " + sVersionCode + ")"
                + (sVerified ? " verified" : " unverified");
    }

    /** Result of a host version read. */
    public static final class Info {
        /**
         * UNKNOWN has an empty name, so known() reports false for it.
         */
        public static final Info UNKNOWN = new Info("", -1, false);
        public final String versionName;
        public final int versionCode;
        public final boolean verified;

        Info(String versionName, int versionCode, boolean verified) {
            this.versionName = versionName;
            this.versionCode = versionCode;
            this.verified = verified;
        }

        public boolean known() {
            return versionName != null && versionName.length() > 0;
        }
    }

    /**
     * Read the host version in the current process via PackageManager. Failures are logged and return
     * {@link Info#UNKNOWN}.
     */
    public static Info readInCurrentProcess(Context ctx, String hostPkg) {
        // Unlike init, this does not check the current package and leaves the static fields and
        // prefs unchanged.
        if (ctx == null || hostPkg == null) return Info.UNKNOWN;
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(hostPkg, 0);
            String n = pi.versionName != null ? pi.versionName : "";
            return new Info(n, pi.versionCode, inVerifiedSet(n));
        } catch (Throwable e) {
            XposedCompat.log(TAG + " readInCurrentProcess failed (" + hostPkg + "): " + e);
            return Info.UNKNOWN;
        }
    }
}
