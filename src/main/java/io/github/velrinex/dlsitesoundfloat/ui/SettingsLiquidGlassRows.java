/*
 * Builds the liquid-glass settings card by calling its row operations in a fixed order. It then
 * styles whichever view ended up last as the card's bottom and finally applies visibility. The Ops
 * implementation supplies the actual views.
 */
package io.github.velrinex.dlsitesoundfloat.ui;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

public final class SettingsLiquidGlassRows {
    private SettingsLiquidGlassRows() {
    }

    public interface Ops {
        void addMasterSwitch(LinearLayout parent);

        void addBackdropLum(LinearLayout parent);

        void addTransparency(LinearLayout parent);

        void addPanelLum(LinearLayout parent);

        void addBlur(LinearLayout parent);

        void addReset(LinearLayout parent);

        void pinCardLastBottom(LinearLayout parent, View last);

        void applyChildrenVisibility();
    }

    /**
     * The order of the add calls is the on-screen order. The last child is pinned only when at
     * least one row was added. Visibility is applied last so that it reaches every row just added.
     */
    public static void build(LinearLayout parent, @Nullable Ops ops) {
        if (parent == null || ops == null) {
            return;
        }
        ops.addMasterSwitch(parent);
        ops.addBackdropLum(parent);
        ops.addTransparency(parent);
        ops.addPanelLum(parent);
        ops.addBlur(parent);
        ops.addReset(parent);
        if (parent.getChildCount() > 0) {
            ops.pinCardLastBottom(parent, parent.getChildAt(parent.getChildCount() - 1));
        }
        ops.applyChildrenVisibility();
    }
}
