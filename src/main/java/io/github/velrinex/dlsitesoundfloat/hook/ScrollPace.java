package io.github.velrinex.dlsitesoundfloat.hook;

/**
 * 字幕滚动节奏计算（纯函数、可单测）。
 *
 * <p>行时长缺省时用 {@value #FALLBACK_MS}ms，再夹紧到 [{@link #MIN_MS}, {@link #MAX_MS}]，
 * 并按 {@link #MAX_SPEED_PX_PER_S} 抬高时长，避免长文本滚得过快。
 * {@link #speedOrFallback} / {@link #remainMs} 按当前速度估算剩余滚动时长。
 */
final class ScrollPace {
    private ScrollPace() {
    }

    /** 剩余距离不超过此像素值时视为已到位。 */
    static final int REMAIN_EPS_PX = 2;
    /** 行时长缺省时的回落值。 */
    static final long FALLBACK_MS = 4000L;
    /** 行时长下限：避免句子过短导致一闪而过。 */
    static final long MIN_MS = 1500L;
    /** 行时长上限，同时也是剩余时长上限。 */
    static final long MAX_MS = 12000L;
    /** 最小 segment 时长——超短文本也至少这么久。 */
    static final long MIN_SEGMENT_MS = 60L;
    /** 速度默认回落：140 px/s（0.14 px/ms）。 */
    static final float FALLBACK_SPEED_PX_PER_S = 140f;

    /** 滚动速度上限（px/s）。 */
    static final float MAX_SPEED_PX_PER_S = 420f;

    /**
     * 自动滚动节奏产物。
     *
     * @param durMs        滚动时长
     * @param speedPxPerMs 推算速度（px/ms）
     */
    static final class Pace {
        final long durMs;
        final double speedPxPerMs;
        Pace(long durMs, double speedPxPerMs) {
            this.durMs = durMs;
            this.speedPxPerMs = speedPxPerMs;
        }
    }

    /**
     * 算自动滚动节奏。行时长缺省→{@link #FALLBACK_MS}，夹紧 [{@link #MIN_MS}, {@link #MAX_MS}]，
     * 并抬到保证速度 ≤ {@link #MAX_SPEED_PX_PER_S}。
     *
     * @param target    需滚动的像素距离
     * @param lineDurMs 行时长 ms（&lt;=0 用 fallback）
     */
    static Pace forLine(int target, long lineDurMs) {
        // A non-positive distance returns zero duration and zero speed, not MIN_SEGMENT_MS.
        if (target <= 0) return new Pace(0, 0d);
        long dur = lineDurMs > 0 ? lineDurMs : FALLBACK_MS;
        dur = Math.max(MIN_MS, Math.min(MAX_MS, dur));
        // 速度上限：若算出速度超过上限，把时长抬到对应的最小时长。
        long minDurBySpeed = (long) (target * 1000f / MAX_SPEED_PX_PER_S);
        if (dur < minDurBySpeed) dur = minDurBySpeed;
        // The 0.07 px/ms floor lets short scrolls end sooner than MIN_MS. For example, target 70
        // at 1500 ms is 0.047 px/ms, which is raised to 0.07, so seg = 1000 ms.
        double speed = Math.max(target / (double) dur, 0.07d); // ≥ 0.07 px/ms（~70px/s）
        long seg = Math.max(MIN_SEGMENT_MS, (long) (target / speed));
        return new Pace(seg, speed);
    }

    /** 速度缺失（≤ 0）时回落的默认速度，单位 px/ms。 */
    static double speedOrFallback(double speedPxPerMs) {
        return speedPxPerMs > 0d ? speedPxPerMs : (FALLBACK_SPEED_PX_PER_S / 1000d);
    }

    /**
     * 按当前速度估剩余 ms：剩余距离 {@code target - cur} 除以速度。
     * 速度缺失回落默认；下限 {@value #MIN_SEGMENT_MS}ms、上限 {@value #MAX_MS}ms。
     * 已近（≤ {@link #REMAIN_EPS_PX} 距离）返 0。
     */
    static long remainMs(int cur, int target, double speedPxPerMs) {
        int dist = target - cur;
        if (dist <= REMAIN_EPS_PX) return 0;
        double v = speedOrFallback(speedPxPerMs);
        long remain = (long) (dist / v);
        if (remain < MIN_SEGMENT_MS) remain = MIN_SEGMENT_MS;
        // Unlike forLine, the remaining time is capped at MAX_MS.
        if (remain > MAX_MS) remain = MAX_MS;
        return remain;
    }
}
