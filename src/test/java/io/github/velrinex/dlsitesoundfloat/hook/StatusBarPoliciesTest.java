/*
 * Checks, without Android, how status-bar broadcasts are classified by action and parsed. Also
 * checks how the anchor view for the line is chosen from resource ids or the clock's parent, and
 * how it is described in logs.
 */
package io.github.velrinex.dlsitesoundfloat.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Status-bar broadcasts and the OEM view hunt. */
public class StatusBarPoliciesTest {

    @Test
    public void intentsAreRoutedByExactActionAndLineKeepsThePreviousEnabledState() {
        assertEquals(StatusBarIntentRouter.Kind.IGNORE, StatusBarIntentRouter.classify(null));
        assertEquals(StatusBarIntentRouter.Kind.LINE,
                StatusBarIntentRouter.classify("example.dev.dlsitesoundfloat.action.STATUSBAR_SUBTITLE_LINE"));
        assertEquals(StatusBarIntentRouter.Kind.SCOPE_PING,
                StatusBarIntentRouter.classify("example.dev.dlsitesoundfloat.action.STATUSBAR_SCOPE_PING"));
        assertEquals(StatusBarIntentRouter.Kind.ENABLED,
                StatusBarIntentRouter.classify("example.dev.dlsitesoundfloat.action.STATUSBAR_SUBTITLE_ENABLED"));
        // Matching is exact and case-sensitive, so a lower-cased action is ignored.
        assertEquals(StatusBarIntentRouter.Kind.IGNORE,
                StatusBarIntentRouter.classify("example.dev.dlsitesoundfloat.action.statusbar_subtitle_line"));
        // With the first flag false, the result keeps the earlier enabled value. With it true and
        // the next flag false, enabled turns off, and a null line becomes empty.
        assertTrue(StatusBarIntentRouter.parseLine(false, false, true, 10, true, null).enabled);
        assertFalse(StatusBarIntentRouter.parseLine(true, false, true, 10, true, "x").enabled);
        assertEquals("", StatusBarIntentRouter.parseLine(true, true, false, 10, true, null).line);
        // A disabled broadcast hides the line.
        assertTrue(StatusBarIntentRouter.shouldHideOnEnabled(false));
    }

    @Test
    public void anchorHuntPrefersIdsThenTheClockParentAndReportsWhatIsMissing() {
        // The first ANCHOR_IDS name the predicate accepts wins. A null array or no match gives
        // null, and null entries don't throw.
        assertEquals("status_bar_start_side_container", StatusBarOemHunt.firstHitAnchorName(
                StatusBarOemHunt.ANCHOR_IDS, n -> n.endsWith("container") || n.endsWith("content")));
        assertNull(StatusBarOemHunt.firstHitAnchorName(null, n -> true));
        assertNull(StatusBarOemHunt.firstHitAnchorName(new String[]{null, "a"}, n -> false));
        // A non-empty id name beats the clock parent, an empty one falls back to it, and with
        // neither the anchor is missing.
        StatusBarOemHunt.AnchorDecision d = StatusBarOemHunt.decideAnchor("clock_box", "TextView#0x1");
        assertEquals(StatusBarOemHunt.AnchorKind.ID, d.kind);
        assertEquals("id:clock_box", d.hitLabel);
        d = StatusBarOemHunt.decideAnchor("", "TextView#0x1");
        assertEquals(StatusBarOemHunt.AnchorKind.FALLBACK_CLOCK_PARENT, d.kind);
        assertEquals("fallback:parentOf(TextView#0x1)", d.hitLabel);
        d = StatusBarOemHunt.decideAnchor(null, null);
        assertEquals(StatusBarOemHunt.AnchorKind.MISSING, d.kind);
        // Missing parts are listed with trailing commas. A fallback anchor gets its own marked
        // entry, and an id anchor with all flags true lists nothing.
        assertEquals("anchor,clock,notif,seeding,", StatusBarOemHunt.missingCompatCsv(d.hitLabel, false, false, false));
        assertEquals("anchor(兜底),clock,", StatusBarOemHunt.missingCompatCsv("fallback:x", false, true, true));
        assertEquals("", StatusBarOemHunt.missingCompatCsv("id:x", true, true, true));
        // The CLOCK_IDS name whose lookup returns the id is preferred; otherwise the label is the
        // class name and hex id, with "?" for a null class.
        assertEquals("oplus_clock", StatusBarOemHunt.describeLabel(7, StatusBarOemHunt.CLOCK_IDS,
                n -> Arrays.asList("oplus_clock").contains(n) ? 7 : 0, "TextView"));
        assertEquals("TextView#0x7f0a0012", StatusBarOemHunt.describeLabel(0x7f0a0012, StatusBarOemHunt.CLOCK_IDS,
                n -> 0, "TextView"));
        assertEquals("?#0x0", StatusBarOemHunt.describeLabel(0, StatusBarOemHunt.CLOCK_IDS, n -> 0, null));
    }
}
