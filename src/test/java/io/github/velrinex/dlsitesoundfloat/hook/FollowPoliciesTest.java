/*
 * Pins the pure rules for following a moving host page. They decide when a baseline may be taken
 * and when frame following holds, times out or stops. They also decide which measured geometry
 * fields a snapshot accepts, how screen density locks, how a line's left edge locks against an
 * anchor and how a width settles. Each call is fed literal values, so each assertion marks one
 * boundary.
 */
package io.github.velrinex.dlsitesoundfloat.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Follow baseline and frames, snapshots, density lock, line-left lock and width settling. */
public class FollowPoliciesTest {
    /**
     * The no-value marker for positions. As a first position it means nothing was measured: isHeld
     * is then false and candidateNeedsReset is true.
     */
    static final int NB = Integer.MIN_VALUE;

    @Test
    public void followBaselineRules() {
        // A motion time of 0 means there was never motion, so the page is not quiet. Otherwise 100
        // ms must pass: 1100 is quiet and 1099 is not.
        assertFalse(FollowBaselinePolicy.pageQuietEnough(0, 5000, 100));
        assertTrue(FollowBaselinePolicy.pageQuietEnough(1000, 1100, 100));
        assertFalse(FollowBaselinePolicy.pageQuietEnough(1000, 1099, 100));
        // An offset of 3 is at rest with a tolerance of 4, but 4 is not, and no value is not.
        assertTrue(FollowBaselinePolicy.atLayoutRest(true, 3, NB, 4));
        assertFalse(FollowBaselinePolicy.atLayoutRest(true, 4, NB, 4));
        assertFalse(FollowBaselinePolicy.atLayoutRest(true, NB, NB, 4));
        // A move from 100 to 104 is not deferred and 105 is, so deferring needs more than 4. The
        // set last flag cancels it.
        assertFalse(FollowBaselinePolicy.deferOffBaseline(NB, 500, NB, 4, false));
        assertFalse(FollowBaselinePolicy.deferOffBaseline(100, 104, NB, 4, false));
        assertTrue(FollowBaselinePolicy.deferOffBaseline(100, 105, NB, 4, false));
        assertFalse(FollowBaselinePolicy.deferOffBaseline(100, 105, NB, 4, true));
        // A missing candidate always resets. A step from 10 to 14 keeps the candidate and 15
        // resets it.
        assertTrue(FollowBaselinePolicy.candidateNeedsReset(NB, 5, NB, 4));
        assertFalse(FollowBaselinePolicy.candidateNeedsReset(10, 14, NB, 4));
        assertTrue(FollowBaselinePolicy.candidateNeedsReset(10, 15, NB, 4));
        // A start time of 0 means settling never began. From 100, 10 ms later at 110 counts as
        // ready.
        assertFalse(FollowBaselinePolicy.settleReady(0, 9999, 10));
        assertTrue(FollowBaselinePolicy.settleReady(100, 110, 10));
        // Only the bias's size is compared: |-8| ≤ 8 is adopted and 9 is not.
        assertTrue(FollowBaselinePolicy.shouldAdoptBias(-8, 8));
        assertFalse(FollowBaselinePolicy.shouldAdoptBias(9, 8));
        // Healing needs a value in the first argument, a non-zero second and a value in the third.
        // Each of the next lines removes one of these.
        assertTrue(FollowBaselinePolicy.healEligible(2, 5, 4, NB, 4));
        assertFalse(FollowBaselinePolicy.healEligible(NB, 5, 0, NB, 4));
        assertFalse(FollowBaselinePolicy.healEligible(2, 0, 0, NB, 4));
        assertFalse(FollowBaselinePolicy.healEligible(2, 5, NB, NB, 4));
        // Motion must be less than 100 ms old: 99 ms counts and 100 ms does not. A motion time of
        // 0 never counts.
        assertTrue(FollowBaselinePolicy.shouldStartFromRecentMotion(1000, 1099, 100));
        assertFalse(FollowBaselinePolicy.shouldStartFromRecentMotion(1000, 1100, 100));
        assertFalse(FollowBaselinePolicy.shouldStartFromRecentMotion(0, 10, 100));
        // Both flags must be set and the drag must be over 4: 5 starts and 4 does not. Even 50
        // fails with the second flag clear.
        assertTrue(FollowBaselinePolicy.shouldStartFromDragged(true, true, 5, NB, 4));
        assertFalse(FollowBaselinePolicy.shouldStartFromDragged(true, true, 4, NB, 4));
        assertFalse(FollowBaselinePolicy.shouldStartFromDragged(true, false, 50, NB, 4));
    }

    @Test
    public void followFrameRules() {
        // An offset over 4 holds in either direction, so -5 holds and 4 does not.
        assertTrue(FollowFramePolicy.isHeld(-5, NB, 4));
        assertFalse(FollowFramePolicy.isHeld(4, NB, 4));
        assertFalse(FollowFramePolicy.isHeld(NB, NB, 4));
        // The set flag picks the longer 900 ms cap.
        assertEquals(900, FollowFramePolicy.durationCap(true, 300, 900));
        assertEquals(300, FollowFramePolicy.durationCap(false, 300, 900));
        // A timeout needs more than 300 ms, so 300 is not a timeout and 301 is.
        assertFalse(FollowFramePolicy.timedOut(0, 300, 300));
        assertTrue(FollowFramePolicy.timedOut(0, 301, 300));
        assertTrue(FollowFramePolicy.missExhausted(3, 3));
        assertFalse(FollowFramePolicy.missExhausted(2, 3));
        // With the flag clear and the count reaching 5, following stops. With the flag set it
        // continues even at 50.
        assertTrue(FollowFramePolicy.shouldStopWhenStill(false, 5, 5));
        assertFalse(FollowFramePolicy.shouldStopWhenStill(true, 50, 5));
        // Renewal happens on a missing position or a move of 4 or more (10 to 14). This is one
        // less than the move candidateNeedsReset needs.
        assertTrue(HeldSnapshotRenewPolicy.shouldRenew(NB, 0, NB, 4));
        assertTrue(HeldSnapshotRenewPolicy.shouldRenew(10, 14, NB, 4));
        assertFalse(HeldSnapshotRenewPolicy.shouldRenew(10, 13, NB, 4));
    }

    @Test
    public void geometrySnapshotAcceptsMeasuredFieldsOnly() {
        // Only measured values pass. The slider centre needs both flags and a positive value. The
        // slider right needs a left of at least 0 and a right above it. A description bottom of 0
        // is rejected.
        assertTrue(GeomSnapshotPolicy.acceptSliderCenter(true, 1, true));
        assertFalse(GeomSnapshotPolicy.acceptSliderCenter(true, 0, true));
        assertFalse(GeomSnapshotPolicy.acceptSliderCenter(true, 5, false));
        assertFalse(GeomSnapshotPolicy.acceptTimeLabelBottom(false, 50));
        assertTrue(GeomSnapshotPolicy.acceptTimeLabelBottom(true, 1));
        assertTrue(GeomSnapshotPolicy.acceptSliderRight(true, 0, 1));
        assertFalse(GeomSnapshotPolicy.acceptSliderRight(true, 0, 0));
        assertFalse(GeomSnapshotPolicy.acceptSliderRight(true, -1, 10));
        assertFalse(GeomSnapshotPolicy.acceptDescBottom(0));
        // A change in any of the three window values counts as a move.
        assertTrue(GeomSnapshotPolicy.windowMoved(1, 100, 200, 0, 100, 200));
        assertFalse(GeomSnapshotPolicy.windowMoved(0, 100, 200, 0, 100, 200));
        // A difference of 2 in the first field (302 vs 300) is still unchanged. A difference of 3
        // in the fourth field (13 vs 10) is a change.
        assertTrue(GeomSnapshotPolicy.geoUnchanged(302, 10, 10, 10, 300, 10, 10, 10, 2));
        assertFalse(GeomSnapshotPolicy.geoUnchanged(300, 10, 10, 13, 300, 10, 10, 10, 2));
    }

    @Test
    public void densityLocksAtOnceOnNewScreenAndOnlyAfterSustainedDifferenceOtherwise() {
        // With no lock yet (0f), the reading of 2.75 is taken at once and no event is raised.
        DensityPolicy.Result r = DensityPolicy.step(0f, 0, 0, 0, 2.75f, 1080, 0, 500, 3);
        assertEquals(2.75f, r.use, 0f);
        assertEquals(DensityPolicy.EVENT_NONE, r.event);
        // A new screen key (1080 to 1440) relocks at once.
        r = DensityPolicy.step(2.75f, 1080, 0, 0, 3f, 1440, 10, 500, 3);
        assertEquals(DensityPolicy.EVENT_RELOCK_SCREEN, r.event);
        assertEquals(1440, r.lockedPxKey);
        // On the same screen, a first differing reading at 1000 is only a spike, and 2.75 stays in
        // use.
        r = DensityPolicy.step(2.75f, 1080, 0, 0, 3f, 1080, 1000, 500, 3);
        assertEquals(DensityPolicy.EVENT_SPIKE, r.event);
        assertEquals(2.75f, r.use, 0f);
        r = DensityPolicy.step(2.75f, 1080, r.diffSinceMs, r.diffCount, 3f, 1080, 1200, 500, 3);
        assertEquals(DensityPolicy.EVENT_NONE, r.event);
        // Three differing readings, with 600 ms since the first at 1000, meet both the 500 ms and
        // the count of 3. The relock uses 3f and clears the timer.
        r = DensityPolicy.step(2.75f, 1080, r.diffSinceMs, r.diffCount, 3f, 1080, 1600, 500, 3);
        assertEquals(DensityPolicy.EVENT_RELOCK_SUSTAINED, r.event);
        assertEquals(3f, r.use, 0f);
        assertEquals(3, r.samples);
        assertEquals(0L, r.diffSinceMs);
        // A reading equal to the locked density clears the differing count.
        r = DensityPolicy.step(2.75f, 1080, 100, 2, 2.75f, 1080, 700, 500, 3);
        assertEquals(0, r.diffCount);
    }

    @Test
    public void lineLeftLocksNearTheAnchorAndRelocksOnASustainedOffset() {
        // A value of 0 is not accepted and leaves the streak of 2 as it was.
        LineLeftGate.Decision d = LineLeftGate.decide(0, 500, 100, 2, 130, 90, 4, 3);
        assertFalse(d.accepted);
        assertEquals(2, d.streak);
        // With no lock (third argument 0), 92 is within 4 of the anchor 90 and locks at once.
        d = LineLeftGate.decide(92, 500, 0, 0, -1, 90, 4, 3);
        assertTrue(d.accepted);
        assertEquals(92, d.acc);
        // 130 is far from the lock at 100, so it is rejected. A streak starts and is logged once.
        d = LineLeftGate.decide(130, 500, 100, 0, -1, 90, 4, 3);
        assertFalse(d.accepted);
        assertEquals(1, d.streak);
        assertTrue(d.log.contains("rejected"));
        // 132 is within 4 of 130, so the streak grows to 2 and nothing is logged this time.
        d = LineLeftGate.decide(132, 500, 100, d.streak, d.prev, 90, 4, 3);
        assertNull(d.log);
        // The third close value reaches the needed 3 and relocks at 131.
        d = LineLeftGate.decide(131, 500, 100, d.streak, d.prev, 90, 4, 3);
        assertTrue(d.accepted);
        assertEquals(131, d.acc);
        // a jump away from the previous deviation restarts the count
        assertEquals(1, LineLeftGate.decide(200, 500, 100, 2, 131, 90, 4, 3).streak);
    }

    @Test
    public void widthSettlesWithinHysteresisAndResolvesTheAvailableWidth() {
        // A width counts as settled only within less than 4 of the current one, so 303 is settled
        // and 304 is not. An unset width is never settled.
        assertTrue(WidthSettlePolicy.withinHysteresis(303, 300, 4));
        assertFalse(WidthSettlePolicy.withinHysteresis(304, 300, 4));
        assertFalse(WidthSettlePolicy.withinHysteresis(300, WidthSettlePolicy.UNSET, 4));
        // A settled width skips the probe unless the flag forces one.
        assertTrue(WidthSettlePolicy.shouldSkipProbe(false, 301, 300, 4));
        assertFalse(WidthSettlePolicy.shouldSkipProbe(true, 301, 300, 4));
        assertEquals(WidthSettlePolicy.PendingAction.NO_CHANGE_SETTLE, WidthSettlePolicy.pendingDecision(301, 300, 4));
        assertEquals(WidthSettlePolicy.PendingAction.APPLY_NEW, WidthSettlePolicy.pendingDecision(301, WidthSettlePolicy.UNSET, 4));
        // Space runs from 100 to the smaller of 900 and the limit. A limit of 600 gives 500 and
        // marks the limit used; 900 gives 800 without it. A limit of 150 leaves 50, which is under
        // 80, so the width is -1 while availPx still reports 50.
        WidthSettlePolicy.Avail a = WidthSettlePolicy.resolveAvail(100, 900, 600, 80, -1);
        assertEquals(500, a.widthPx);
        assertTrue(a.usedLimit);
        a = WidthSettlePolicy.resolveAvail(100, 900, 900, 80, -1);
        assertEquals(800, a.widthPx);
        assertFalse(a.usedLimit);
        a = WidthSettlePolicy.resolveAvail(100, 900, 150, 80, -1);
        assertEquals(-1, a.widthPx);
        assertFalse(a.usedLimit);
        assertEquals(50, a.availPx);
    }
}
