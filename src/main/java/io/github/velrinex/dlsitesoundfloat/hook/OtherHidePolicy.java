package io.github.velrinex.dlsitesoundfloat.hook;

/** 隐藏判定：由调用侧维护的 streak 计数与首见时间驱动。纯函数，抽出以独测。
 *
 *  KEEP（返回 false）：未见证（sinceMs==0）/ streak 不足 / 持续时间 < needProofMs。
 *  HIDE（返回 true）：streak 足 且 持续时间 >= needProofMs。 */
final class OtherHidePolicy {

    private OtherHidePolicy() {}

    /** @param streak   连续见证拍数
     *  @param sinceMs  首见 ms（0=未见证）
     *  @param nowMs    当前 ms
     *  @param needStreak 连拍阈值
     *  @param needProofMs 持续时间阈值 */
    static boolean shouldHide(int streak, long sinceMs, long nowMs, int needStreak, long needProofMs) {
        // 0 is the unwitnessed sentinel, so a real first-seen time of 0 also keeps the item shown.
        if (sinceMs == 0L) return false;
        if (streak < needStreak) return false;
        // The check is inclusive: since 1000, now 1500 and need 500 give HIDE.
        return (nowMs - sinceMs) >= needProofMs;
    }
}
