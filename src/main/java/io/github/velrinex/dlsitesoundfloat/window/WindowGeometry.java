package io.github.velrinex.dlsitesoundfloat.window;

/**
 * Pure geometry helpers for floating-window bounds clamping. No Android framework
 * objects.
 */
public final class WindowGeometry {

    /** Result of clamping a window rectangle into a usable screen area. */
    public static final class Rect {
        public final int x;
        public final int y;
        public final int width;
        public final int height;

        public Rect(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        /** True when {@code x/y/width/height} all match the given values. */
        public boolean equalsValues(int x, int y, int width, int height) {
            return this.x == x && this.y == y
                    && this.width == width && this.height == height;
        }
    }

    private WindowGeometry() {}

    /**
     * Given a candidate position {@code (x, y)} and existing
     * width/height, push the view back inside the safe rectangle.
     * Width and height are only limited to {@code [1, usable size]};
     * no minimum or maximum size is applied.
     *
     * <p>The {@code insets} parameters reserve screen-edge bands
     * ({@code insetLeft} from the left, etc.). Pass zeros for no
     * exclusion zone. A non-positive screen size returns the input
     * unchanged.
     */
    public static Rect clampPosition(int x, int y,
            int width, int height,
            int screenW, int screenH,
            int insetLeft, int insetTop,
            int insetRight, int insetBottom) {
        // With a non-positive screen size the input comes back as it is, even a zero or negative
        // width.
        if (screenW <= 0 || screenH <= 0) return new Rect(x, y, width, height);
        int left = clamp(insetLeft, 0, screenW);
        int top = clamp(insetTop, 0, screenH);
        // Negative insets count as zero. The right edge stays at least one pixel past left, so the
        // usable width is never below 1. Example: screenW 1080, insetLeft 100, insetRight 2000
        // gives right 101 and a usable width of 1.
        int right = Math.max(left + 1, screenW - Math.max(0, insetRight));
        int bottom = Math.max(top + 1, screenH - Math.max(0, insetBottom));
        int usableW = right - left;
        int usableH = bottom - top;
        int cw = Math.min(Math.max(1, width), usableW);
        int ch = Math.min(Math.max(1, height), usableH);
        // Keeps the right edge inside. Example: left 0, right 1080, x 1000, cw 300 gives cx 780.
        int cx = clamp(x, left, Math.max(left, right - cw));
        int cy = clamp(y, top, Math.max(top, bottom - ch));
        return new Rect(cx, cy, cw, ch);
    }

    /** Wrapper without exclusion insets. */
    public static Rect clampPosition(int x, int y,
            int width, int height,
            int screenW, int screenH) {
        return clampPosition(x, y, width, height, screenW, screenH, 0, 0, 0, 0);
    }

    /**
     * Clamp a (possibly out-of-bounds) rectangle so it fits entirely inside
     * the usable area left after the insets. Width and height are first clamped
     * to {@code [minW, maxHRatioPercent * usableH / 100]} (max height as a
     * percentage of the usable height); position is then forced so the right
     * and bottom edges do not overrun the usable area.
     *
     * <p>If the usable area is smaller than the minimum size, the minimum is
     * relaxed to fit so the rectangle still stays in bounds. A non-positive
     * screen size returns the input unchanged.
     */
    public static Rect clampToScreen(int x, int y, int width, int height,
            int screenW, int screenH,
            int minW, int minH,
            int maxHRatioPercent,
            int insetLeft, int insetTop, int insetRight, int insetBottom) {
        if (screenW <= 0 || screenH <= 0) {
            return new Rect(x, y, width, height);
        }
        int left = clamp(insetLeft, 0, screenW);
        int top = clamp(insetTop, 0, screenH);
        int right = Math.max(left + 1, screenW - Math.max(0, insetRight));
        int bottom = Math.max(top + 1, screenH - Math.max(0, insetBottom));
        int usableW = right - left;
        int usableH = bottom - top;
        // Example: 60 percent of a usable height of 2000 gives 1200. A percentage of 0 or below
        // gives 1.
        int maxH = Math.max(1, Math.max(0, maxHRatioPercent) * usableH / 100);
        int loW = Math.min(Math.max(1, minW), usableW);
        // The minimum height is capped by maxH, so a minH of 800 with a maxH of 600 gives 600.
        int loH = Math.min(Math.max(1, minH), maxH);
        int cw = clamp(width, loW, usableW);
        // maxH can exceed usableH when the percentage is over 100, so the usable height caps it
        // too.
        int ch = clamp(height, loH, Math.min(maxH, usableH));
        int cx = clamp(x, left, Math.max(left, right - cw));
        int cy = clamp(y, top, Math.max(top, bottom - ch));
        return new Rect(cx, cy, cw, ch);
    }

    /** Wrapper that treats the entire screen as the usable area. */
    public static Rect clampToScreen(int x, int y, int width, int height,
            int screenW, int screenH,
            int minW, int minH,
            int maxHRatioPercent) {
        return clampToScreen(x, y, width, height, screenW, screenH,
                minW, minH, maxHRatioPercent, 0, 0, 0, 0);
    }

    private static int clamp(int v, int lo, int hi) {
        // When the bounds cross, the upper bound wins: clamp(5, 10, 3) returns 3.
        if (lo > hi) return hi;
        return Math.max(lo, Math.min(hi, v));
    }
}
