package io.github.velrinex.dlsitesoundfloat.ui;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

/** Rows of the appearance card's three pages, built in order like {@link SettingsLiquidGlassRows}. */
public final class SettingsAppearanceRows {
    private SettingsAppearanceRows() {
    }

    public interface Ops {
        void addMainRows(LinearLayout parent);

        void addInactiveRows(LinearLayout parent);

        void addTypoRows(LinearLayout parent);

        void addReset(LinearLayout parent, int page);

        void pinCardLastBottom(LinearLayout parent, View last);
    }

    public static final int PAGE_MAIN = 0;
    public static final int PAGE_INACTIVE = 1;
    public static final int PAGE_TYPO = 2;

    /** The page's rows, then its reset row; the last child is pinned only if a row was added. */
    public static void build(LinearLayout parent, int page, @Nullable Ops ops) {
        if (parent == null || ops == null) {
            return;
        }
        if (page == PAGE_MAIN) {
            ops.addMainRows(parent);
        } else if (page == PAGE_INACTIVE) {
            ops.addInactiveRows(parent);
        } else {
            ops.addTypoRows(parent);
        }
        ops.addReset(parent, page);
        if (parent.getChildCount() > 0) {
            ops.pinCardLastBottom(parent, parent.getChildAt(parent.getChildCount() - 1));
        }
    }
}
