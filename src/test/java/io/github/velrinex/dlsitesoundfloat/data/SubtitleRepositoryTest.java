/*
 * Tests the subtitle repository's JSON parser and its shared instance. Parsed cues hold their
 * times in seconds. Loading JSON for a URL clears the no-subtitles state and records a work key.
 * Each paused playback position then picks the cue whose span contains it.
 */
package io.github.velrinex.dlsitesoundfloat.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.session.PlaybackState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SubtitleRepositoryTest {

    /**
     * Two cues with times written as HH:MM:SS.mmm. The first has two lines, the second has one,
     * and there is a gap from 3.5 s to 4.0 s between them.
     */
    static final String JSON = "[{\"startTime\":\"00:00:01.000\",\"endTime\":\"00:00:03.500\",\"subtitles\":[\"one\",\"uno\"]},"
            + "{\"startTime\":\"00:00:04.000\",\"endTime\":\"00:00:06.000\",\"subtitles\":[\"two\"]}]";

    @Test
    public void jsonGivesCuesAndPositionGivesCurrentCue() {
        List<SubtitleCue> cues = SubtitleRepository.parseCues(JSON);
        assertEquals(2, cues.size());
        // "00:00:03.500" becomes 3.5, so end times are stored as seconds in a double.
        assertEquals(3.5, cues.get(0).endTime, 1e-9);
        assertEquals("uno", cues.get(0).subtitles.get(1));

        SubtitleRepository repo = SubtitleRepository.getInstance();
        assertTrue(repo.shouldShowNoSubtitles());
        repo.onSubtitleJson("https://h/RJ1/optimized/1.json?s", JSON);
        assertFalse(repo.shouldShowNoSubtitles());
        // The key drops the file name and query, so ".../RJ1/optimized/1.json?s" gives
        // ".../RJ1/optimized".
        assertEquals("https://h/RJ1/optimized", repo.getCuesWorkKey());

        // 4500 ms is 4.5 s, which lies inside the second cue (4.0 to 6.0 s), so the index is 1 and
        // the line is "two".
        repo.onPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 4500, 1f).build());
        assertEquals(1, repo.findCurrentCueIndex());
        assertEquals("two", repo.statusBarLine());
        // 3700 ms falls in the gap between 3.5 s and 4.0 s, so no cue covers it and the result is
        // -1.
        repo.onPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 3700, 1f).build());
        assertEquals(-1, repo.findCurrentCueIndex());
    }

    @Test
    public void badJsonLeavesNoCues() {
        // An object instead of an array gives an empty list and does not throw.
        assertTrue(SubtitleRepository.parseCues("{\"not\":\"a list\"}").isEmpty());
        // Text that is not JSON makes onSubtitleJson return 0.
        assertEquals(0, SubtitleRepository.getInstance().onSubtitleJson("u", "oops"));
    }
}
