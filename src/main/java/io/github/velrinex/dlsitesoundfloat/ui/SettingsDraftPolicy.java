/*
 * Decides whether an edited settings draft differs from the saved config, and how many settings
 * sections differ, for the unsaved-changes save bar. quantize snaps float fields to their UI step
 * sizes. isDirty gives the overall yes/no through SubtitleConfig.sameParametersAs, with UI
 * language left out. dirtySectionCount groups the fields into five sections and counts those with
 * a change. saveBarState combines both answers and never reports zero sections for a dirty draft.
 */
package io.github.velrinex.dlsitesoundfloat.ui;

import androidx.annotation.Nullable;

import io.github.velrinex.dlsitesoundfloat.config.SubtitleConfig;

public final class SettingsDraftPolicy {
    /**
     * Tolerance for float fields in the section count; differences of at most this are treated as
     * equal.
     */
    public static final float FLOAT_EPS = 1e-4f;

    private SettingsDraftPolicy() {
    }

    /**
     * Mutates the config in place and ignores null. activeScale snaps to 0.1 steps, for example
     * 1.26 → round(12.6)=13 → 1.3. The two spacing fields snap to 0.5 steps, for example 2.3 →
     * round(4.6)=5 → 2.5.
     */
    public static void quantize(@Nullable SubtitleConfig c) {
        if (c == null) {
            return;
        }
        c.activeScale = Math.round(c.activeScale * 10f) / 10f;
        c.lineSpacingDp = Math.round(c.lineSpacingDp * 2f) / 2f;
        c.wrapExtraSpacingDp = Math.round(c.wrapExtraSpacingDp * 2f) / 2f;
    }

    /**
     * With a null input, the result is true only when exactly one side is null. The draft is
     * copied so that overwriting uiLanguage does not touch the caller's draft, which means a
     * language-only difference never counts as dirty.
     */
    public static boolean isDirty(@Nullable SubtitleConfig draft, @Nullable SubtitleConfig saved) {
        if (draft == null || saved == null) {
            return draft != saved;
        }
        SubtitleConfig probe = draft.copy();
        probe.uiLanguage = saved.uiLanguage;
        return !probe.sameParametersAs(saved);
    }

    public static boolean shouldConfirmUnsaved(@Nullable SubtitleConfig draft, @Nullable SubtitleConfig saved) {
        return isDirty(draft, saved);
    }

    /**
     * Returns 0 if either side is null. Each of the five field groups adds at most 1, so the
     * result is in 0..5. Strings are compared null-safely, floats within FLOAT_EPS, and all other
     * fields with !=.
     */
    public static int dirtySectionCount(@Nullable SubtitleConfig draft, @Nullable SubtitleConfig saved) {
        if (draft == null || saved == null) {
            return 0;
        }
        int n = 0;
        if (draft.subtitleColor != saved.subtitleColor
                || draft.shadowColor != saved.shadowColor
                || draft.shadowStrength != saved.shadowStrength
                || draft.shadowRadius != saved.shadowRadius
                || draft.activeHighlight != saved.activeHighlight
                || Math.abs(draft.activeScale - saved.activeScale) > FLOAT_EPS) {
            n++;
        }
        if (draft.inactiveBlurEnabled != saved.inactiveBlurEnabled
                || draft.inactiveBlurSteps != saved.inactiveBlurSteps
                || draft.inactiveHighlight != saved.inactiveHighlight
                || draft.inactiveScaleEnabled != saved.inactiveScaleEnabled
                || draft.inactiveScalePct != saved.inactiveScalePct) {
            n++;
        }
        if (!eq(draft.fontWeight, saved.fontWeight)
                || !eq(draft.textAlign, saved.textAlign)
                || Math.abs(draft.lineSpacingDp - saved.lineSpacingDp) > FLOAT_EPS
                || Math.abs(draft.wrapExtraSpacingDp - saved.wrapExtraSpacingDp) > FLOAT_EPS
                || draft.floatWindowColor != saved.floatWindowColor
                || draft.subtitleFontFollowSystem != saved.subtitleFontFollowSystem
                || draft.subtitleBold != saved.subtitleBold) {
            n++;
        }
        if (draft.liquidGlass != saved.liquidGlass
                || draft.liquidGlassBlurPct != saved.liquidGlassBlurPct
                || draft.liquidGlassPanelLum != saved.liquidGlassPanelLum
                || draft.liquidGlassTransparency != saved.liquidGlassTransparency
                || draft.liquidGlassBackdropLum != saved.liquidGlassBackdropLum) {
            n++;
        }
        if (draft.statusbarSubtitleEnabled != saved.statusbarSubtitleEnabled
                || draft.keepScreenOn != saved.keepScreenOn
                || draft.hotReload != saved.hotReload
                || draft.debugLog != saved.debugLog
                || draft.subtitleCacheEnabled != saved.subtitleCacheEnabled
                || draft.experimentalEnabled != saved.experimentalEnabled
                || draft.fullscreenSubtitleEnabled != saved.fullscreenSubtitleEnabled
                || !eq(draft.fullscreenTextAlign, saved.fullscreenTextAlign)) {
            n++;
        }
        return n;
    }

    /**
     * Math.max(1, …) keeps a dirty draft from showing zero sections. That can happen when the
     * differing field is not in any group here, or when a float differs by no more than FLOAT_EPS.
     */
    public static int unsavedSectionDisplayCount(@Nullable SubtitleConfig draft, @Nullable SubtitleConfig saved) {
        if (!isDirty(draft, saved)) {
            return 0;
        }
        return Math.max(1, dirtySectionCount(draft, saved));
    }

    /**
     * Produces the same count as unsavedSectionDisplayCount, but calls isDirty only once.
     */
    public static SaveBarState saveBarState(@Nullable SubtitleConfig draft, @Nullable SubtitleConfig saved) {
        boolean dirty = isDirty(draft, saved);
        int sectionDisplayCount = dirty ? Math.max(1, dirtySectionCount(draft, saved)) : 0;
        return new SaveBarState(dirty, sectionDisplayCount);
    }

    /**
     * Null-safe string equality: two nulls are equal, and null never equals a non-null string.
     */
    private static boolean eq(@Nullable String a, @Nullable String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Immutable snapshot the save bar renders: whether the draft is dirty, and how many sections
     * to report (0 when clean, at least 1 when dirty).
     */
    public static final class SaveBarState {
        public final boolean dirty;
        public final int sectionDisplayCount;

        public SaveBarState(boolean dirty, int sectionDisplayCount) {
            this.dirty = dirty;
            this.sectionDisplayCount = sectionDisplayCount;
        }
    }
}
