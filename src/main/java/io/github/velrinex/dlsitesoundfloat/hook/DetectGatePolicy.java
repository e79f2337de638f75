package io.github.velrinex.dlsitesoundfloat.hook;

/**
 * 检测闸的纯逻辑核心（零 Android 依赖）。
 *
 * <ul>
 *   <li><b>限频闸</b>（{@link #SKIP_THROTTLE}）：距上次检测不足最小间隔、且本轮不是强制 → 跳过。</li>
 *   <li><b>断流闸</b>（{@link #SKIP_FOLLOWING}）：跟手期 + 页面刚有运动（不足静默窗）→ 跳过。</li>
 *   <li>都不命中 → {@link #PROCEED}（做完整检测）。</li>
 * </ul>
 */
final class DetectGatePolicy {

    /** 做完整检测。 */
    static final int PROCEED = 0;
    /** 限频跳过：距上次不足最小间隔且非强制。 */
    static final int SKIP_THROTTLE = 1;
    /** 断流跳过：跟手期 + 页面刚动。 */
    static final int SKIP_FOLLOWING = 2;

    private DetectGatePolicy() {
    }

    /**
     * @param now              本轮时刻。
     * @param lastDetectMs     上次执行检测的时刻。
     * @param forceNext        本轮强制旗。
     * @param following        是否处跟手期。
     * @param lastPageMotionMs 页面最近一次运动的时刻（0=尚未）。
     * @param minIntervalMs    限频最小间隔。
     * @param quietMs          页面运动静默窗。
     */
    static int decide(long now, long lastDetectMs, boolean forceNext,
                      boolean following, long lastPageMotionMs,
                      long minIntervalMs, long quietMs) {
        // The throttle is checked first. forceNext bypasses only the throttle, never the following
        // gate.
        if (!forceNext && now - lastDetectMs < minIntervalMs) return SKIP_THROTTLE;
        // lastPageMotionMs 0 means no motion has been seen, so the following gate never skips in
        // that case.
        if (following && lastPageMotionMs != 0L && now - lastPageMotionMs < quietMs) {
            return SKIP_FOLLOWING;
        }
        return PROCEED;
    }
}
