package io.github.velrinex.dlsitesoundfloat.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Reads the live morimod accent color (if morimod is loaded in this process) so the capsule can match it.
 * morimod isn't on the compile path: at runtime its classloader is found by walking the app's registered
 * {@code BroadcastReceiver}s for an object whose class is in the {@code io.github.velrinex.morimod.} package, then
 * {@code AccentColor.on()} and {@code AccentColor.remap(int)} are called reflectively.
 *
 * <p>If morimod is absent, its toggle is off, or no accent is available, {@link #accent} returns 0 and callers fall
 * back to their default colors. The result is cached for a short time and every probe is wrapped in try/catch.</p>
 */
public final class MoriAccent {

    private static final String TAG = "[DLsiteSoundFloat:Mori]";
    private static final String ACCENT_CLASS = "io.github.velrinex.morimod.hook.AccentColor";
    private static final String METHOD_ON = "on";
    private static final String METHOD_REMAP = "remap";
    private static final int HOST_PURPLE = 0xFFC387E8;   // the key color passed to morimod's remap
    public static final String MORI_PKG = "io.github.velrinex.morimod";

    /** Contrast cap: a brighter accent is darkened until its luma is ≤ this. */
    private static final float MAX_LUMA = 0.75f;

    /** Alpha of the capsule body fill (~40%). */
    public static final int BODY_ALPHA = 0x66;
    /** Multiplicative brightness for the OFF (dimmed) state of an accent. */
    public static final float OFF_DIM = 0.565f;

    private static final long REFRESH_MS = 2000L;

    /**
     * Held weakly so the cache does not keep morimod's classloader alive.
     */
    private static volatile WeakReference<ClassLoader> sLoaderRef;
    /**
     * 0 doubles as "none", so a remap result of 0 is treated as no accent.
     */
    private static volatile int sAccent = 0;          // 0 = no accent
    private static volatile long sStampMs = 0L;
    private static volatile boolean sInstalled = false;
    private static volatile boolean sLoggedAdopt = false;
    private static volatile boolean sLoggedMiss = false;

    private MoriAccent() {}

    /** The live accent ARGB, or {@code fallback} when morimod is off / unavailable. */
    public static int accentOr(Context ctx, int fallback) {
        int c = accent(ctx);
        return c != 0 ? c : fallback;
    }

    // ---- Capsule theming helpers -------------------------------------------------------------------------------------

    /** The capsule body fill for the given state. Resolves the accent once per call:
     *    - ON  = the morimod accent if available, else {@code fallbackOn};
     *    - OFF = the accent dimmed by {@link #OFF_DIM} if available, else {@code fallbackOff}.
     *  The result always carries {@link #BODY_ALPHA} in place of its own alpha. */
    public static int capsuleBody(Context ctx, boolean on, int fallbackOn, int fallbackOff) {
        // Resolved once so ON and OFF derive from the same accent within a call.
        int accent = accentOr(ctx, 0);
        int rgb = on ? (accent != 0 ? accent : fallbackOn)
                : (accent != 0 ? offState(accent) : fallbackOff);
        return withAlpha(rgb, BODY_ALPHA);
    }

    /** Replace the alpha byte of an ARGB color, keeping its RGB. */
    private static int withAlpha(int argb, int alpha) {
        // E.g. withAlpha(0xFFC387E8, 0x66) -> 0x66C387E8.
        return (alpha << 24) | (argb & 0x00FFFFFF);
    }

    /** The OFF (dimmed) variant of an already-resolved accent. */
    public static int offState(int accent) {
        // E.g. 0xFFC387E8 -> 0xFF6E4C83 (195*0.565=110, 135*0.565=76, 232*0.565=131, truncated).
        return dim(accent, OFF_DIM);
    }

    // ---- Accent resolution (cached) -----------------------------------------------------------------------------------

    /** The contrast-safe morimod accent ARGB, or 0 when unavailable. */
    public static int accent(Context ctx) {
        long now = SystemClock.uptimeMillis();
        // The cache is only used while an accent is known. While none is known, every call probes
        // again.
        if (sAccent != 0 && now - sStampMs < REFRESH_MS) {
            return sAccent;
        }
        int v = 0;
        try {
            v = probe(ctx);
        } catch (Throwable t) {
            LogGate.debug(TAG + " probe failed: " + t);
        }
        // Stamped even on failure, so a kept accent is served for another REFRESH_MS before the
        // next probe.
        sStampMs = now;
        if (v != 0) sAccent = v;            // only update on success so a blip doesn't blank a good accent
        return v != 0 ? v : sAccent;        // on failure keep the last known accent (may be 0)
    }

    /** The morimod classloader, or {@code null} when morimod isn't loaded in this process. */
    public static ClassLoader moriClassLoader(Context ctx) {
        return moriLoader(ctx);
    }

    private static int probe(Context ctx) throws Throwable {
        // Used only for the log text. The classloader decides availability.
        boolean pmSees = installed(ctx);
        ClassLoader cl = moriLoader(ctx);
        if (cl == null) {
            miss("no morimod receiver/classloader in host process (pmSees=" + pmSees + ")");
            return 0;
        }
        Class<?> c = Class.forName(ACCENT_CLASS, true, cl);
        Method on = c.getMethod(METHOD_ON);
        Object onv = on.invoke(null);
        // A non-Boolean result counts as off.
        if (!(onv instanceof Boolean) || !(Boolean) onv) {
            // Accent feature off or not ready yet: a kept accent is dropped so callers revert to
            // their defaults.
            sAccent = 0;
            if (!sLoggedMiss) {
                sLoggedMiss = true;
                XposedCompat.log(TAG + " morimod accent off (feature disabled or wallpaper not sampled yet)"
                        + " -> keep default capsule color");
            }
            return 0;
        }
        Method remap = c.getMethod(METHOD_REMAP, int.class);
        Object v = remap.invoke(null, HOST_PURPLE);
        // A non-Integer result counts as no accent.
        if (!(v instanceof Integer)) return 0;
        int argb = contrastSafe((Integer) v);   // cap luma at MAX_LUMA
        if (!sLoggedAdopt) {
            sLoggedAdopt = true;
            XposedCompat.log(TAG + " morimod accent adopted: #" + Integer.toHexString(argb).toUpperCase());
        }
        return argb;
    }

    private static boolean installed(Context ctx) {
        // Only a positive result is cached, so an absent package is checked again on each call.
        if (sInstalled) return true;
        if (ctx == null) return false;
        try {
            ctx.getPackageManager().getPackageInfo(MORI_PKG, 0);
            sInstalled = true;
            return true;
        } catch (PackageManager.NameNotFoundException absent) {
            return false;
        } catch (Throwable t) {
            LogGate.debug(TAG + " package probe failed: " + t);
            return false;
        }
    }

    /** Walk the context's registered broadcast receivers; return a morimod object's classloader, or null. */
    private static ClassLoader moriLoader(Context ctx) {
        WeakReference<ClassLoader> ref = sLoaderRef;
        ClassLoader cached = ref == null ? null : ref.get();
        // A failed scan is not cached, so each call without morimod walks the receivers again.
        if (cached != null) return cached;
        ClassLoader found = null;
        try {
            Object loadedApk = loadedApk(ctx);
            // Code reads mReceivers as a map whose values are maps, with each inner value holding
            // an mReceiver.
            Field f = loadedApk == null ? null : field(loadedApk.getClass(), "mReceivers");
            if (f != null) {
                Object outer = f.get(loadedApk);
                if (outer instanceof Map) {
                    outerLoop:
                    for (Object inner : ((Map<?, ?>) outer).values()) {
                        if (!(inner instanceof Map)) continue;
                        for (Object o : ((Map<?, ?>) inner).values()) {
                            Object recv = fieldOf(o, "mReceiver");
                            if (recv == null) continue;
                            Class<?> rc = recv.getClass();
                            if (rc.getName().startsWith("io.github.velrinex.morimod.")) {
                                found = rc.getClassLoader();
                                break outerLoop;
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            LogGate.debug(TAG + " receiver scan failed: " + t);
        }
        if (found != null) {
            // Validate the loader actually has the accent class before caching/returning it.
            try {
                // initialize=false only checks that the class is present, without running its
                // static init.
                Class.forName(ACCENT_CLASS, false, found);
            } catch (Throwable t) {
                found = null;
            }
        }
        if (found != null) sLoaderRef = new WeakReference<>(found);
        return found;
    }

    /** mPackageInfo (the LoadedApk) from the ContextWrapper chain (walk mBase up to a bounded depth). */
    private static Object loadedApk(Context ctx) {
        if (ctx == null) return null;
        Object base = ctx;
        // Stops at the first object without mBase, or after 4 hops. base never becomes null
        // because only non-null values replace it.
        for (int i = 0; i < 4; i++) {           // bounded walk through nested wrappers
            Object next = fieldOf(base, "mBase");
            if (next == null) break;
            base = next;
        }
        return base == null ? null : fieldOf(base, "mPackageInfo");
    }

    private static Object fieldOf(Object o, String name) {
        if (o == null) return null;
        try {
            Field f = field(o.getClass(), name);
            return f == null ? null : f.get(o);
        } catch (Throwable t) {
            return null;
        }
    }

    private static Field field(Class<?> c, String name) {
        // Walks superclasses because the field may be declared on a parent of the runtime class.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (Throwable ignored) {
                // next superclass
            }
        }
        return null;
    }

    private static void miss(String why) {
        // Shares sLoggedMiss with the "accent off" log in probe, so at most one of the two
        // messages is logged per process.
        if (sLoggedMiss) return;
        sLoggedMiss = true;
        XposedCompat.log(TAG + " morimod installed but accent unavailable (" + why + ") -> keep default capsule color");
    }

    // ---- Contrast guard ----
    //
    // Keeps neutral icon/text legible when the accent is used as a fill: colors are only ever dimmed toward black,
    // never lightened, until luma ≤ MAX_LUMA.

    /** Darken an ARGB color in 0.1 steps until its BT.709 luma is ≤ {@link #MAX_LUMA} (or the factor reaches its
     *  floor); return it unchanged if it already is. */
    static int contrastSafe(int argb) {
        float luma = luma(argb);
        float k = 1.0f;
        // Since luma is at most 1.0, at most three steps are taken and k ends at 0.7 or higher, so
        // the 0.25 floor is never reached. E.g. white 0xFFFFFFFF -> k 0.7 -> 0xFFB2B2B2.
        while (luma * k > MAX_LUMA && k > 0.25f) {
            k -= 0.1f;
        }
        // k stays 1.0 only when no step was taken, so an already-dark color is returned unchanged.
        return k >= 1.0f ? argb : dim(argb, k);
    }

    /** Multiply the RGB channels by {@code k}; alpha is preserved. */
    static int dim(int argb, float k) {
        // >>> keeps alpha unsigned, since >> would sign-extend for alpha >= 0x80.
        int a = argb >>> 24;
        int r = (int) (((argb >> 16) & 0xFF) * k);
        int g = (int) (((argb >> 8) & 0xFF) * k);
        int b = (int) ((argb & 0xFF) * k);
        // Clamping keeps a k above 1 from spilling into the neighbouring channel.
        return (a << 24) | (clamp255(r) << 16) | (clamp255(g) << 8) | clamp255(b);
    }

    static float luma(int argb) {
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        // E.g. 0xFFC387E8 -> (41.46 + 96.55 + 16.75) / 255 ≈ 0.61, under MAX_LUMA.
        return (0.2126f * r + 0.7152f * g + 0.0722f * b) / 255f;
    }

    private static int clamp255(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
