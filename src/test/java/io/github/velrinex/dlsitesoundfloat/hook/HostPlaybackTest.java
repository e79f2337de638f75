/*
 * Runs the test host HostPlay through start, work queueing, a subtitle fetch and playback, then
 * checks that the shared SubtitleRepository leaves its no-subtitles state and follows the current
 * cue as playback moves. Try-with-resources closes the host even when an assertion fails.
 */
package io.github.velrinex.dlsitesoundfloat.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.github.velrinex.dlsitesoundfloat.config.SubtitleConfig;
import io.github.velrinex.dlsitesoundfloat.data.SubtitleRepository;
import io.github.velrinex.dlsitesoundfloat.start.HostApplication;
import io.github.velrinex.dlsitesoundfloat.start.HostPlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The host's subtitle JSON and MediaSession give the cues and the current cue. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class HostPlaybackTest {

    @Test
    public void subtitlesFollowPlayback() throws Throwable {
        try (HostPlay host = new HostPlay(new SubtitleConfig())) {
            host.startHost();
            SubtitleRepository repo = SubtitleRepository.getInstance();
            assertTrue(repo.shouldShowNoSubtitles());
            host.queueWork();
            host.fetchSubtitle(0);
            // Playing track 0 from 20.5 s must land on cue 4 of the 18 loaded.
            host.play(0, 20_500);
            assertFalse(repo.shouldShowNoSubtitles());
            assertEquals(18, repo.getCues().size());
            assertEquals(4, repo.findCurrentCueIndex());
            // 5 s later, at 25.5 s, the index moves to 5, and that cue's text becomes the
            // status-bar line.
            host.advance(5_000);
            assertEquals(5, repo.findCurrentCueIndex());
            assertEquals("Track 1, line 6 トラック1", repo.statusBarLine());
            assertEquals(AdapterHealth.State.HIT, AdapterHealth.get(AdapterHealth.Item.SUB_TEXT));
            assertEquals(AdapterHealth.State.HIT, AdapterHealth.get(AdapterHealth.Item.AUDIO_STATUS));
        }
    }
}
