/*
 * Holds pure checks used while adopting a follow baseline: whether the page is quiet or recently
 * moved, whether the host layout is at rest, when a candidate position restarts or has settled,
 * whether an offset may become bias, and when a drag or a self-heal applies. Timestamps of 0 count
 * as never seen, and the noBaseline sentinel is tested before any distance.
 */
package io.github.velrinex.dlsitesoundfloat.hook;

/**
 * 跟手基准采纳的纯判定（零 Android API）。
 */
final class FollowBaselinePolicy {

    private FollowBaselinePolicy() {
    }

    /**
     * 页面已静稳 ≥ holdMs。lastPageMotionMs==0（从未捕获运动）不算静稳。
     */
    static boolean pageQuietEnough(long lastPageMotionMs, long nowMs, long holdMs) {
        // Example: motion at 1000 with holdMs 500 gives false at 1400 and true at 1500.
        return lastPageMotionMs != 0L && nowMs - lastPageMotionMs >= holdMs;
    }

    /** 宿主布局已处休息位（偏移绝对量在死区内）。 */
    static boolean atLayoutRest(boolean visualSeen, int vis, int noBaseline, int deadzonePx) {
        return visualSeen && vis != noBaseline && Math.abs(vis) < deadzonePx;
    }

    /**
     * 是否推迟本次采纳。无基线→不推迟；y 仍在基线死区内→不推迟；否则仅当不在休息位时推迟。
     */
    static boolean deferOffBaseline(int followBaseY, int y,
                                    int noBaseline, int deadzonePx, boolean atLayoutRest) {
        if (followBaseY == noBaseline) {
            return false;
        }
        // The test uses <=, so a shift exactly equal to the deadzone still counts as on the
        // baseline.
        if (Math.abs(y - followBaseY) <= deadzonePx) {
            return false;
        }
        return !atLayoutRest;
    }

    /** 候选起点是否须重开（无候选或偏离候选超死区）。 */
    static boolean candidateNeedsReset(int candY, int y, int noBaseline, int deadzonePx) {
        // Example: candY 200 and deadzone 8 keep the candidate at y 208 and restart it at y 209.
        return candY == noBaseline || Math.abs(y - candY) > deadzonePx;
    }

    /** 候选安顿期是否满。 */
    static boolean settleReady(long candMs, long nowMs, long settleMs) {
        return candMs != 0L && nowMs - candMs >= settleMs;
    }

    /** 偏移是否在可采纳为 bias 的范围内。 */
    static boolean shouldAdoptBias(int visualOffset, int biasMaxPx) {
        return Math.abs(visualOffset) <= biasMaxPx;
    }

    /**
     * 是否可自愈 follow 基线：已有 bias、已应用的跟随量非 0、且当前偏移有效并落在死区内。
     */
    static boolean healEligible(int visualBias, int followAppliedY,
                                int visualOffset, int noBaseline, int deadzonePx) {
        // Both an adopted bias and a non-zero applied follow are required; without them the result
        // is false whatever the offset.
        if (visualBias != noBaseline && followAppliedY != 0) {
            return visualOffset != noBaseline && Math.abs(visualOffset) <= deadzonePx;
        }
        return false;
    }

    /** 页面运动是否仍在 recentMotionMs 窗口内（0 = 从未运动）。 */
    static boolean shouldStartFromRecentMotion(long lastRecentMotionMs, long nowMs, long recentMotionMs) {
        return lastRecentMotionMs != 0L && nowMs - lastRecentMotionMs < recentMotionMs;
    }

    /** 已见偏移且 bias 就绪时，偏移超出死区即视为被拖动。 */
    static boolean shouldStartFromDragged(boolean visualSeen, boolean biasReady,
                                          int vis, int noBaseline, int deadzonePx) {
        // The strict > here and the < in atLayoutRest leave an offset exactly equal to the
        // deadzone neither at rest nor dragged.
        return visualSeen && biasReady
                && vis != noBaseline && Math.abs(vis) > deadzonePx;
    }
}
