/*
 * Pins the pure rules of the data package with plain JUnit and no Android runtime. It covers how
 * CueStore parses times and lines, which flag combinations DisplayContract treats as no-subtitles
 * or hidden, how TrackDecision picks grace times and settles a pending track, and when
 * CacheIdentity will name a cached work. Each check feeds fixed inputs and asserts one output, so
 * a failing assertion points at a single rule.
 */
package io.github.velrinex.dlsitesoundfloat.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Cue parsing, display rules, track decisions and cache identity. */
public class DataRulesTest {

    @Test
    public void cueStoreParsesOnlyWellFormedTimesAndNormalizesLines() {
        // Only the three-part hh:mm:ss(.fff) form parses: 1 h 2 m 3.5 s gives 3723.5 s. Two-part
        // times, minutes or seconds of 60, letters and null all give 0. The hour field has no cap,
        // so 100 h gives 360000 s.
        assertEquals(3723.5, CueStore.parseTime("01:02:03.500"), 1e-9);
        assertEquals(0, CueStore.parseTime("02:03.5"), 0);
        assertEquals(0, CueStore.parseTime("00:60:00.000"), 0);
        assertEquals(0, CueStore.parseTime("00:00:60.000"), 0);
        assertEquals(0, CueStore.parseTime("aa:00:01"), 0);
        assertEquals(0, CueStore.parseTime(null), 0);
        assertEquals(360000, CueStore.parseTime("100:00:00"), 0);
        // Runs of spaces and tabs collapse to one space, and both ends are trimmed.
        assertEquals("a b", CueStore.normalizeLine("  a \t b "));
        // The list is changed after cueOf returns and the cue still holds one line, so cueOf keeps
        // its own copy. A null list gives empty subtitles, and unparsable times do not throw.
        List<String> lines = new java.util.ArrayList<>(Arrays.asList("x"));
        SubtitleCue c = CueStore.cueOf("00:00:01.000", "00:00:02.000", lines);
        lines.add("y");
        assertEquals(1, c.subtitles.size());
        assertTrue(CueStore.cueOf("a", "b", null).subtitles.isEmpty());
        // maxEndSec returns the larger of its arguments here.
        assertEquals(5, CueStore.maxEndSec(5, 3), 0);
        // exactLineSet normalizes each line, drops blank lines and null cues, and merges
        // duplicates.
        assertEquals(new HashSet<>(Arrays.asList("a b", "c")), CueStore.exactLineSet(Arrays.asList(
                new SubtitleCue(0, 1, Arrays.asList(" a  b ", "  ", "c")), null, new SubtitleCue(1, 2, Arrays.asList("c")))));
        // A probe passes only when its trimmed text is not blank and is no longer than the limit:
        // ' ab ' trims to 2 characters, while 'abc' has 3.
        assertTrue(CueStore.isPlausibleSubtitleProbe(" ab ", 2));
        assertFalse(CueStore.isPlausibleSubtitleProbe("abc", 2));
        assertFalse(CueStore.isPlausibleSubtitleProbe("   ", 2));
    }

    @Test
    public void displayContractRules() {
        // The third flag alone yields no-subtitles, but not when the fourth is also true. The
        // first flag still yields it with the fourth set.
        assertTrue(DisplayContract.shouldShowNoSubtitles(true, false, false, true));
        assertTrue(DisplayContract.shouldShowNoSubtitles(false, true, false, false));
        assertTrue(DisplayContract.shouldShowNoSubtitles(false, false, true, false));
        assertFalse(DisplayContract.shouldShowNoSubtitles(false, false, true, true));
        assertTrue(DisplayContract.hideCurrentSubtitles(false, true, false, false));
        assertFalse(DisplayContract.hideCurrentSubtitles(false, false, true, true));
        assertTrue(DisplayContract.hideCues(true, false, false));
        assertFalse(DisplayContract.hideCues(false, false, false));
        assertTrue(DisplayContract.hideSelfComputed(false, false, true));
        assertFalse(DisplayContract.hideSelfComputed(false, false, false));
        // Lines are joined with single spaces and empty lines are kept, so an empty middle line
        // leaves two spaces. statusBarLine uses the cue text when it is non-empty and otherwise
        // joins the fallback lines.
        assertEquals("a  b", DisplayContract.joinLines(Arrays.asList("a", "", "b")));
        assertEquals("", DisplayContract.joinCue(null));
        assertEquals("m n", DisplayContract.statusBarLine("", Arrays.asList("m", "n")));
        assertEquals("cue", DisplayContract.statusBarLine("cue", Arrays.asList("m")));
    }

    @Test
    public void trackDecisionRules() {
        // keepRecentJson is inclusive: 500 against a limit of 500 is kept, and 501 is not.
        assertTrue(TrackDecision.keepRecentJson(500, 500));
        assertFalse(TrackDecision.keepRecentJson(501, 500));
        // graceMs returns the short 1500 only when the first flag is set and the second is not;
        // every other case shown gets 3000. earlyCloseDelayMs returns the smaller of its two
        // arguments.
        assertEquals(1500, TrackDecision.graceMs(true, false, false, 3000, 1500));
        assertEquals(3000, TrackDecision.graceMs(true, true, false, 3000, 1500));
        assertEquals(3000, TrackDecision.graceMs(false, false, false, 3000, 1500));
        assertEquals(800, TrackDecision.earlyCloseDelayMs(800, 1500));
        assertEquals(300, TrackDecision.earlyCloseDelayMs(800, 300));
        // Equal arguments do not count as the JSON arriving during grace.
        assertFalse(TrackDecision.jsonArrivedDuringGrace(100, 100));
        // With the third flag set, the first flag gives JSON_ARRIVED, the second gives
        // NO_SUBTITLES, and neither gives SPURIOUS. With the third flag clear, the count and times
        // decide. A count of 2 at 60,000 and 61,000 is SPURIOUS, while the same count at 1,000 and
        // 2,000, or a count of 0, is NO_SUBTITLES.
        assertEquals(TrackDecision.PendingVerdict.JSON_ARRIVED,
                TrackDecision.resolvePending(true, false, true, 0, 0, 0, 1500));
        assertEquals(TrackDecision.PendingVerdict.SPURIOUS,
                TrackDecision.resolvePending(false, false, true, 0, 0, 0, 1500));
        assertEquals(TrackDecision.PendingVerdict.NO_SUBTITLES,
                TrackDecision.resolvePending(false, true, true, 0, 0, 0, 1500));
        assertEquals(TrackDecision.PendingVerdict.SPURIOUS,
                TrackDecision.resolvePending(false, false, false, 2, 60_000, 61_000, 1500));
        assertEquals(TrackDecision.PendingVerdict.NO_SUBTITLES,
                TrackDecision.resolvePending(false, false, false, 2, 1_000, 2_000, 1500));
        assertEquals(TrackDecision.PendingVerdict.NO_SUBTITLES,
                TrackDecision.resolvePending(false, false, false, 0, 60_000, 61_000, 1500));
    }

    @Test
    public void cacheIdentityOnlyNarrows() {
        // One cached work w1 with a 120,000 ms duration and a 90,000 print. A duration of 0 or an
        // empty map never hits. A given work key must match the candidate, and w9 does not.
        Map<String, long[]> one = new LinkedHashMap<>();
        one.put("w1", new long[]{120_000, 90_000});
        assertFalse(CacheIdentity.decide(0, null, one, null, null).hit());
        assertFalse(CacheIdentity.decide(1, null, Collections.<String, long[]>emptyMap(), null, null).hit());
        assertEquals("w1", CacheIdentity.decide(120_000, "w1", one, null, null).workKey);
        assertFalse(CacheIdentity.decide(120_000, "w9", one, null, null).hit());
        // Without a work key, a recent-key set that contains w1 lets the decision infer it, marked
        // inferred and printed as INFER(...). A set naming only w2 gives no hit.
        CacheIdentity.Decision d = CacheIdentity.decide(120_000, null, one, new HashSet<>(Arrays.asList("", "w1")), null);
        assertTrue(d.inferred);
        assertTrue(d.toString().startsWith("INFER("));
        assertFalse(CacheIdentity.decide(120_000, null, one, new HashSet<>(Arrays.asList("w2")), null).hit());
        // A print of 90,250 is within 250 of 90,000 and hits, while 90,251 misses. An empty print
        // array does not block the match.
        assertTrue(CacheIdentity.decide(120_000, null, one, null, new long[]{90_250}).hit());
        assertFalse(CacheIdentity.decide(120_000, null, one, null, new long[]{90_251}).hit());
        assertTrue(CacheIdentity.decide(120_000, null, one, null, new long[0]).hit());
        // Two works sharing the duration are ambiguous, so there is no hit and workKey is null. A
        // work stored without a print cannot be matched when a print is supplied.
        Map<String, long[]> two = new LinkedHashMap<>(one);
        two.put("w2", new long[]{120_000});
        assertFalse(CacheIdentity.decide(120_000, null, two, null, null).hit());
        assertNull(CacheIdentity.decide(120_000, null, two, null, null).workKey);
        Map<String, long[]> noPrint = new LinkedHashMap<>();
        noPrint.put("w1", null);
        assertFalse(CacheIdentity.decide(120_000, null, noPrint, null, new long[]{5}).hit());
    }
}
