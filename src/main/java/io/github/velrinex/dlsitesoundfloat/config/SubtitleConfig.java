/*
 * Holds every subtitle setting as public fields with defaults, and converts them to and from a
 * flat JSON object with snake_case keys. toJson writes every field plus the schema number and
 * rounds floats to four decimals. fromJson starts from a default instance, overwrites only the
 * keys present and clamps the percentage fields to 0..100. copy and sameParametersAs both go
 * through toJson, so they see exactly what would be saved.
 */
package io.github.velrinex.dlsitesoundfloat.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every subtitle setting. The settings screen edits a copy (the draft), saves it as JSON through
 * {@link RemoteConfig}, and the host side reads it back.
 */
public final class SubtitleConfig {

    /** Version of the JSON document; an import with a higher one is refused. */
    public static final int SCHEMA = 1;

    // main (active line)
    public int subtitleColor = 0xFFFFFFFF;
    /**
     * Colors are packed ARGB ints, as the 0xFF alpha of each default shows; fromJson reads them
     * with optInt and applies no range check.
     */
    public int shadowColor = 0xFF000000;
    /**
     * This field and activeHighlight, inactiveHighlight, inactiveScalePct and the four liquid
     * glass values are read through pct, so they are clamped to 0..100 on load; shadowRadius and
     * inactiveBlurSteps are read unclamped.
     */
    public int shadowStrength = 50;
    public int shadowRadius = 10;
    public int activeHighlight = 100;
    public float activeScale = 1.0f;
    // inactive lines
    public boolean inactiveBlurEnabled = true;
    public int inactiveBlurSteps = 6;
    public int inactiveHighlight = 50;
    public boolean inactiveScaleEnabled = true;
    public int inactiveScalePct = 80;
    // typography
    public String fontWeight = "system";
    /**
     * String settings pass through fromJson as stored, with no check against a set of known
     * values.
     */
    public String textAlign = "center";
    public float lineSpacingDp = 0f;
    public float wrapExtraSpacingDp = 0f;
    public int floatWindowColor = 0xFF0E1420;
    public boolean subtitleFontFollowSystem = false;
    public boolean subtitleBold = false;
    // liquid glass
    public boolean liquidGlass = false;
    public int liquidGlassBlurPct = 50;
    public int liquidGlassPanelLum = 50;
    public int liquidGlassTransparency = 50;
    public int liquidGlassBackdropLum = 50;
    // misc
    public boolean statusbarSubtitleEnabled = false;
    public boolean keepScreenOn = false;
    /**
     * RemoteConfig.get checks this flag on the config it last parsed: while true it rereads the
     * preferences whenever their file has changed, and once a loaded config has it false, that
     * process stops rereading.
     */
    public boolean hotReload = true;
    public boolean debugLog = false;
    // experimental
    public boolean subtitleCacheEnabled = false;
    public boolean experimentalEnabled = false;
    public boolean fullscreenSubtitleEnabled = false;
    public String fullscreenTextAlign = "left";

    public String uiLanguage = "system";

    /**
     * Returns min below the range, max above it, else v; clampFloat(1.5f, 0f, 1f) gives 1f. A NaN
     * v fails both comparisons and comes back as is.
     */
    public static float clampFloat(float v, float min, float max) {
        return v < min ? min : (v > max ? max : v);
    }

    /**
     * Same rule for ints; pct calls it with 0 and 100, so 150 becomes 100 and -5 becomes 0.
     */
    public static int clampInt(int v, int min, int max) {
        return v < min ? min : (v > max ? max : v);
    }

    /**
     * A deep copy through a JSON round trip, so the copy also has its floats rounded to four
     * decimals and its percentages clamped.
     */
    public SubtitleConfig copy() {
        return fromJson(toJson());
    }

    /** Every field equal, floats compared to four decimals. */
    public boolean sameParametersAs(SubtitleConfig o) {
        // Compares the two serialized strings, which match only when every key has the same value;
        // both come from the same sequence of puts, so key order does not differ. A null argument
        // gives false.
        return o != null && toJson().toString().equals(o.toJson().toString());
    }

    /**
     * put declares JSONException, which it raises for non-finite doubles; round4 always returns a
     * finite value, because Math.round maps NaN to 0 and infinities to the long limits, so the
     * catch only rewraps the checked exception.
     */
    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("schema", SCHEMA);
            o.put("subtitle_color", subtitleColor);
            o.put("shadow_color", shadowColor);
            o.put("shadow_strength", shadowStrength);
            o.put("shadow_radius", shadowRadius);
            o.put("active_highlight", activeHighlight);
            o.put("active_scale", round4(activeScale));
            o.put("inactive_blur_enabled", inactiveBlurEnabled);
            o.put("inactive_blur_steps", inactiveBlurSteps);
            o.put("inactive_highlight", inactiveHighlight);
            o.put("inactive_scale_enabled", inactiveScaleEnabled);
            o.put("inactive_scale_pct", inactiveScalePct);
            o.put("font_weight", fontWeight);
            o.put("text_align", textAlign);
            o.put("line_spacing_dp", round4(lineSpacingDp));
            o.put("wrap_extra_spacing_dp", round4(wrapExtraSpacingDp));
            o.put("float_window_color", floatWindowColor);
            o.put("subtitle_font_follow_system", subtitleFontFollowSystem);
            o.put("subtitle_bold", subtitleBold);
            o.put("liquid_glass", liquidGlass);
            o.put("liquid_glass_blur_pct", liquidGlassBlurPct);
            o.put("liquid_glass_panel_lum", liquidGlassPanelLum);
            o.put("liquid_glass_transparency", liquidGlassTransparency);
            o.put("liquid_glass_backdrop_lum", liquidGlassBackdropLum);
            o.put("statusbar_subtitle_enabled", statusbarSubtitleEnabled);
            o.put("keep_screen_on", keepScreenOn);
            o.put("hot_reload", hotReload);
            o.put("debug_log", debugLog);
            o.put("subtitle_cache_enabled", subtitleCacheEnabled);
            o.put("experimental_enabled", experimentalEnabled);
            o.put("fullscreen_subtitle_enabled", fullscreenSubtitleEnabled);
            o.put("fullscreen_text_align", fullscreenTextAlign);
            o.put("ui_language", uiLanguage);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    /**
     * Rounds through a double: 1.23456f times 10000.0 is about 12345.6, Math.round gives 12346,
     * and the division yields 1.2346.
     */
    private static double round4(float v) {
        return Math.round(v * 10000.0) / 10000.0;
    }

    /** Missing keys keep their defaults; percentages are clamped to 0..100. */
    public static SubtitleConfig fromJson(JSONObject o) {
        // Starts from defaults, so absent keys and a null object keep them; the schema key is not
        // read here, schemaOf reads it.
        SubtitleConfig c = new SubtitleConfig();
        if (o == null) return c;
        c.subtitleColor = o.optInt("subtitle_color", c.subtitleColor);
        c.shadowColor = o.optInt("shadow_color", c.shadowColor);
        c.shadowStrength = pct(o, "shadow_strength", c.shadowStrength);
        c.shadowRadius = o.optInt("shadow_radius", c.shadowRadius);
        c.activeHighlight = pct(o, "active_highlight", c.activeHighlight);
        c.activeScale = (float) o.optDouble("active_scale", c.activeScale);
        c.inactiveBlurEnabled = o.optBoolean("inactive_blur_enabled", c.inactiveBlurEnabled);
        c.inactiveBlurSteps = o.optInt("inactive_blur_steps", c.inactiveBlurSteps);
        c.inactiveHighlight = pct(o, "inactive_highlight", c.inactiveHighlight);
        c.inactiveScaleEnabled = o.optBoolean("inactive_scale_enabled", c.inactiveScaleEnabled);
        c.inactiveScalePct = pct(o, "inactive_scale_pct", c.inactiveScalePct);
        c.fontWeight = o.optString("font_weight", c.fontWeight);
        c.textAlign = o.optString("text_align", c.textAlign);
        c.lineSpacingDp = (float) o.optDouble("line_spacing_dp", c.lineSpacingDp);
        c.wrapExtraSpacingDp = (float) o.optDouble("wrap_extra_spacing_dp", c.wrapExtraSpacingDp);
        c.floatWindowColor = o.optInt("float_window_color", c.floatWindowColor);
        c.subtitleFontFollowSystem = o.optBoolean("subtitle_font_follow_system", c.subtitleFontFollowSystem);
        c.subtitleBold = o.optBoolean("subtitle_bold", c.subtitleBold);
        c.liquidGlass = o.optBoolean("liquid_glass", c.liquidGlass);
        c.liquidGlassBlurPct = pct(o, "liquid_glass_blur_pct", c.liquidGlassBlurPct);
        c.liquidGlassPanelLum = pct(o, "liquid_glass_panel_lum", c.liquidGlassPanelLum);
        c.liquidGlassTransparency = pct(o, "liquid_glass_transparency", c.liquidGlassTransparency);
        c.liquidGlassBackdropLum = pct(o, "liquid_glass_backdrop_lum", c.liquidGlassBackdropLum);
        c.statusbarSubtitleEnabled = o.optBoolean("statusbar_subtitle_enabled", c.statusbarSubtitleEnabled);
        c.keepScreenOn = o.optBoolean("keep_screen_on", c.keepScreenOn);
        c.hotReload = o.optBoolean("hot_reload", c.hotReload);
        c.debugLog = o.optBoolean("debug_log", c.debugLog);
        c.subtitleCacheEnabled = o.optBoolean("subtitle_cache_enabled", c.subtitleCacheEnabled);
        c.experimentalEnabled = o.optBoolean("experimental_enabled", c.experimentalEnabled);
        c.fullscreenSubtitleEnabled = o.optBoolean("fullscreen_subtitle_enabled", c.fullscreenSubtitleEnabled);
        c.fullscreenTextAlign = o.optString("fullscreen_text_align", c.fullscreenTextAlign);
        c.uiLanguage = o.optString("ui_language", c.uiLanguage);
        return c;
    }

    /**
     * A stored 120 loads as 100; a missing key gives def, which is inside 0..100 for every default
     * passed.
     */
    private static int pct(JSONObject o, String key, int def) {
        return clampInt(o.optInt(key, def), 0, 100);
    }

    /** Schema of a JSON document, 0 when it has none. */
    public static int schemaOf(JSONObject o) {
        // A null object and a missing key both give 0, which is lower than SCHEMA.
        return o == null ? 0 : o.optInt("schema", 0);
    }
}
