/*
 * Converts a SubtitleConfig into ready-to-use sizes, alphas, colours, gravity, paddings, typefaces
 * and shadow and blur radii for the active line and the other lines. Every field is set in one
 * pass by of. Pixel values use the given display density, or 1 when the metrics are null. Active
 * and inactive lines share colour, boldness and typeface, and differ in size and alpha.
 */
package io.github.velrinex.dlsitesoundfloat.view;

import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Gravity;

import io.github.velrinex.dlsitesoundfloat.config.SubtitleConfig;

/** How subtitle lines look, worked out once from a {@link SubtitleConfig}. */
public final class SubtitleStyle {

    public static final float BASE_SIZE_SP = 18f;

    public float activeSizeSp;
    public float inactiveSizeSp;
    public float activeAlpha;
    public float inactiveAlpha;
    public int activeColor;
    public int inactiveColor;
    public int gravity;
    public int linePadH;
    public int linePadV;
    public boolean fontFollowSystem;
    public boolean activeFakeBold;
    public boolean inactiveFakeBold;
    public Typeface activeTypeface;
    public Typeface inactiveTypeface;
    public float shadowRadiusPx;
    public float shadowDyPx;
    public int shadowColor;
    public boolean inactiveBlurEnabled;
    public float blurRadiusPx;

    private SubtitleStyle() {}

    public static SubtitleStyle of(SubtitleConfig cfg, DisplayMetrics dm) {
        SubtitleStyle s = new SubtitleStyle();
        float density = dm != null ? dm.density : 1f;
        // For example, an activeScale of 1.2 gives 21.6 sp.
        s.activeSizeSp = BASE_SIZE_SP * cfg.activeScale;
        // An inactiveScalePct of 80 gives 14.4 sp. While inactive scaling is off, the other lines
        // keep the base 18 sp.
        s.inactiveSizeSp = BASE_SIZE_SP * (cfg.inactiveScaleEnabled ? cfg.inactiveScalePct / 100f : 1f);
        // Highlight percentages become alpha fractions, so 75 gives 0.75.
        s.activeAlpha = SubtitleConfig.clampInt(cfg.activeHighlight, 0, 100) / 100f;
        s.inactiveAlpha = SubtitleConfig.clampInt(cfg.inactiveHighlight, 0, 100) / 100f;
        s.activeColor = cfg.subtitleColor;
        s.inactiveColor = cfg.subtitleColor;
        if ("left".equals(cfg.textAlign)) {
            s.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        } else if ("right".equals(cfg.textAlign)) {
            s.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        } else {
            s.gravity = Gravity.CENTER;
        }
        s.linePadH = 4;
        // The rounded line spacing is added to the base vertical padding of 4, so 2.6 gives 7.
        s.linePadV = 4 + Math.round(cfg.lineSpacingDp);
        s.fontFollowSystem = cfg.subtitleFontFollowSystem;
        s.activeFakeBold = cfg.subtitleBold;
        s.inactiveFakeBold = cfg.subtitleBold;
        // A null or "system" fontWeight keeps the default family. Any other value is passed to
        // Typeface.create as a family name.
        Typeface family = cfg.fontWeight == null || "system".equals(cfg.fontWeight)
                ? Typeface.DEFAULT : Typeface.create(cfg.fontWeight, Typeface.NORMAL);
        s.activeTypeface = Typeface.create(family, cfg.subtitleBold ? Typeface.BOLD : Typeface.NORMAL);
        s.inactiveTypeface = s.activeTypeface;
        int strength = SubtitleConfig.clampInt(cfg.shadowStrength, 0, 100);
        // A strength of 0 turns the shadow off by zeroing its radius. Otherwise the radius is half
        // the configured value in pixels.
        s.shadowRadiusPx = strength > 0 ? cfg.shadowRadius * density / 2f : 0f;
        s.shadowDyPx = density;
        // The shadow's alpha comes from the strength and its RGB from shadowColor, so a strength
        // of 50 gives alpha 127.
        s.shadowColor = ((strength * 255 / 100) << 24) | (cfg.shadowColor & 0x00FFFFFF);
        s.inactiveBlurEnabled = cfg.inactiveBlurEnabled;
        // For example, 6 blur steps at density 2 give a 6 px radius.
        s.blurRadiusPx = cfg.inactiveBlurSteps * density / 2f;
        return s;
    }
}
