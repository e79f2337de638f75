/*
 * Plain JUnit checks of the status-bar scrolling rules. They cover where a line stops
 * (ScrollGoal), how fast and how long it moves (ScrollPace), what to do when the target changes
 * mid-scroll (ScrollRetarget), and when scrolling may start or go on (ScrollFitRecheck,
 * StatusBarScrollOrchestrator). Each case feeds in a few numbers or flags and checks one decision.
 */
package io.github.velrinex.dlsitesoundfloat.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Status-bar line scrolling: goal, pace, retarget, fit recheck and start orchestration. */
public class ScrollPoliciesTest {

    /**
     * Sets all three widths alike with the flag false; bounds are the character positions a target
     * may snap to, or null for none.
     */
    static ScrollGoal.Metrics metrics(int adv, int ink, int layout, int[] bounds) {
        return new ScrollGoal.Metrics(adv, ink, layout, false, layout, bounds);
    }

    @Test
    public void goalIsZeroWhenTheTextFitsAndSnapsToCharacterBoundsOtherwise() {
        // A 300 px line in 300 px fits. The later expected values match advance minus available
        // width plus the third argument, for example 500 − 300 + 12 = 212.
        assertEquals(0, ScrollGoal.plan(metrics(300, 300, 300, null), 300, 12, 4, 8, 2, 10).target);
        // no bounds: the raw target, capped at the advance
        assertEquals(212, ScrollGoal.plan(metrics(500, 500, 500, null), 300, 12, 4, 8, 2, 10).target);
        int[] b = {0, 20, 40, 60, 80, 100};
        // target 12: upper 20 is nearer than lower 0
        ScrollGoal.Goal g = ScrollGoal.plan(metrics(100, 100, 100, b), 100 - 12, 0, 0, 8, 0, 0);
        assertEquals(20, g.target);
        assertNotNull(g.snapLog);
        // lower wins when strictly nearer and it clips no more than the tolerance
        assertEquals(40, ScrollGoal.plan(metrics(100, 100, 100, b), 55, 0, 0, 8, 100, 0).target);
        // a short nudge keeps the tail visible
        g = ScrollGoal.plan(metrics(100, 100, 100, b), 55, 0, 4, 8, 100, 10);
        // The nudge arguments 4 and 10 move the stop off bound 40 to 49.
        assertEquals(49, g.target);
        assertNotNull(g.nudgeLog);
        // the stop never passes the last character's left edge
        assertEquals(80, ScrollGoal.plan(metrics(100, 100, 100, b), 10, 40, 0, 8, 0, 0).target);
        assertNull(ScrollGoal.plan(metrics(100, 100, 100, null), 10, 40, 0, 8, 0, 0).snapLog);
    }

    @Test
    public void paceKeepsDurationAndSpeedInBounds() {
        assertEquals(0, ScrollPace.forLine(0, 2000).durMs);
        // 70 px at 0.07 px/ms takes 1000 ms, which is shorter than the 1500 ms line.
        ScrollPace.Pace p = ScrollPace.forLine(70, 1500);
        assertEquals(0.07, p.speedPxPerMs, 1e-9);
        assertEquals(1000, p.durMs, 1);
        p = ScrollPace.forLine(8400, 2000);
        // 8400 px in 2000 ms would need 4.2 px/ms, but the expected speed is a tenth of that.
        assertEquals(0.42, p.speedPxPerMs, 1e-6);
        // no line duration: the 4 s fallback
        assertEquals(4000, ScrollPace.forLine(1000, 0).durMs, 1);
        // With 2 px left there is no further segment; 3 px is raised to the minimum, and a huge
        // distance is clamped to MAX_MS.
        assertEquals(0, ScrollPace.remainMs(98, 100, 0.1));
        assertEquals(ScrollPace.MIN_SEGMENT_MS, ScrollPace.remainMs(0, 3, 1));
        assertEquals(ScrollPace.MAX_MS, ScrollPace.remainMs(0, 100_000, 0.1));
        // A zero speed still yields about 1000 ms for 140 px instead of dividing by zero.
        assertEquals(1000, ScrollPace.remainMs(0, 140, 0), 1);
    }

    @Test
    public void retargetIgnoresJitterAdoptsContinuesOrCancels() {
        // With tolerance 4, a 3 px change of target is ignored. A 4 px change with the first flag
        // false is adopted, and so is a 50 px change, which is only continued when the second flag
        // is false.
        assertEquals(ScrollRetarget.Action.NONE, ScrollRetarget.decide(10, 100, 97, true, true, 4).action);
        assertEquals(ScrollRetarget.Action.ADOPT, ScrollRetarget.decide(10, 100, 96, false, true, 4).action);
        assertEquals(ScrollRetarget.Action.ADOPT, ScrollRetarget.decide(10, 100, 150, true, true, 4).action);
        assertEquals(ScrollRetarget.Action.CONTINUE, ScrollRetarget.decide(10, 100, 150, true, false, 4).action);
        // At 90 the new target 50 is already passed, so the scroll is cancelled and seated at 50;
        // at 52, within tolerance, no seat is set.
        ScrollRetarget.Decision d = ScrollRetarget.decide(90, 100, 50, true, true, 4);
        assertEquals(ScrollRetarget.Action.CANCEL, d.action);
        assertEquals(50, d.seatX);
        assertEquals(ScrollRetarget.NO_SEAT, ScrollRetarget.decide(52, 100, 50, true, true, 4).seatX);
    }

    @Test
    public void fitRecheckAndAnimationEnd() {
        // The posted recheck is skipped when the first flag is false, when both flags are true, or
        // when the last two numbers differ. Starting needs the first value to exceed the second.
        assertTrue(ScrollFitRecheck.shouldSkipPostedFitRecheck(false, false, 0, 0));
        assertTrue(ScrollFitRecheck.shouldSkipPostedFitRecheck(true, true, 0, 0));
        assertFalse(ScrollFitRecheck.shouldSkipPostedFitRecheck(true, false, 0, 0));
        assertTrue(ScrollFitRecheck.shouldSkipPostedFitRecheck(true, false, 0, 5));
        assertTrue(ScrollFitRecheck.shouldStartAfterFitRecheck(5, 4));
        assertFalse(ScrollFitRecheck.shouldStartAfterFitRecheck(4, 4));
        // Ending 3 px past the target, beyond tolerance 2, retargets. Ending within tolerance but
        // 3 px short of the third value continues; 2 px short does nothing.
        assertEquals(ScrollFitRecheck.AfterEndAction.RETARGET_CONTINUE, ScrollFitRecheck.afterAnimationEnd(103, 100, 100, 2));
        assertEquals(ScrollFitRecheck.AfterEndAction.CONTINUE_REMAINING, ScrollFitRecheck.afterAnimationEnd(101, 100, 97, 2));
        assertEquals(ScrollFitRecheck.AfterEndAction.NONE, ScrollFitRecheck.afterAnimationEnd(101, 100, 98, 2));
    }

    @Test
    public void startOrchestrationOrder() {
        // Without the first flag the start aborts, and without a width it waits. A zero distance
        // shows the line still, while any positive distance animates.
        assertEquals(StatusBarScrollOrchestrator.StartAction.ABORT, StatusBarScrollOrchestrator.decideStart(false, true, 10));
        assertEquals(StatusBarScrollOrchestrator.StartAction.WAIT_WIDTH, StatusBarScrollOrchestrator.decideStart(true, false, 10));
        assertEquals(StatusBarScrollOrchestrator.StartAction.SHOW_STATIC, StatusBarScrollOrchestrator.decideStart(true, true, 0));
        assertEquals(StatusBarScrollOrchestrator.StartAction.ANIMATE, StatusBarScrollOrchestrator.decideStart(true, true, 1));
        assertEquals(StatusBarScrollOrchestrator.AfterWidthSettleAction.NONE, StatusBarScrollOrchestrator.afterWidthApplied(false, true));
        assertEquals(StatusBarScrollOrchestrator.AfterWidthSettleAction.RETARGET, StatusBarScrollOrchestrator.afterHysteresisSettle(true, true));
        assertEquals(StatusBarScrollOrchestrator.AfterWidthSettleAction.ARM_START, StatusBarScrollOrchestrator.afterWidthApplied(true, false));
    }
}
