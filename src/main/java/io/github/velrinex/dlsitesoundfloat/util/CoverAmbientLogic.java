/*
 * Turns cover pixels into a two-colour ambient pair, top and bottom. dominantPair averages every
 * opaque pixel and, separately, every dark pixel, then darkens both averages into the pair.
 * fallbackPair builds the pair from an accent colour, or returns fixed colours when the accent is
 * 0. Both rely on darken, which scales the RGB channels and always returns an opaque colour.
 */
package io.github.velrinex.dlsitesoundfloat.util;

/**
 * 封面环境色的纯计算：
 * - 不透明像素均色；
 * - 暗像素均色 accent → 双色带环境色（top = 均色压暗，bottom = 暗色压暗）；
 * - 封面取不到时的 accent 后备。
 */
public final class CoverAmbientLogic {

    /** 无封面且无 accent 时的后备色。 */
    public static final int FALLBACK_TOP = 0xFF1A1028;
    public static final int FALLBACK_BOTTOM = 0xFF0A0C14;

    private CoverAmbientLogic() {}

    /**
     * 按 alpha 过滤 + 累计暗像素算两个环境色。null/全透明/空 → null。
     * @return {topColor, bottomColor}
     */
    public static int[] dominantPair(int[] pixels) {
        if (pixels == null || pixels.length == 0) return null;
        long sumR = 0, sumG = 0, sumB = 0;
        long darkR = 0, darkG = 0, darkB = 0;
        int count = 0, darkCount = 0;
        for (int p : pixels) {
            int a = (p >>> 24) & 0xFF;
            // Pixels with alpha below 16 count as transparent and are left out of both averages,
            // so an all-transparent array reaches count == 0 and returns null.
            if (a < 16) continue;
            int r = (p >> 16) & 0xFF;
            int g = (p >> 8) & 0xFF;
            int b = p & 0xFF;
            sumR += r; sumG += g; sumB += b; count++;
            // The weights sum to 256, so >> 8 divides by 256: white gives 255, while pure red
            // gives 255*77>>8 = 76 and is counted as dark (< 140).
            int lum = (r * 77 + g * 150 + b * 29) >> 8; // BT.601 近似的整型亮度
            if (lum < 140) { darkR += r; darkG += g; darkB += b; darkCount++; }
        }
        if (count == 0) return null;
        int avg = 0xFF000000 | (int) (sumR / count) << 16
                | (int) (sumG / count) << 8 | (int) (sumB / count);
        int accent;
        if (darkCount > 0) {
            accent = 0xFF000000
                    | (int) (darkR / darkCount) << 16
                    | (int) (darkG / darkCount) << 8
                    | (int) (darkB / darkCount);
        } else {
            // With no dark pixels at all, the accent is the overall average at 45%.
            accent = darken(avg, 0.45f);
        }
        // For example, an average grey of 200 gives a top channel of round(200*0.72) = 144.
        return new int[]{darken(avg, 0.72f), darken(accent, 0.55f)};
    }

    /** 封面取不到时按 accent 色后备；accent 为 0 → 固定后备色。 */
    public static int[] fallbackPair(int vpAccent) {
        if (vpAccent != 0) {
            // Alpha is forced opaque here, although darken discards the input alpha anyway.
            int a = 0xFF000000 | vpAccent;
            return new int[]{darken(a, 0.55f), darken(a, 0.28f)};
        }
        return new int[]{FALLBACK_TOP, FALLBACK_BOTTOM};
    }

    /**
     * f is clamped to [0,1], and each channel is rounded, so 200 at 0.55 gives 110; the input
     * alpha is dropped and the result is always opaque.
     */
    public static int darken(int argb, float f) {
        float clamped = f < 0f ? 0f : (f > 1f ? 1f : f);
        int r = Math.round(((argb >> 16) & 0xFF) * clamped);
        int g = Math.round(((argb >> 8) & 0xFF) * clamped);
        int b = Math.round((argb & 0xFF) * clamped);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
}
