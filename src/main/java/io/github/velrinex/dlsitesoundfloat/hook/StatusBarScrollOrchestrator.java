package io.github.velrinex.dlsitesoundfloat.hook;

/**
 * 状态栏字幕「宽度到位 → 是否滚动」纯决策。
 *
 * <p>宽度到位后按滚动距离 {@code targetPx} 判定：{@code <=0}（文本放得下）→
 * {@link StartAction#SHOW_STATIC} 静态显示；{@code >0} → {@link StartAction#ANIMATE} 起滚。
 */
final class StatusBarScrollOrchestrator {
    private StatusBarScrollOrchestrator() {
    }

    /** 起滚决策结果。 */
    enum StartAction {
        /** 无 line View，放弃。 */
        ABORT,
        /** 宽度未到位，等待。 */
        WAIT_WIDTH,
        /** 文本放得下，静态显示不滚动。 */
        SHOW_STATIC,
        /** 滚动距离 > 0，起滚。 */
        ANIMATE
    }

    /**
     * 起滚决策。
     *
     * @param hasLineView  {@code lineView} 非空（否则 abort）
     * @param widthSettled 宽度是否已到位（否则 wait）
     * @param targetPx     滚动距离
     */
    static StartAction decideStart(boolean hasLineView, boolean widthSettled, int targetPx) {
        // The check order matters: a missing view beats everything, and targetPx is ignored until
        // the width has settled.
        if (!hasLineView) return StartAction.ABORT;
        if (!widthSettled) return StartAction.WAIT_WIDTH;
        // Zero distance means the text fits, so ANIMATE is never returned with a zero distance.
        if (targetPx <= 0) return StartAction.SHOW_STATIC;
        return StartAction.ANIMATE;
    }

    /**
     * 宽度应用后：已起滚 → retarget；未起滚 → 新起滚。
     *
     * @param hasLineView   {@code lineView} 非空（{@code false} → {@link AfterWidthSettleAction#NONE}）
     * @param scrollArmed   滚动是否已起
     */
    static AfterWidthSettleAction afterWidthApplied(boolean hasLineView, boolean scrollArmed) {
        if (!hasLineView) return AfterWidthSettleAction.NONE;
        // An armed scroll is retargeted rather than restarted, so its running position is kept.
        return scrollArmed
                ? AfterWidthSettleAction.RETARGET
                : AfterWidthSettleAction.ARM_START;
    }

    /**
     * hysteresis 稳定后的处理，与 {@link #afterWidthApplied} 相同。
     *
     * @param hasLineView  {@code lineView} 非空（{@code false} → {@link AfterWidthSettleAction#NONE}）
     * @param scrollArmed  滚动是否已起
     */
    static AfterWidthSettleAction afterHysteresisSettle(boolean hasLineView, boolean scrollArmed) {
        // Delegating keeps both settle paths identical. Change afterWidthApplied to change both.
        return afterWidthApplied(hasLineView, scrollArmed);
    }

    /**
     * 宽度稳定后的动作。
     */
    enum AfterWidthSettleAction {
        /** 无 line View，不处理。 */
        NONE,
        /** 新起滚。 */
        ARM_START,
        /** 已起滚，重定目标。 */
        RETARGET
    }

}
