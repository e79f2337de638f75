/*
 * Stores the full-screen lyric page's settings in a private SharedPreferences file: the
 * current-line scale, the other-line scale as a percent, and text alignment. Getters return
 * defaults when the context is null or anything throws, and they clamp stored values. Setters
 * clamp or normalize before writing with apply(). Alignment is seeded from RemoteConfig on its
 * first read and then persisted, so later remote values no longer affect it.
 */
package io.github.velrinex.dlsitesoundfloat.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 全屏歌词页的缩放比例（当前行/非当前行）与正文对齐设置。
 */
public final class FullscreenScalePrefs {

    private static final String PREFS = "dlsitefloat_fullscreen_ui";
    private static final String K_ACTIVE = "fullscreen_active_scale";
    private static final String K_INACTIVE_PCT = "fullscreen_inactive_scale_pct";
    private static final String K_ALIGN = "fullscreen_text_align";

    public static final float ACTIVE_DEF = 1.5f;
    public static final int INACTIVE_PCT_DEF = 120;

    private FullscreenScalePrefs() {}

    /**
     * Uses the application context when there is one, else the given context.
     */
    private static SharedPreferences sp(Context ctx) {
        Context app = ctx.getApplicationContext();
        if (app == null) app = ctx;
        return app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static float activeScale(Context ctx) {
        if (ctx == null) return ACTIVE_DEF;
        try {
            // Clamping on read also corrects a stored value outside 0.8 to 1.8, without rewriting
            // it.
            return SubtitleConfig.clampFloat(sp(ctx).getFloat(K_ACTIVE, ACTIVE_DEF), 0.8f, 1.8f);
        } catch (Throwable ignored) {
        }
        return ACTIVE_DEF;
    }

    public static int inactiveScalePct(Context ctx) {
        if (ctx == null) return INACTIVE_PCT_DEF;
        try {
            // The valid range is 50 to 180 percent, so a stored 200 reads as 180.
            return SubtitleConfig.clampInt(sp(ctx).getInt(K_INACTIVE_PCT, INACTIVE_PCT_DEF), 50, 180);
        } catch (Throwable ignored) {
        }
        return INACTIVE_PCT_DEF;
    }

    public static void setActiveScale(Context ctx, float scale) {
        if (ctx == null) return;
        float v = SubtitleConfig.clampFloat(scale, 0.8f, 1.8f);
        // Keeps one decimal place: 1.46 becomes 14.6, rounds to 15, and is stored as 1.5.
        v = Math.round(v * 10) / 10f;
        try {
            sp(ctx).edit().putFloat(K_ACTIVE, v).apply();
        } catch (Throwable ignored) {
        }
    }

    public static void setInactiveScalePct(Context ctx, int pct) {
        if (ctx == null) return;
        int v = SubtitleConfig.clampInt(pct, 50, 180);
        try {
            sp(ctx).edit().putInt(K_INACTIVE_PCT, v).apply();
        } catch (Throwable ignored) {
        }
    }

    /** 全屏歌词正文对齐：left / center / right */
    public static String textAlign(Context ctx) {
        if (ctx == null) return "left";
        try {
            SharedPreferences prefs = sp(ctx);
            // With no stored key, the value is seeded from RemoteConfig, or "left" if that throws,
            // then normalized and saved so it stays fixed.
            if (!prefs.contains(K_ALIGN)) {
                String seed = "left";
                try {
                    seed = RemoteConfig.get().fullscreenTextAlign;
                } catch (Throwable ignored) {
                }
                seed = normalizeAlign(seed);
                prefs.edit().putString(K_ALIGN, seed).apply();
                return seed;
            }
            return normalizeAlign(prefs.getString(K_ALIGN, "left"));
        } catch (Throwable ignored) {
        }
        return "left";
    }

    public static void setTextAlign(Context ctx, String align) {
        if (ctx == null) return;
        try {
            sp(ctx).edit().putString(K_ALIGN, normalizeAlign(align)).apply();
        } catch (Throwable ignored) {
        }
    }

    private static String normalizeAlign(String v) {
        // Only an exact "center" or "right" is kept, so null or "Center" becomes "left".
        if ("center".equals(v) || "right".equals(v)) return v;
        return "left";
    }
}
