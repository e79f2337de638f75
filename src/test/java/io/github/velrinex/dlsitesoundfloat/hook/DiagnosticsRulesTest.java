/*
 * Checks two diagnostics helpers that each keep static state. The adapter health table records
 * HIT, MISS, DEGRADED or UNKNOWN for each of its seven items. The host line sync probe counts how
 * well normalized line lists match.
 */
package io.github.velrinex.dlsitesoundfloat.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The adapter health table and the host line sync probe. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsRulesTest {

    @Test
    public void healthMarksSummariesAndProxyEvidence() {
        // The table is static, so it is reset to keep results from other tests out.
        AdapterHealth.resetForTest();
        assertEquals(AdapterHealth.State.UNKNOWN, AdapterHealth.get(null));
        AdapterHealth.hit(AdapterHealth.Item.NET_BUILD, "a");
        AdapterHealth.degraded(AdapterHealth.Item.NET_RN, "b");
        // The summary counts hits out of 7 and lists the items that are not HIT. summaryLine
        // starts from the HIT item instead.
        assertTrue(AdapterHealth.summary().startsWith("1/7 [NET_RN=DEGRADED AUDIO_STATUS=UNKNOWN"));
        assertTrue(AdapterHealth.summaryLine().startsWith("1/7 · NET_BUILD=HIT NET_RN=DEGRADED"));
        AdapterHealth.miss(AdapterHealth.Item.SUB_TEXT, "direct");
        // Host evidence raises STATUSBAR and PREFETCH to HIT but leaves the earlier SUB_TEXT miss
        // in place.
        AdapterHealth.noteHostEvidence(true, true, true);
        assertEquals(AdapterHealth.State.HIT, AdapterHealth.get(AdapterHealth.Item.STATUSBAR));
        assertEquals(AdapterHealth.State.MISS, AdapterHealth.get(AdapterHealth.Item.SUB_TEXT));
        assertEquals(AdapterHealth.State.HIT, AdapterHealth.get(AdapterHealth.Item.PREFETCH));
        for (AdapterHealth.Item it : AdapterHealth.Item.values()) AdapterHealth.setStateForTest(it, AdapterHealth.State.HIT);
        // When all seven items are HIT, the bracket reads "all clear" instead of listing items.
        assertEquals("7/7 [all clear]", AdapterHealth.summary());
    }

    @Test
    public void lineSyncCountsMatchesAfterNormalizingAndSkipsBlankSamples() {
        assertEquals("no sample yet", HostLineSync.summary());
        // This first call counts as one matched sample once the blank line is dropped and the
        // ideographic space folds into ordinary spacing. The whitespace-only, empty and null calls
        // that follow add no sample.
        HostLineSync.observe(Arrays.asList("  ", "a\u3000 b "), Arrays.asList("x", "a b"));
        HostLineSync.observe(Arrays.asList(" \t "), Arrays.asList("x"));
        HostLineSync.observe(Collections.<String>emptyList(), Arrays.asList("x"));
        HostLineSync.observe(Arrays.asList("q"), null);
        assertEquals(1, HostLineSync.samples());
        assertEquals(1, HostLineSync.matched());
        for (int i = 0; i < 4; i++) HostLineSync.observe(Arrays.asList("z"), Arrays.asList("y"));
        assertEquals(4, HostLineSync.mismatched());
        // Four mismatches give 1 match out of 5 samples, with a mismatch streak of 4.
        assertEquals("line sync 1/5 matched (mismatch 4, persistent 1, streak 4)", HostLineSync.summary());
        // Trims the ends and folds runs of whitespace, newlines included, into one space.
        assertEquals("a b", HostLineSync.norm(" a \n\r b  "));
    }
}
