/*
 * Checks PlaylistKey's packed keys and helpers. Selections are never zero and depend on argument
 * order, and identities carry the duration in milliseconds and are zero without one. Label
 * matching picks the copy whose duration fits best, and a work key is the optimized folder of a
 * subtitle URL.
 */
package io.github.velrinex.dlsitesoundfloat.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PlaylistKeyTest {

    @Test
    public void selectionIsNeverZeroAndTellsPositionsApart() {
        assertNotEquals(0L, PlaylistKey.makeSelection(0, 0));
        assertNotEquals(PlaylistKey.makeSelection(3, 1), PlaylistKey.makeSelection(1, 3));
    }

    @Test
    public void identityCarriesTheDurationAndIsZeroWithoutOne() {
        // 183.5 s is packed in and reads back as 183,500 ms.
        assertEquals(183500L, PlaylistKey.identityDurationMs(PlaylistKey.makeIdentity(4, 183.5, 2)));
        assertEquals(0L, PlaylistKey.makeIdentity(4, 0, 2));
    }

    @Test
    public void bestLabelMatchPicksTheClosestFittingDuration() {
        // copy 0 ends 60 s after its duration; copy 2 fits closer than copy 1
        assertEquals(2, PlaylistKey.pickBestLabelMatch(new double[]{240, 170, 178}, new long[]{180000, 240000, 180000}));
        // Neither copy qualifies here, so -1 is returned.
        assertEquals(-1, PlaylistKey.pickBestLabelMatch(new double[]{0, 200}, new long[]{100000, 0}));
        // 2 s past the end still fits
        assertEquals(0, PlaylistKey.pickBestLabelMatch(new double[]{182}, new long[]{180000}));
    }

    @Test
    public void workKeyIsTheOptimizedFolder() {
        assertEquals("https://h/w/RJ1/optimized",
                PlaylistKey.workKeyOf("https://h/w/RJ1/optimized/11_jpn.json?sig=1"));
        // A URL without the optimized segment has no work key.
        assertNull(PlaylistKey.workKeyOf("https://h/w/RJ1/ziptree.json"));
    }
}
