/*
 * Decides whether a status-bar scan can be skipped, checking each condition in order; the first
 * one that fails forces the scan to run.
 */
package io.github.velrinex.dlsitesoundfloat.hook;

/**
 * 状态栏字幕：OEM anchor 稳定后的跳扫门控。
 *
 * <p>非强扫、判定未变、稳定次数已达阈值，且按钮可见、anchor 存活时才跳过本次扫描。
 */
final class StableScanSkipPolicy {
    private StableScanSkipPolicy() {}

    static boolean shouldSkip(
            boolean forceNext,
            int lastVerdict,
            int pagePlayerVerdict,
            int stableStreak,
            int settleStreak,
            boolean buttonVisible,
            boolean anchorAlive) {
        if (forceNext) return false;
        if (lastVerdict != pagePlayerVerdict) return false;
        // The skip starts once the streak reaches the threshold: with settleStreak 3, streaks 0–2
        // still scan and streak 3 may skip.
        if (stableStreak < settleStreak) return false;
        return buttonVisible && anchorAlive;
    }
}
