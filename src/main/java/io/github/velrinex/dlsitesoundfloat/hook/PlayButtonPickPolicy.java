package io.github.velrinex.dlsitesoundfloat.hook;

/**
 * 播放按钮候选的选取规则。纯函数、零 Android 依赖——可 JVM 单测。
 *
 *   1. 方正：宽高都不小于 minPx，且宽高差在较大边的 slack 比例以内。
 *   2. 中心：水平中点离屏幕中线越近越优。
 */
final class PlayButtonPickPolicy {
    private PlayButtonPickPolicy() {}

    /** 近正方判定。任一维 < minPx → false；否则宽高差 ≤ max*slack → true。 */
    static boolean isSquareCandidate(int w, int h, int minPx, float slack) {
        if (w < minPx || h < minPx) return false;
        // With slack 0.1, 100×91 passes (9 ≤ 10) and 100×89 fails.
        return Math.abs(w - h) <= Math.max(w, h) * slack;
    }

    /** 中心度分 = 水平中点到屏幕中线的距离（越小越正中）。 */
    static int centerScore(int locX, int width, int screenCenterX) {
        // Integer halving: locX 100 with width 51 gives midpoint 125.
        return Math.abs(locX + width / 2 - screenCenterX);
    }

    /** newScore 是否严格优于 bestScore（平手不夺 → 保留先到者）。 */
    static boolean beats(int newScore, int bestScore) {
        // A tie does not replace the best, so the earliest equal candidate wins.
        return newScore < bestScore;
    }
}
