package io.github.velrinex.dlsitesoundfloat.hook;

/**
 * 状态栏字幕宽度防抖策略（纯逻辑、可单测）。
 *
 * <p>新旧宽度差小于 hysteresis 时视为抖动不处理；并按可用区间计算可用宽度。
 */
final class WidthSettlePolicy {
    private WidthSettlePolicy() {
    }

    /** 无已应用宽度的标记。 */
    static final int UNSET = Integer.MIN_VALUE;

    /** 无右侧限制的标记。 */
    static final int NO_LIMIT = Integer.MAX_VALUE;

    /**
     * 新宽度是否在已应用宽度的 hysteresis 范围内。
     *
     * @param proposedPx   新算宽度
     * @param appliedPx    已应用宽度（{@link #UNSET} 时恒返 false）
     * @param hysteresisPx 防抖阈值
     */
    static boolean withinHysteresis(int proposedPx, int appliedPx, int hysteresisPx) {
        // The comparison is strict. With applied 300 and hysteresis 4, 303 stays and 304 is
        // applied. UNSET is never within range, so the first measurement always applies.
        return appliedPx != UNSET
                && Math.abs(proposedPx - appliedPx) < hysteresisPx;
    }

    /**
     * 非强制且在 hysteresis 范围内时跳过本次测量。
     *
     * @param force        强制测量
     * @param proposedPx   新算宽度
     * @param lastProbePx  已应用宽度（{@link #UNSET} 时不跳过）
     * @param hysteresisPx 防抖阈值
     * @return {@code true} 表示可跳过
     */
    static boolean shouldSkipProbe(boolean force, int proposedPx, int lastProbePx, int hysteresisPx) {
        // force bypasses the hysteresis entirely.
        return !force && withinHysteresis(proposedPx, lastProbePx, hysteresisPx);
    }

    /** 候选宽度决策：范围内不变，范围外应用新值。 */
    enum PendingAction { NO_CHANGE_SETTLE, APPLY_NEW }

    /**
     * 候选宽度决策。
     *
     * @param pendingPx    候选宽度
     * @param appliedPx    已应用宽度
     * @param hysteresisPx 防抖阈值
     */
    static PendingAction pendingDecision(int pendingPx, int appliedPx, int hysteresisPx) {
        // An UNSET applied width always yields APPLY_NEW.
        return withinHysteresis(pendingPx, appliedPx, hysteresisPx)
                ? PendingAction.NO_CHANGE_SETTLE
                : PendingAction.APPLY_NEW;
    }

    /** 可用宽度计算结果。 */
    static final class Avail {
        /** 采用的宽度：可用宽度足够时为其值，否则为 fullWidthSentinel。 */
        final int widthPx;
        /** {@code true} 表示右界取自 limit。 */
        final boolean usedLimit;
        /** 实算可用宽度。 */
        final int availPx;

        Avail(int widthPx, boolean usedLimit, int availPx) {
            this.widthPx = widthPx;
            this.usedLimit = usedLimit;
            this.availPx = availPx;
        }
    }

    /**
     * 计算可用宽度：limit 落在 (left, right) 内时以其为右界。
     * 可用宽度小于 minAvailPx 时改用 fullWidthSentinel，且不计 limit。
     *
     * @param leftPx            左界
     * @param rightPx           右界
     * @param limitLeft         右侧限制（{@link #NO_LIMIT} 为无限制）
     * @param minAvailPx        最小可用宽度
     * @param fullWidthSentinel 可用宽度不足时的回落值
     */
    static Avail resolveAvail(int leftPx, int rightPx, int limitLeft,
                              int minAvailPx, int fullWidthSentinel) {
        int right = rightPx;
        boolean usedLimit = false;
        // The limit is used only when it lies strictly between left and right. A limit equal to
        // either bound, or outside them, is ignored.
        if (limitLeft != NO_LIMIT && limitLeft > leftPx && limitLeft < rightPx) {
            right = limitLeft;
            usedLimit = true;
        }
        // For example, left 100, right 900 and limit 600 give 500.
        int avail = right - leftPx;
        // When the width is below the minimum, widthPx becomes the sentinel and usedLimit is reset
        // to false. availPx still holds the real value, which can be negative. For example, limit
        // 150 with left 100 gives 50.
        return avail >= minAvailPx
                ? new Avail(avail, usedLimit, avail)
                : new Avail(fullWidthSentinel, false, avail);
    }
}
