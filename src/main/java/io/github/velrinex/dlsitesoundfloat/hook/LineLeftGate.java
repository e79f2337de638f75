package io.github.velrinex.dlsitesoundfloat.hook;

/**
 * 行左缘锁的接受判定——纯算术、零 Android 依赖，抽出独测。
 *
 * 贴近锚点（容差内）的读数直接入锁；偏离锚点的读数进入观察期，
 * 彼此贴近的偏离读数连续达到 relockStreak 拍后采纳为新基准。
 */
final class LineLeftGate {

    private LineLeftGate() {
    }

    static final class Decision {
        final boolean accepted;     // 本次读数是否入锁
        final int acc;              // 入锁值（=real）或现行 acc（不变）
        final int streak;           // 更新后的观察期连续拍数
        final int prev;             // 更新后的观察期 prev 读数
        final String log;           // 非 null = 本次需打印的日志
        Decision(boolean accepted, int acc, int streak, int prev, String log) {
            this.accepted = accepted;
            this.acc = acc;
            this.streak = streak;
            this.prev = prev;
            this.log = log;
        }
    }

    /**
     * 一拍判定。纯函数：同入参同出参。
     *
     * @param real 本次测得的行左缘（<=0 或 >=right = 测量无效）
     * @param right 右边缘（左缘不得越过右缘）
     * @param acc 现行锁（0=未锁）
     * @param streak 现行观察期连续拍数
     * @param prev 现行观察期 prev 读数（-1=未观察）
     * @param anchorFallback acc 未锁时使用的锚点
     * @param tol 容差：与锚点差 <=tol 视为贴近，直接落锁
     * @param relockStreak 偏离读数连续达此拍数才采纳新基准
     */
    static Decision decide(int real, int right, int acc, int streak, int prev, int anchorFallback, int tol,
                           int relockStreak) {
        // An invalid reading leaves the lock, streak and prev unchanged, even when still unlocked.
        if (real <= 0 || real >= right) {
            // 测量无效：状态原样保留
            return new Decision(false, acc, streak, prev, null);
        }
        // acc 0 means unlocked, so anchorFallback is used as the anchor.
        int anchor = acc > 0 ? acc : anchorFallback;
        if (Math.abs(real - anchor) <= tol) {
            // 贴近锚点：直接落锁并清观察期
            return new Decision(true, real, 0, -1, null);
        }
        // 偏离锚点：与上一偏离读数贴近则累加，否则从 1 重新计数
        boolean insidePrev = prev > 0 && Math.abs(real - prev) <= tol;
        // With anchor 100, tol 4 and relockStreak 3, the readings 130, 132, 131 give streaks 1, 2,
        // 3 and relock at 131. A reading within tol of the anchor in between clears the streak. A
        // relockStreak of 1 or less relocks on the first deviation.
        int nextStreak = insidePrev ? streak + 1 : 1;
        if (nextStreak >= relockStreak) {
            return new Decision(true, real, 0, -1,
                    " line left relocked -> " + real + "px (sustained offset from anchor)");
        }
        // Only the first rejection of a run is logged. The acc stays as it was while observing.
        return new Decision(false, acc, nextStreak, real,
                nextStreak == 1 ? " line left rejected -> " + real + "px (anchor=" + anchor + ", tol=" + tol + ")" : null);
    }
}
