/*
 * Visibility rules for the liquid-glass section. When liquid glass is on, its child rows are
 * shown, and the panel color row is locked: dimmed to 0.38 alpha and made non-interactive. When it
 * is off, the child rows are hidden and the panel color row is at full alpha and usable.
 */
package io.github.velrinex.dlsitesoundfloat.ui;

public final class SettingsLiquidGlassLogic {
    public static final float PANEL_COLOR_LOCKED_ALPHA = 0.38f;
    public static final float PANEL_COLOR_OPEN_ALPHA = 1f;

    private SettingsLiquidGlassLogic() {
    }

    public static boolean childrenVisible(boolean liquidGlassOn) {
        return liquidGlassOn;
    }

    public static boolean panelColorLocked(boolean liquidGlassOn) {
        return liquidGlassOn;
    }

    public static float panelColorAlpha(boolean liquidGlassOn) {
        return panelColorLocked(liquidGlassOn) ? PANEL_COLOR_LOCKED_ALPHA : PANEL_COLOR_OPEN_ALPHA;
    }

    public static boolean panelColorInteractive(boolean liquidGlassOn) {
        return !panelColorLocked(liquidGlassOn);
    }
}
