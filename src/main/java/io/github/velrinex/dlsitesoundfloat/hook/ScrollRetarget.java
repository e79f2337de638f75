package io.github.velrinex.dlsitesoundfloat.hook;

/**
 * 字幕滚动 retarget 决策（纯函数、可单测）。
 *
 * <ul>
 *   <li>{@link Action#NONE} —— 目标未变，或回缩量小于 hysteresis，保持 live target
 *   <li>{@link Action#ADOPT} —— 未起滚，或滚动中 animator 存活且新目标仍在前方：采用新目标
 *   <li>{@link Action#CONTINUE} —— 已起滚、新目标在前方但无 animator：采用新目标并续滚
 *   <li>{@link Action#CANCEL} —— 其余情况撤消；当前位置超过新目标 hysteresis 以上时给出座位
 * </ul>
 */
final class ScrollRetarget {
    private ScrollRetarget() {}

    /** 无座位标记。 */
    static final int NO_SEAT = Integer.MIN_VALUE;

    enum Action { NONE, ADOPT, CANCEL, CONTINUE }

    /** 决策结果：{@code liveTarget} 为决策后的目标；{@code seatX} 为 CANCEL 时的座位（其余 {@link ScrollRetarget#NO_SEAT}）。 */
    static final class Decision {
        final Action action;
        final int liveTarget;
        final int seatX;
        Decision(Action action, int liveTarget, int seatX) {
            this.action = action;
            this.liveTarget = liveTarget;
            this.seatX = seatX;
        }
    }

    /**
     * 决 retarget 行为。
     *
     * @param cur          当前滚动位置
     * @param liveTarget   当前目标位
     * @param newTarget    新采目标位
     * @param armed        滚动已起
     * @param hasAnimator  滚动 animator 存活
     * @param hysteresisPx 回缩防抖阈值
     * @return 新 target 与座位值
     */
    static Decision decide(
            int cur, int liveTarget, int newTarget,
            boolean armed, boolean hasAnimator, int hysteresisPx) {
        int delta = newTarget - liveTarget;
        // 目标未变，或回缩量未达 hysteresis：视为抖动，保持原目标。
        if (delta == 0 || (delta < 0 && -delta < hysteresisPx)) {
            return new Decision(Action.NONE, liveTarget, NO_SEAT);
        }
        if (!armed) {
            return new Decision(Action.ADOPT, newTarget, NO_SEAT);
        }
        // 新目标仍在当前位置之前。
        if (newTarget > 0 && cur < newTarget) {
            if (!hasAnimator) {
                return new Decision(Action.CONTINUE, newTarget, NO_SEAT);
            }
            return new Decision(Action.ADOPT, newTarget, NO_SEAT);
        }
        int seat = NO_SEAT;
        // 当前位置越过新目标超过 hysteresis 时给出座位。
        if (newTarget >= 0 && cur - newTarget > hysteresisPx) {
            seat = Math.max(newTarget, 0);
        }
        return new Decision(Action.CANCEL, newTarget, seat);
    }
}
