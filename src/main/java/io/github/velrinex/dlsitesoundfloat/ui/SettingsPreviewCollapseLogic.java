/*
 * Geometry for collapsing the settings preview card from its full height to a window spanning
 * child rows 1 to 3. The fraction f runs from 0 (expanded) to 1 (collapsed). fromChildHeights
 * measures where the window sits. cardHeightPx, contentTranslationY and clipBoundsOrNull then
 * interpolate height, upward shift and clip for a given f.
 */
package io.github.velrinex.dlsitesoundfloat.ui;

import android.view.ViewGroup;

import androidx.annotation.Nullable;

public final class SettingsPreviewCollapseLogic {
    /**
     * Window child indexes; both ends are included.
     */
    public static final int WINDOW_FIRST = 1;
    public static final int WINDOW_LAST = 3;
    public static final int HEIGHT_WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    private SettingsPreviewCollapseLogic() {
    }

    /**
     * f at or below 0 returns wrap-content, and f at or above 1 returns exactly winH. In between
     * it interpolates linearly, for example fullH 600, winH 200, f 0.25 → 600 - 400 × 0.25 = 500.
     */
    public static int cardHeightPx(int fullH, int winH, float f) {
        if (f <= 0f) {
            return HEIGHT_WRAP;
        }
        if (f >= 1f) {
            return winH;
        }
        return Math.round(fullH + (winH - fullH) * f);
    }

    /**
     * Moves the content up in proportion to f, so that at f=1 the window's top sits at the card's
     * top.
     */
    public static float contentTranslationY(int winDy, float f) {
        return -winDy * f;
    }

    @Nullable
    public static ClipBounds clipBoundsOrNull(
            float f,
            int clipTopPx,
            int clipBottomPx,
            int fullH,
            int contentWidthPx) {
        if (f <= 0f || clipTopPx <= 0 || clipBottomPx <= clipTopPx
                || contentWidthPx <= 0 || fullH <= 0) {
            return null;
        }
        int top = Math.round(clipTopPx * f);
        int bottom = Math.round(fullH + (clipBottomPx - fullH) * f);
        if (bottom <= top) {
            bottom = top + 1;
        }
        return new ClipBounds(top, bottom);
    }

    @Nullable
    public static CollapsedMetrics fromChildHeights(
            int paddingTop,
            @Nullable int[] childHeights,
            int windowFirst,
            int windowLast,
            int measuredFullH) {
        if (childHeights == null || childHeights.length <= windowLast) {
            return null;
        }
        int y = paddingTop;
        int winTop = -1;
        int winBottom = -1;
        for (int i = 0; i < childHeights.length; i++) {
            if (i == windowFirst) {
                winTop = y;
            }
            y += childHeights[i];
            if (i == windowLast) {
                winBottom = y;
            }
        }
        if (winTop < 0 || winBottom <= winTop) {
            return null;
        }
        int winH = winBottom - winTop;
        boolean valid = measuredFullH > 0 && winH > 0 && winH < measuredFullH;
        return new CollapsedMetrics(measuredFullH, winH, winTop, winTop, winBottom, valid);
    }

    /**
     * Uses the parent's measured width when it is known. Otherwise it derives the width from the
     * screen width minus the card margin and both paddings.
     */
    public static int inferContentWidth(int parentW, int screenW, int cardMarginPx,
                                        int padL, int padR) {
        if (parentW > 0) {
            return parentW;
        }
        return screenW - cardMarginPx - padL - padR;
    }

    public static final class ClipBounds {
        public final int top;
        public final int bottom;

        public ClipBounds(int top, int bottom) {
            this.top = top;
            this.bottom = bottom;
        }
    }

    public static final class CollapsedMetrics {
        public final int fullH;
        public final int winH;
        public final int winDy;
        public final int clipTop;
        public final int clipBottom;
        public final boolean valid;

        public CollapsedMetrics(int fullH, int winH, int winDy, int clipTop, int clipBottom, boolean valid) {
            this.fullH = fullH;
            this.winH = winH;
            this.winDy = winDy;
            this.clipTop = clipTop;
            this.clipBottom = clipBottom;
            this.valid = valid;
        }
    }
}
