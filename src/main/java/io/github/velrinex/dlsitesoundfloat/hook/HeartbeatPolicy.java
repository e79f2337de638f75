package io.github.velrinex.dlsitesoundfloat.hook;

/**
 * 心跳节拍的纯逻辑核心（零 Android 依赖）：verdict 稳定后从 fastMs 阶梯慢到 normalMs。
 */
final class HeartbeatPolicy {

    private HeartbeatPolicy() {
    }

    /**
     * @param verdict         本轮结构判定。
     * @param ambiguous       本轮结果是否不明确。
     * @param ambiguousRechecks 已复查次数。
     * @param maxAmbiguousRechecks 复查上限。
     * @param verdictIsPlayer 本轮是否判定为播放页。
     * @param buttonVisible   按钮此刻是否可见。
     * @param lastVerdict     上轮稳定 verdict。
     * @param stableStreak    当前连续相同 verdict 轮数。
     * @param ambiguousRecheckMs 复查周期。
     * @param fastMs          心跳快周期。
     * @param normalMs        心跳常规周期。
     * @param settleStreak    稳定多少轮后转常规周期。
     */
    static Beat decide(int verdict, boolean ambiguous, int ambiguousRechecks,
                       int maxAmbiguousRechecks, boolean verdictIsPlayer, boolean buttonVisible,
                       int lastVerdict, int stableStreak,
                       long ambiguousRecheckMs, long fastMs, long normalMs, int settleStreak) {
        // Ambiguity wins while rechecks remain: the count rises and the next detect is forced.
        // Once the limit is reached, ambiguity is ignored. The count is never reset here.
        if (ambiguous && ambiguousRechecks < maxAmbiguousRechecks) {
            return new Beat(ambiguousRecheckMs, ambiguousRechecks + 1, true,
                    lastVerdict, stableStreak);
        }
        // On a mismatch, lastVerdict and the streak are left untouched so the next beat compares
        // against the same baseline.
        if (verdictIsPlayer != buttonVisible) {
            // verdict 与按钮可见性不一致：快速复查。
            return new Beat(fastMs, ambiguousRechecks, false, lastVerdict, stableStreak);
        }
        // On a flip, the streak restarts at 0 and uses fastMs, unless settleStreak ≤ 0, which uses
        // normalMs.
        if (verdict != lastVerdict) {
            // verdict 刚翻：清零 streak。
            return new Beat(settleStreak > 0 ? fastMs : normalMs, ambiguousRechecks, false,
                    verdict, 0);
        }
        // Example: with settleStreak 3, streaks 1 and 2 use fastMs and streak 3 onward uses
        // normalMs.
        int streak = stableStreak + 1;
        // streak 未达 settleStreak 仍用 fastMs；settleStreak ≤0 时恒为 normalMs。
        return new Beat(streak < settleStreak ? fastMs : normalMs, ambiguousRechecks, false,
                lastVerdict, streak);
    }

    /** 下一 beat 的输出（不可变）。 */
    static final class Beat {
        final long nextMs;
        final int ambiguousRechecks;
        final boolean forceNextDetect;
        final int lastVerdict;
        final int stableStreak;

        Beat(long nextMs, int ambiguousRechecks, boolean forceNextDetect,
             int lastVerdict, int stableStreak) {
            this.nextMs = nextMs;
            this.ambiguousRechecks = ambiguousRechecks;
            this.forceNextDetect = forceNextDetect;
            this.lastVerdict = lastVerdict;
            this.stableStreak = stableStreak;
        }
    }
}
