package io.github.velrinex.dlsitesoundfloat.hook;

/**
 * 容器密度锁定的纯逻辑核心（零 Android API）。
 *
 * <p>对每次密度读，判别分三类（见 {@link #step}）：
 * <ul>
 *   <li><b>首锁 / 换窗口（px 键变）</b>：立刻用新密度并重锁；若已有锁且密度不同，报
 *       {@link #EVENT_RELOCK_SCREEN}。</li>
 *   <li><b>同窗口同密度</b>：沿用锁，清"持续差"跟踪。</li>
 *   <li><b>同窗口不同密度</b>：仅当跨过 {@code relockMs} 且同密度差样本数 ≥ {@code relockSamples}
 *       才重锁（{@link #EVENT_RELOCK_SUSTAINED}）；否则视为瞬时，沿用锁并继续跟踪。</li>
 * </ul>
 */
final class DensityPolicy {

    static final int EVENT_NONE = 0;
    /** 换屏(px 键变)立刻重锁。 */
    static final int EVENT_RELOCK_SCREEN = 1;
    /** 同 px 新密度经持续判定重锁。 */
    static final int EVENT_RELOCK_SUSTAINED = 2;
    /** 瞬时密度差（登记但未重锁）；仅首个差样本报此事件。 */
    static final int EVENT_SPIKE = 3;

    private DensityPolicy() {
    }

    /**
     * @param lockedDensity 当前已锁密度；≤0 = 尚未锁定。
     * @param lockedPxKey   锁定时的容器 px 键。
     * @param diffSinceMs   已记录的"持续差"起点（ms）；0 = 不在跟踪。
     * @param diffCount     已记录的"连续同密度差"样本数。
     * @param d             本次读到的设备密度。
     * @param pxKey         本次读到的容器 px 键。
     * @param nowMs         当前时刻 ms。
     * @param relockMs      持续差达到可重锁所需的时长（ms）。
     * @param relockSamples 持续重锁所需的最小差样本数。
     */
    static Result step(float lockedDensity, int lockedPxKey,
                       long diffSinceMs, int diffCount,
                       float d, int pxKey, long nowMs,
                       long relockMs, int relockSamples) {
        // A px-key change relocks at once, even at equal density. RELOCK_SCREEN is reported only
        // when an earlier lock existed and the density differs by more than 0.0001.
        if (lockedDensity <= 0f || pxKey != lockedPxKey) {
            // 首锁 / 窗口换屏：立刻用 d 并重锁。
            boolean screenChanged = lockedDensity > 0f && Math.abs(d - lockedDensity) > 0.0001f;
            return new Result(d, d, pxKey, 0L, 0,
                    screenChanged ? EVENT_RELOCK_SCREEN : EVENT_NONE, 0);
        }
        // The 0.0001 tolerance treats float noise as the same density.
        if (Math.abs(d - lockedDensity) <= 0.0001f) {
            // 同窗口同密度：无事，清"持续差"跟踪。
            return new Result(lockedDensity, lockedDensity, lockedPxKey, 0L, 0, EVENT_NONE, 0);
        }
        // 同窗口不同密度：跟踪起点 + 累加；持续跨过 relockMs 且样本数 ≥ relockSamples 才重锁，
        // 否则仍用旧 lockedDensity。
        long since = diffSinceMs == 0L ? nowMs : diffSinceMs;
        // The count grows for any density that differs from the lock, whatever its value.
        int cnt = diffCount + 1;
        // Both conditions are needed. Example: relockMs 500 and relockSamples 3, with differing
        // samples at t=0, 200 and 600, relock on the third (600 ≥ 500 and 3 ≥ 3).
        if (nowMs - since >= relockMs && cnt >= relockSamples) {
            // A relock keeps the current px key and clears tracking, but samples still reports the
            // count that triggered it.
            return new Result(d, d, lockedPxKey, 0L, 0, EVENT_RELOCK_SUSTAINED, cnt);
        }
        // 仅首个差样本报 SPIKE。
        int ev = cnt == 1 ? EVENT_SPIKE : EVENT_NONE;
        return new Result(lockedDensity, lockedDensity, lockedPxKey, since, cnt, ev, cnt);
    }

    static final class Result {
        /** 本次应使用的密度。 */
        final float use;
        final float lockedDensity;
        final int lockedPxKey;
        /** 当前"持续差"跟踪起点；0 = 不在跟踪。 */
        final long diffSinceMs;
        /** 已连续同密度差样本数。 */
        final int diffCount;
        /** 本次事件类型；非事件为 {@link #EVENT_NONE}。 */
        final int event;
        /** 本次累计的差样本数；未跟踪时为 0。 */
        final int samples;

        Result(float use, float lockedDensity, int lockedPxKey,
               long diffSinceMs, int diffCount, int event, int samples) {
            this.use = use;
            this.lockedDensity = lockedDensity;
            this.lockedPxKey = lockedPxKey;
            this.diffSinceMs = diffSinceMs;
            this.diffCount = diffCount;
            this.event = event;
            this.samples = samples;
        }
    }
}
