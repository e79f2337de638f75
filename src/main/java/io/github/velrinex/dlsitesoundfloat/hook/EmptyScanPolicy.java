/*
 * Keeps a scan that found no player signals from being read as the player page having gone.
 * isDegenerate is true only when every slider, anchor, text and live-line signal is absent, and
 * shouldDefer holds such a scan back only while recent player evidence exists.
 */
package io.github.velrinex.dlsitesoundfloat.hook;

/**
 * 空扫描退让的纯逻辑核心（零 Android 依赖）：空扫描不当作"没有按钮"的证据。
 */
final class EmptyScanPolicy {

    private EmptyScanPolicy() {
    }

    /**
     * 扫描结果是否"退化"——没有任何播放相关信号。
     */
    static boolean isDegenerate(boolean hasMainSlider, boolean hasBottomSlider, boolean hasAnchor,
                                int wideSliderCount, int timeTextCount, int descCandidateCount,
                                boolean hasLiveLines) {
        return !hasMainSlider && !hasBottomSlider && !hasAnchor
                && wideSliderCount <= 0 && timeTextCount <= 0
                && descCandidateCount <= 0 && !hasLiveLines;
    }

    /**
     * 播放页证据护栏：无扫描/按钮未显示/非退化不挡；退化且播放页证据仍新鲜(≤ttl)且尚未挡过
     * → 挡；证据超时或已挡过则放行。
     */
    static boolean shouldDefer(boolean scanPresent, boolean buttonShown, boolean degenerate,
                               long lastPlayerSeenMs, long now, long evidenceTtlMs,
                               boolean alreadyArmed) {
        if (!scanPresent || !buttonShown) return false;
        if (!degenerate) return false;
        // Example: TTL 3000 and last seen at 10000 means a scan at 12500 is deferred and one at
        // 13500 is released. 0 means no evidence was ever seen.
        if (lastPlayerSeenMs == 0L || now - lastPlayerSeenMs > evidenceTtlMs) {
            return false;                  // 证据超时放行
        }
        // The result is true only while alreadyArmed is false, so a caller that records the first
        // deferral lets the next degenerate scan through.
        return !alreadyArmed;              // 已挡过 → 放行
    }
}
