/*
 * Callbacks that the settings fragments and row builders use to have the hosting screen fill each
 * settings group into a given container. The host also supplies the row operation sets and
 * reapplies visibility and enabled state after changes.
 */
package io.github.velrinex.dlsitesoundfloat.ui;

import android.widget.LinearLayout;

public interface SettingsHost {
    SettingsRowRegistry rowRegistry();

    void buildMainGroup(LinearLayout parent);

    void buildInactiveGroup(LinearLayout parent);

    void buildAppearanceTabs();

    void selectAppearancePage(int page);

    SettingsAppearanceRows.Ops appearanceRowOps();

    SettingsLiquidGlassRows.Ops liquidGlassRowOps();

    void buildTypoGroup(LinearLayout parent);

    void buildMiscGroup(LinearLayout parent);

    void buildExperimentalGroup(LinearLayout parent);

    void applyExperimentalVisibility();

    void applyStatusbarSwitchEnabled(boolean enabled);
}
