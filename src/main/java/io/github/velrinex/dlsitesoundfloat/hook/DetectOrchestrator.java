package io.github.velrinex.dlsitesoundfloat.hook;

/**
 * 检测编排闸的纯逻辑核心（零 Android 依赖）：先过 {@link DetectGatePolicy} 的限频与断流闸，
 * 再由 {@link StableScanSkipPolicy} 判结构稳定时跳过普通扫描（{@link #SKIP_STABLE}）。
 */
final class DetectOrchestrator {

    /** 做完整扫描。 */
    static final int FULL_SCAN = 0;
    /** 限频跳过（同 {@link DetectGatePolicy#SKIP_THROTTLE}）。 */
    static final int SKIP_THROTTLE = 1;
    /** 断流跳过（同 {@link DetectGatePolicy#SKIP_FOLLOWING}）。 */
    static final int SKIP_FOLLOWING = 2;
    /** 结构稳定，跳过普通扫描。 */
    static final int SKIP_STABLE = 3;

    private DetectOrchestrator() {
    }

    /**
     * @param now              本轮时刻。
     * @param lastDetectMs     上次执行检测的时刻。
     * @param forceNext        本轮强制旗。
     * @param following        是否处跟手期。
     * @param lastPageMotionMs 页面最近运动时刻（0=尚未）。
     * @param minIntervalMs    限频最小间隔。
     * @param quietMs          页面运动静默窗。
     * @param lastVerdict      上次稳定 verdict。
     * @param pagePlayerVerdict 本轮结构证据。
     * @param stableStreak     连续相同 verdict 数。
     * @param settleStreak     静停阈值。
     * @param buttonVisible    按钮此刻是否可见。
     * @param anchorAlive      宿主是否仍在播放页。
     */
    static int decide(long now, long lastDetectMs, boolean forceNext,
                      boolean following, long lastPageMotionMs,
                      long minIntervalMs, long quietMs,
                      int lastVerdict, int pagePlayerVerdict,
                      int stableStreak, int settleStreak,
                      boolean buttonVisible, boolean anchorAlive) {
        // Returning gate directly relies on SKIP_THROTTLE and SKIP_FOLLOWING having the same
        // numbers (1, 2) as in DetectGatePolicy. Renumbering either one breaks the mapping.
        int gate = DetectGatePolicy.decide(now, lastDetectMs, forceNext, following,
                lastPageMotionMs, minIntervalMs, quietMs);
        if (gate != DetectGatePolicy.PROCEED) return gate;
        // The stable-skip check runs only after both gates pass, and forceNext is passed on to it
        // as well.
        if (StableScanSkipPolicy.shouldSkip(forceNext, lastVerdict, pagePlayerVerdict,
                stableStreak, settleStreak, buttonVisible, anchorAlive)) {
            return SKIP_STABLE;
        }
        return FULL_SCAN;
    }
}
