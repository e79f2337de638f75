/*
 * Pixel math for the settings preview backdrop. It maps a blur percentage to a pixel radius and
 * box-blurs a square n×n ARGB tile, handling fractional radii by blending two integer-radius
 * results. It also estimates average luminance and builds the panel's two-stop gradient colors.
 */
package io.github.velrinex.dlsitesoundfloat.ui;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import io.github.velrinex.dlsitesoundfloat.config.SubtitleConfig;

public final class SettingsPreviewBackdropLogic {
    /**
     * A blur percentage of 100 maps to this radius, for example 50% → 4.5 px.
     */
    public static final float BLUR_RADIUS_MAX_PX = 9f;
    /**
     * Fractions at or below this use the floor-radius blur alone, without blending.
     */
    public static final float LERP_FRAC_EPSILON = 0.005f;

    public static final int PANEL_PREVIEW_TOP_ALPHA = 146;
    /**
     * Matches panelPreviewBottomAlpha(146): 146 × 0.6232877 ≈ 91.
     */
    public static final int PANEL_PREVIEW_BOTTOM_ALPHA = 91;

    private SettingsPreviewBackdropLogic() {
    }

    public static int clampBlurPct(int pct) {
        return Math.max(0, Math.min(100, pct));
    }

    /**
     * The percentage is clamped first, so 150 gives 9 px and -5 gives 0 px.
     */
    public static float blurRadiusPx(int pct) {
        return clampBlurPct(pct) / 100f * BLUR_RADIUS_MAX_PX;
    }

    @VisibleForTesting
    public static float blurRadiusFrac(float radius, @Nullable int[] floorOut) {
        int floor = (int) Math.floor(radius);
        if (floorOut != null && floorOut.length > 0) {
            floorOut[0] = floor;
        }
        return radius - floor;
    }

    public static boolean shouldInterpolateBlur(float frac) {
        return frac > LERP_FRAC_EPSILON;
    }

    public static int panelPreviewBottomAlpha(int topAlpha) {
        // Scales the top alpha by a fixed ratio and never returns below 0. For example, 146 gives
        // 91.
        return Math.max(0, Math.round(topAlpha * 0.6232877f));
    }

    /**
     * Returns [top, bottom] colors that share baseRgb's RGB and differ only in alpha.
     */
    public static int[] panelPreviewGradientColors(int baseRgb) {
        int topA = PANEL_PREVIEW_TOP_ALPHA;
        int botA = panelPreviewBottomAlpha(topA);
        return new int[]{
                withAlpha(baseRgb, topA / 255f),
                withAlpha(baseRgb, botA / 255f),
        };
    }

    /**
     * Replaces the alpha byte with alpha clamped to 0..1. For example, 0.5 → round(127.5) = 128.
     */
    public static int withAlpha(int color, float alpha) {
        int a = Math.round(SubtitleConfig.clampFloat(alpha, 0f, 1f) * 255f);
        return (color & 0x00FFFFFF) | (a << 24);
    }

    /**
     * Operator precedence makes this (cy*31) ^ cx ^ (w*131) ^ (h*3571).
     */
    public static int backdropSeed(int cx, int cy, int w, int h) {
        return cy * 31 ^ cx ^ w * 131 ^ h * 3571;
    }

    /**
     * Per-pixel gray uses weights 77/150/29, which sum to 256, so >> 8 keeps white at 255. The
     * mean is divided by 255 to give 0..1. The sum is a long so that large tiles cannot overflow
     * it. Null or empty input gives 0.
     */
    public static float backdropLumFromArgb(@Nullable int[] pixels) {
        if (pixels == null || pixels.length == 0) {
            return 0f;
        }
        long sum = 0L;
        for (int v : pixels) {
            int g = (((v >> 16) & 0xFF) * 77 + ((v >> 8) & 0xFF) * 150 + (v & 0xFF) * 29) >> 8;
            sum += g;
        }
        return (float) sum / pixels.length / 255f;
    }

    /**
     * Clamps to 0..n-1, so reads past either edge repeat the edge pixel.
     */
    public static int clampIndex(int v, int n) {
        return v < 0 ? 0 : (v >= n ? n - 1 : v);
    }

    /**
     * f becomes an integer weight from 0 to 255. f=0 returns a and f=1 returns b. f=0.5 weighs b
     * by 128 and a by 127. Alpha uses >>> so that high alpha does not sign-extend.
     */
    public static int lerpArgb(int a, int b, float f) {
        int ib = Math.round(f * 255f);
        int ia = 255 - ib;
        int aa = (((a >>> 24) * ia) + ((b >>> 24) * ib)) / 255;
        int rr = ((((a >> 16) & 0xFF) * ia) + (((b >> 16) & 0xFF) * ib)) / 255;
        int gg = ((((a >> 8) & 0xFF) * ia) + (((b >> 8) & 0xFF) * ib)) / 255;
        int bb = (((a & 0xFF) * ia) + ((b & 0xFF) * ib)) / 255;
        return (aa << 24) | (rr << 16) | (gg << 8) | bb;
    }

    @VisibleForTesting
    public static int[] blurTile(int[] src, int n, int radius) {
        int[] a = src.clone();
        if (radius <= 0) {
            return a;
        }
        int[] t = new int[a.length];
        for (int pass = 0; pass < 2; pass++) {
            blurTileH(a, t, n, radius);
            blurTileV(t, a, n, radius);
        }
        return a;
    }

    @VisibleForTesting
    public static int[] blurTileInterpolated(int[] src, int n, float radiusPx) {
        int[] floorOut = new int[1];
        float frac = blurRadiusFrac(radiusPx, floorOut);
        int r0 = floorOut[0];
        int[] b0 = blurTile(src, n, r0);
        int[] out = blurTile(src, n, r0 + 1);
        if (shouldInterpolateBlur(frac)) {
            for (int i = 0; i < out.length; i++) {
                out[i] = lerpArgb(b0[i], out[i], frac);
            }
        } else {
            System.arraycopy(b0, 0, out, 0, out.length);
        }
        return out;
    }

    /**
     * Sliding-window box blur along each row. The first sum covers indexes -r..r with clamped
     * edges. Each step adds pixel x+r+1 and removes pixel x-r, so the divisor 2r+1 always counts
     * the repeated edge pixels. Channel averages are truncated by integer division.
     */
    private static void blurTileH(int[] in, int[] out, int n, int r) {
        int div = r * 2 + 1;
        for (int y = 0; y < n; y++) {
            int row = y * n;
            int sumA = 0, sumR = 0, sumG = 0, sumB = 0;
            for (int i = -r; i <= r; i++) {
                int p = in[row + clampIndex(i, n)];
                sumA += (p >>> 24);
                sumR += (p >> 16) & 0xFF;
                sumG += (p >> 8) & 0xFF;
                sumB += p & 0xFF;
            }
            for (int x = 0; x < n; x++) {
                out[row + x] = (sumA / div << 24) | (sumR / div << 16) | (sumG / div << 8) | (sumB / div);
                int add = in[row + clampIndex(x + r + 1, n)];
                int sub = in[row + clampIndex(x - r, n)];
                sumA += (add >>> 24) - (sub >>> 24);
                sumR += ((add >> 16) & 0xFF) - ((sub >> 16) & 0xFF);
                sumG += ((add >> 8) & 0xFF) - ((sub >> 8) & 0xFF);
                sumB += (add & 0xFF) - (sub & 0xFF);
            }
        }
    }

    /**
     * The same sliding-window blur applied down each column. It indexes by y*n + x.
     */
    private static void blurTileV(int[] in, int[] out, int n, int r) {
        int div = r * 2 + 1;
        for (int x = 0; x < n; x++) {
            int sumA = 0, sumR = 0, sumG = 0, sumB = 0;
            for (int i = -r; i <= r; i++) {
                int p = in[clampIndex(i, n) * n + x];
                sumA += (p >>> 24);
                sumR += (p >> 16) & 0xFF;
                sumG += (p >> 8) & 0xFF;
                sumB += p & 0xFF;
            }
            for (int y = 0; y < n; y++) {
                out[y * n + x] = (sumA / div << 24) | (sumR / div << 16) | (sumG / div << 8) | (sumB / div);
                int add = in[clampIndex(y + r + 1, n) * n + x];
                int sub = in[clampIndex(y - r, n) * n + x];
                sumA += (add >>> 24) - (sub >>> 24);
                sumR += ((add >> 16) & 0xFF) - ((sub >> 16) & 0xFF);
                sumG += ((add >> 8) & 0xFF) - ((sub >> 8) & 0xFF);
                sumB += (add & 0xFF) - (sub & 0xFF);
            }
        }
    }
}
