package io.github.velrinex.dlsitesoundfloat.data;

import java.util.Map;
import java.util.Set;

/**
 * track-token（按时长定位 cue 缓存）冲突判定的**纯函数**。
 *
 * <p>背景：同一个时长可能同时对应多个作品的 cue，只凭时长无法可靠定位。
 * 这里靠两个外部信号再挡一层：
 * <ol>
 *   <li>当前 workno：只认预取池里**确有投影**的 key；</li>
 *   <li>播放列表指纹：候选 key 的 dur 指纹**必须能对上本列表其它轨的时长**
 *       （容差 250ms）。</li>
 * </ol>
 * 任一失败即 **REFUSE**，由调用方走原有兜底，绝不瞎投影。
 * 关键不变量：<b>只收窄不放宽</b>。
 */
public final class CacheIdentity {

    private CacheIdentity() {}

    /** 判定结果 —— 命中哪个 workno、是否推断投影、为什么。 */
    public static final class Decision {
        /** 命中的 workno；null = 拒绝（refuse） */
        public final String workKey;
        /**
         * true = 无外部信号佐证、只靠「预取池里唯一候选」推断投影。
         */
        public final boolean inferred;
        /** 调试/日志用的人话原因 */
        public final String reason;

        Decision(String workKey, boolean inferred, String reason) {
            this.workKey = workKey;
            this.inferred = inferred;
            this.reason = reason;
        }

        public boolean hit() {
            return workKey != null;
        }

        @Override
        public String toString() {
            // A hit prints as HIT, or as INFER when only inferred from the sole candidate.
            return (workKey == null ? "REFUSE" : inferred ? "INFER" : "HIT")
                    + "(" + reason + (workKey == null ? "" : " work=" + workKey) + ")";
        }
    }

    /** 拒绝（refuse）构造器。 */
    private static Decision refuse(String reason) {
        return new Decision(null, false, reason);
    }

    /**
     * 判定一个 track-token 的 cue 投影。
     *
     * @param durMs            查询时长（ms）；≤0 直接拒绝
     * @param workKeyHint      当前 workno（可空；仅为预取池 key 时才接受）
     * @param candidates       预取池候选 workno → 该作品的 dur 指纹（ms）
     * @param diskWorkKeys     磁盘缓存里同时长的 workno（可空）
     * @param otherObservedDurs 本播放列表其它轨的时长 ms；空/null = 无证据，不做此项检查。
     *                         有证据时候选指纹必须与其中之一相差 ≤250ms，否则 refuse。
     */
    public static Decision decide(long durMs, String workKeyHint,
            Map<String, long[]> candidates, Set<String> diskWorkKeys,
            long[] otherObservedDurs) {
        if (durMs <= 0) return refuse("时长未知");
        if (candidates == null || candidates.isEmpty()) return refuse("预取池里没有这个时长");
        // 1) 当前 workno 最强：只认预取池里确有投影的 key
        if (workKeyHint != null && !workKeyHint.isEmpty()) {
            // A non-empty hint decides alone: it is accepted even if the pool holds other
            // candidates, and disk keys and the playlist check are skipped.
            if (candidates.containsKey(workKeyHint)) return new Decision(workKeyHint, false, "作品键命中");
            // A hint missing from the pool refuses instead of falling back to inference, so a hint
            // can only narrow the result.
            return refuse("作品键不在预取池里");
        }
        // 2) 无 hint：要求唯一（跨作品歧义一律不投影）
        if (candidates.size() >= 2) {
            return refuse("跨作品歧义：" + candidates.size() + " 个候选");
        }
        // Exactly one candidate remains here (empty refused above, two or more refused), so next()
        // cannot fail.
        String only = candidates.keySet().iterator().next();
        // 2a) 磁盘缓存反证：同时长属于别的作品 → 歧义 = 不推定
        if (diskWorkKeys != null) {
            for (String dk : diskWorkKeys) {
                // Null or empty disk keys are ignored, and a disk key equal to the sole candidate
                // does not count against it.
                if (dk != null && !dk.isEmpty() && !dk.equals(only)) {
                    return refuse("磁盘缓存里同时长属于别的作品：" + dk);
                }
            }
        }
        // 2b) 候选指纹须能对上本列表其它轨的时长
        long[] packDurs = candidates.get(only);
        if (otherObservedDurs != null && otherObservedDurs.length > 0) {
            boolean any = false;
            for (long obs : otherObservedDurs) {
                // Non-positive observations are skipped; a null fingerprint skips every
                // observation, so any evidence then refuses.
                if (obs <= 0 || packDurs == null) continue;
                for (long d : packDurs) {
                    // Tolerance is inclusive: d=120000 matches obs=120250 but not 120251. One
                    // match against any observation is enough.
                    if (Math.abs(d - obs) <= 250) { any = true; break; }
                }
                if (any) break;
            }
            if (!any) return refuse("播放列表指纹不吻合（候选包含不下本列表其它轨的时长）");
        }
        // 唯一候选且无反证 —— 推断投影
        return new Decision(only, true, "唯一候选且无反证据");
    }

}
