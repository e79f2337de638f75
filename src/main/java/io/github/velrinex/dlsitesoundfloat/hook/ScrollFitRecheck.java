/*
 * Holds the Android-free rules that decide whether a posted fit recheck runs, whether scrolling
 * starts after that recheck, and what to do once the scroll animation ends.
 */
package io.github.velrinex.dlsitesoundfloat.hook;

/**
 * 延迟贴合核对的判定。纯逻辑、零 Android 依赖——可 JVM 单测。
 */
final class ScrollFitRecheck {
    static final int SETTLE_SLACK_PX = 2;

    private ScrollFitRecheck() {}

    /**
     * @return true = 不重核对。
     *   仅当 sameView && !animatorRunning && liveTarget<=0 && scrollX==0 时返回 false。
     */
    static boolean shouldSkipPostedFitRecheck(boolean sameView,
                                              boolean animatorRunning,
                                              int liveTargetPx,
                                              int scrollXPx) {
        // A different view or an animation already running always skips the recheck.
        if (!sameView || animatorRunning) return true;
        // Any positive live target or non-zero scrollX also skips it.
        return !(liveTargetPx <= 0 && scrollXPx == 0);
    }

    /**
     * 重核对后是否启动滚动：复测目标超过迟滞阈值才启动。
     */
    static boolean shouldStartAfterFitRecheck(int realTargetPx, int hysteresisPx) {
        return realTargetPx > hysteresisPx;
    }

    /** afterAnimationEnd 的补拟决策。 */
    enum AfterEndAction {
        /** 无需补拟 */
        NONE,
        /** 真值超过 live（加 slack）：改目标后继续 */
        RETARGET_CONTINUE,
        /** scrollX 仍未到达 live（减 slack）：继续剩余段 */
        CONTINUE_REMAINING,
    }

    /**
     * 动画结束后的补拟决策。
     */
    static AfterEndAction afterAnimationEnd(int realTargetPx, int liveTargetPx, int scrollXPx, int slackPx) {
        // Retargeting is checked first, so a longer real target wins even when scrollX is also
        // short of the live target.
        if (realTargetPx > liveTargetPx + slackPx) return AfterEndAction.RETARGET_CONTINUE;
        if (scrollXPx < liveTargetPx - slackPx) return AfterEndAction.CONTINUE_REMAINING;
        return AfterEndAction.NONE;
    }
}
