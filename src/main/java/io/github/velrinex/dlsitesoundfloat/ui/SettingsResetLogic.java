/*
 * Resets three groups of subtitle display settings to fixed defaults by writing straight into the
 * fields of the given SubtitleConfig. Each method leaves untouched any fields outside its own
 * group, so one panel can be reset without affecting the others. Saving the result is left to the
 * caller.
 */
package io.github.velrinex.dlsitesoundfloat.ui;

import io.github.velrinex.dlsitesoundfloat.config.SubtitleConfig;

/**
 * “恢复默认”按钮的纯模型逻辑。
 * 只改传入 SubtitleConfig 的内存字段，不做持久化。
 */
public final class SettingsResetLogic {

    private SettingsResetLogic() {}

    /** 主字模块的 6 个视觉默认项 → config。 */
    public static void resetMain(SubtitleConfig config) {
        // A null config makes the reset a no-op, and the same holds for the other two methods.
        if (config == null) return;
        config.subtitleColor = 0xFFFFFFFF;
        config.shadowColor = 0xFF000000;
        config.shadowStrength = 50;
        config.shadowRadius = 10;
        config.activeHighlight = 100;
        config.activeScale = 1.0f;
    }

    /** 未激活字模块的 5 个默认项 → config（含模糊/缩小/高亮重置）。 */
    public static void resetInactive(SubtitleConfig config) {
        if (config == null) return;
        config.inactiveBlurEnabled = true;
        config.inactiveBlurSteps = 6;
        config.inactiveHighlight = 50;
        config.inactiveScaleEnabled = true;
        config.inactiveScalePct = 80;
    }

    /** 排版模块的 7 个默认项 → config（含 fontWeight→字系枚举"system"、字体跟随系统/加粗）。 */
    public static void resetTypo(SubtitleConfig config) {
        if (config == null) return;
        // The weight field holds a family keyword string, not a number, and "system" is its
        // default.
        config.fontWeight = "system";
        config.textAlign = "center";
        config.lineSpacingDp = 0f;
        config.wrapExtraSpacingDp = 0f;
        config.floatWindowColor = 0xFF0E1420;
        config.subtitleFontFollowSystem = false;
        config.subtitleBold = false;
    }
}
