package io.github.velrinex.dlsitesoundfloat.data;

/**
 * 换轨流程决策 ——「每个决定一个出处」。
 *
 * <p>散落的换轨决策收成纯函数(可单测):
 *
 * <ol>
 *   <li>{@link #keepRecentJson} —— 近期到过新 JSON 则保留。</li>
 *   <li>{@link #softSuspend} —— 软挂起:换轨前有 cues 即软挂起。</li>
 *   <li>{@link #graceMs} —— 换轨宽限:有 cues 且无任何兜底 → cachedMs;否则 standardMs。</li>
 *   <li>{@link #earlyCloseDelayMs} —— 提前关窗延迟,封顶于给定上限。</li>
 *   <li>{@link #jsonArrivedDuringGrace} —— 宽限期是否到过新 JSON。</li>
 *   <li>{@link #resolvePending} —— pending 裁决(JSON_ARRIVED/SPURIOUS/NO_SUBTITLES)。</li>
 * </ol>
 *
 * <p><b>纪律</b>:本类零状态、零 Android 依赖、零日志副作用 —— 只做判定、
 * 返回。所有日志与消费动作留在调用点。</p>
 */
public final class TrackDecision {

    private TrackDecision() {
    }

    /**
     * 近期到过新 JSON(距今不超过容差)→ true。 */
    public static boolean keepRecentJson(long agoMs, long preloadToleranceMs) {
        // The boundary is inclusive: ago=500 with tolerance=500 keeps; any negative ago also
        // keeps.
        return agoMs <= preloadToleranceMs;
    }

    /**
     * 软挂起:换轨前有 cues → true。 */
    public static boolean softSuspend(boolean hadCues) {
        return hadCues;
    }

    /**
     * 换轨宽限毫秒:有 cues 且磁盘兜底、预取兜底都未就绪 → cachedMs;
     * 否则 standardMs。 */
    public static long graceMs(boolean hadCues, boolean diskFallbackReady,
            boolean prefetchFallbackReady,
            long standardMs, long cachedMs) {
        // Example: with cues and neither fallback ready, cachedMs is used; if either fallback is
        // ready, standardMs is used.
        return (hadCues && !diskFallbackReady && !prefetchFallbackReady) ? cachedMs : standardMs;
    }

    /** 提前关窗延迟:宽限与上限取小。 */
    public static long earlyCloseDelayMs(long earlyCloseCapMs, long graceMs) {
        // Example: cap 800 and grace 1500 give 800; a grace of 300 gives 300.
        return Math.min(earlyCloseCapMs, graceMs);
    }

    /** 宽限期是否到过新 JSON(最近一次加载晚于基线)。 */
    public static boolean jsonArrivedDuringGrace(long lastLoadJsonMs, long pendingBaselineLoadMs) {
        // Strictly later: a load time equal to the baseline is not a new JSON.
        return lastLoadJsonMs > pendingBaselineLoadMs;
    }

    // ===================== spurious-change 判定 =====================

    /**
     * 判定本次换轨是否为虚假换轨。
     *
     * @return true = 判定 spurious
     */
    public static boolean isSpuriousChange(boolean indexVerified, boolean sawPositionReset,
            int posSamples, long startPosMs, long curPosMs, long positionResetToleranceMs) {
        // A verified index overrides a seen position reset.
        if (indexVerified) return false;                // 索引已验证,不是虚假换轨
        if (sawPositionReset) return true;
        // 起始位置已超过容差且位置仍在其后继续前进
        return posSamples > 0 && startPosMs > positionResetToleranceMs && curPosMs >= 0
                && curPosMs > startPosMs;
    }

    // ===================== 软无字幕裁决 =====================

    /**
     * @param hadCues 换轨前 cues 是否非空
     * @return true = 判定 soft-suspend
     */
    public static boolean softNoSubtitleVerdict(boolean hadCues) {
        return hadCues;
    }

    /** pending 裁决结果。 */
    public enum PendingVerdict { JSON_ARRIVED, SPURIOUS, NO_SUBTITLES }

    /**
     * pending 单点裁决:到过新 JSON → JSON_ARRIVED;判定为虚假换轨 → SPURIOUS;
     * 否则 NO_SUBTITLES。
     */
    public static PendingVerdict resolvePending(
            boolean jsonArrived, boolean indexVerified, boolean sawPositionReset,
            int posSamples, long startPosMs, long curPosMs, long positionResetToleranceMs) {
        // A new JSON takes precedence over the spurious check, so reordering these tests changes
        // the verdict.
        if (jsonArrived) return PendingVerdict.JSON_ARRIVED;
        if (isSpuriousChange(indexVerified, sawPositionReset, posSamples,
                startPosMs, curPosMs, positionResetToleranceMs)) {
            return PendingVerdict.SPURIOUS;
        }
        return PendingVerdict.NO_SUBTITLES;
    }

}
