/*
 * Pins the pure decision functions behind view detection: the throttle and following gate, the
 * orchestrator that adds stable-scan skipping on top of it, the empty-scan checks, the heartbeat
 * scheduler, the other-hide streak rule, the capsule button states and play-button picking. Each
 * call takes only numbers and flags and returns a value, so each assertion is a boundary case
 * whose inputs are written inline.
 */
package io.github.velrinex.dlsitesoundfloat.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Detection gates, heartbeat, empty scans, hiding and the capsule and play-button picks. */
public class DetectPoliciesTest {

    @Test
    public void gateThrottlesUnlessForcedAndHoldsWhileFollowingAMovingPage() {
        // The last detect was at 1000 with a 100 ms interval. At 1099 only 99 ms have passed, so
        // it is skipped; at 1100 it proceeds, which makes the boundary inclusive.
        assertEquals(DetectGatePolicy.SKIP_THROTTLE, DetectGatePolicy.decide(1099, 1000, false, false, 0, 100, 50));
        assertEquals(DetectGatePolicy.PROCEED, DetectGatePolicy.decide(1100, 1000, false, false, 0, 100, 50));
        // Motion was seen at 1020 with a 50 ms hold. At 1050 only 30 ms have passed, so following
        // holds it, and the set third flag means the 50 ms since the last detect does not
        // throttle. At 1070 the hold has run its 50 ms and the call proceeds.
        assertEquals(DetectGatePolicy.SKIP_FOLLOWING, DetectGatePolicy.decide(1050, 1000, true, true, 1020, 100, 50));
        assertEquals(DetectGatePolicy.PROCEED, DetectGatePolicy.decide(1070, 1000, true, true, 1020, 100, 50));
        // no motion seen yet never holds
        assertEquals(DetectGatePolicy.PROCEED, DetectGatePolicy.decide(5000, 1000, false, true, 0, 100, 50));
    }

    @Test
    public void orchestratorPassesGatesThenSkipsStableScans() {
        // The first seven arguments are the gate's. Being 10 ms after the last detect throttles
        // before anything else is looked at.
        assertEquals(DetectOrchestrator.SKIP_THROTTLE, DetectOrchestrator.decide(1010, 1000, false, false, 0, 100, 50, 1, 1, 9, 3, true, true));
        // The throttle has passed, but motion at 1990 is only 10 ms old, so the following hold
        // wins.
        assertEquals(DetectOrchestrator.SKIP_FOLLOWING, DetectOrchestrator.decide(2000, 1000, false, true, 1990, 100, 50, 1, 1, 9, 3, true, true));
        // With the gates passed, the last six arguments feed the stable-skip rule. Here the third
        // count equals the fourth (3 of 3), so the scan is skipped.
        assertEquals(DetectOrchestrator.SKIP_STABLE, DetectOrchestrator.decide(2000, 1000, false, false, 0, 100, 50, 1, 1, 3, 3, true, true));
        // The same inputs with the third flag set give a full scan, matching the set first flag
        // that blocks stable skipping below.
        assertEquals(DetectOrchestrator.FULL_SCAN, DetectOrchestrator.decide(2000, 1000, true, false, 0, 100, 50, 1, 1, 3, 3, true, true));
    }

    @Test
    public void stableSkipNeedsEveryCondition() {
        // Skipping needs all of these: a clear flag, two equal counts, the third count equal to
        // the fourth (3 of 3) and both trailing flags set. Each line after this one breaks exactly
        // one of them.
        assertTrue(StableScanSkipPolicy.shouldSkip(false, 2, 2, 3, 3, true, true));
        assertFalse(StableScanSkipPolicy.shouldSkip(true, 2, 2, 3, 3, true, true));
        assertFalse(StableScanSkipPolicy.shouldSkip(false, 2, 1, 3, 3, true, true));
        assertFalse(StableScanSkipPolicy.shouldSkip(false, 2, 2, 2, 3, true, true));
        assertFalse(StableScanSkipPolicy.shouldSkip(false, 2, 2, 3, 3, false, true));
        assertFalse(StableScanSkipPolicy.shouldSkip(false, 2, 2, 3, 3, true, false));
    }

    @Test
    public void emptyScanIsDegenerateOnlyWithoutAnySignalAndDefersOnceWhileEvidenceIsFresh() {
        // A scan is degenerate only with no signal at all. A fifth argument of -1 counts as no
        // signal, while 1 counts as one, and a set last flag also blocks it.
        assertTrue(EmptyScanPolicy.isDegenerate(false, false, false, 0, -1, 0, false));
        assertFalse(EmptyScanPolicy.isDegenerate(false, false, false, 0, 1, 0, false));
        assertFalse(EmptyScanPolicy.isDegenerate(false, false, false, 0, 0, 0, true));
        // Deferring needs evidence at 10 000 that is at most 3000 ms old: 13 000 defers and 13 001
        // does not. A set last flag, an evidence time of 0, or a clear first or third flag each
        // stops it.
        assertTrue(EmptyScanPolicy.shouldDefer(true, true, true, 10_000, 13_000, 3000, false));
        assertFalse(EmptyScanPolicy.shouldDefer(true, true, true, 10_000, 13_001, 3000, false));
        assertFalse(EmptyScanPolicy.shouldDefer(true, true, true, 10_000, 12_000, 3000, true));
        assertFalse(EmptyScanPolicy.shouldDefer(true, true, true, 0, 12_000, 3000, false));
        assertFalse(EmptyScanPolicy.shouldDefer(true, true, false, 10_000, 12_000, 3000, false));
        assertFalse(EmptyScanPolicy.shouldDefer(false, true, true, 10_000, 12_000, 3000, false));
    }

    @Test
    public void heartbeatRechecksAmbiguityThenMismatchThenSettles() {
        // The verdict is ambiguous with 0 of 2 rechecks used. This gives the fast 50 ms delay,
        // counts one recheck and forces the next detect.
        HeartbeatPolicy.Beat b = HeartbeatPolicy.decide(1, true, 0, 2, true, true, 1, 5, 50, 100, 1000, 3);
        assertEquals(50, b.nextMs);
        assertEquals(1, b.ambiguousRechecks);
        assertTrue(b.forceNextDetect);
        // out of rechecks: ambiguity no longer counts
        b = HeartbeatPolicy.decide(1, true, 2, 2, true, true, 1, 5, 50, 100, 1000, 3);
        assertEquals(1000, b.nextMs);
        assertEquals(6, b.stableStreak);
        // With the sixth flag clear, verdict 1 is not recorded: lastVerdict stays 0, the streak
        // stays 4 and the middle 100 ms delay is used.
        b = HeartbeatPolicy.decide(1, false, 0, 2, true, false, 0, 4, 50, 100, 1000, 3);
        assertEquals(100, b.nextMs);
        assertEquals(0, b.lastVerdict);
        assertEquals(4, b.stableStreak);
        // Verdict 2 differs from the last one, 1, so the streak drops to 0, 2 is recorded and the
        // middle delay is used.
        b = HeartbeatPolicy.decide(2, false, 0, 2, true, true, 1, 4, 50, 100, 1000, 3);
        assertEquals(100, b.nextMs);
        assertEquals(2, b.lastVerdict);
        assertEquals(0, b.stableStreak);
        // With a settle count of 0, even a streak of 0 counts as settled.
        assertEquals(1000, HeartbeatPolicy.decide(2, false, 0, 2, true, true, 1, 4, 50, 100, 1000, 0).nextMs);
        // A streak going from 1 to 2 is below 3 and gives 100 ms; going from 2 to 3 reaches 3 and
        // gives 1000 ms.
        assertEquals(100, HeartbeatPolicy.decide(1, false, 0, 2, true, true, 1, 1, 50, 100, 1000, 3).nextMs);
        assertEquals(1000, HeartbeatPolicy.decide(1, false, 0, 2, true, true, 1, 2, 50, 100, 1000, 3).nextMs);
    }

    @Test
    public void otherHideNeedsStreakAndProof() {
        // Hiding needs the streak to reach 3 and 500 ms since the proof at 1000, so 1500 hides and
        // 1499 does not. A proof time of 0 counts as no proof.
        assertTrue(OtherHidePolicy.shouldHide(3, 1000, 1500, 3, 500));
        assertFalse(OtherHidePolicy.shouldHide(3, 1000, 1499, 3, 500));
        assertFalse(OtherHidePolicy.shouldHide(2, 1000, 1500, 3, 500));
        assertFalse(OtherHidePolicy.shouldHide(3, 0, 1500, 3, 500));
    }

    @Test
    public void capsuleButtonsAreOffWithoutSubtitlesAndSignatureKeepsFieldsApart() {
        // A set first flag turns every button off. The status bar button's visibility also needs
        // its third flag.
        assertTrue(CapsuleButtonPolicy.statusBarButtonOn(false, true));
        assertFalse(CapsuleButtonPolicy.statusBarButtonOn(true, true));
        assertTrue(CapsuleButtonPolicy.statusBarButtonVisible(false, true, true));
        assertFalse(CapsuleButtonPolicy.statusBarButtonVisible(false, true, false));
        assertFalse(CapsuleButtonPolicy.statusBarButtonVisible(true, true, true));
        assertTrue(CapsuleButtonPolicy.floatingButtonOn(false, true));
        assertFalse(CapsuleButtonPolicy.floatingButtonOn(true, true));
        // The signature keeps fields apart, so "ab"+"c" and "a"+"bc" must not give the same
        // string.
        assertFalse(CapsuleButtonPolicy.visualSig("ab", true, "c", true, true, 1f, false, 0)
                .equals(CapsuleButtonPolicy.visualSig("a", true, "bc", true, true, 1f, false, 0)));
    }

    @Test
    public void playButtonPickPrefersSquareCentredCandidatesAndKeepsTheFirstOnTies() {
        // The 91/100 ratio is within the 0.1 tolerance and 89/100 is not. A 40×40 button is under
        // the 48 minimum.
        assertTrue(PlayButtonPickPolicy.isSquareCandidate(100, 91, 48, 0.1f));
        assertFalse(PlayButtonPickPolicy.isSquareCandidate(100, 89, 48, 0.1f));
        assertFalse(PlayButtonPickPolicy.isSquareCandidate(40, 40, 48, 0.1f));
        assertEquals(15, PlayButtonPickPolicy.centerScore(100, 51, 140));
        // A lower score wins, and an equal score does not beat the current pick, so on ties the
        // first candidate stays.
        assertTrue(PlayButtonPickPolicy.beats(4, 5));
        assertFalse(PlayButtonPickPolicy.beats(5, 5));
    }
}
