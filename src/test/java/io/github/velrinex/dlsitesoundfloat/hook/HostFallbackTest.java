/*
 * Plays three tracks of a work where only track 0's subtitle JSON is fetched. Track 1 is served
 * the cues prefetched from the zip tree. Track 2 has no fallback, so it keeps the previous cues
 * for a grace period and then shows no subtitles.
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

/** A track whose JSON the host doesn't fetch takes the prefetched one, else shows no subtitles. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class HostFallbackTest {

    @Test
    public void trackWithoutJsonUsesPrefetchOrShowsNoSubtitlesAfterGrace() throws Throwable {
        try (HostPlay host = new HostPlay(new SubtitleConfig())) {
            host.startHost();
            SubtitleRepository repo = SubtitleRepository.getInstance();
            host.fetchZiptreeAndWaitForPrefetch();
            host.queueWork();
            host.fetchSubtitle(0);
            host.play(0, 0);
            host.advance(30_000);

            host.play(1, 6_000);
            assertEquals(35, repo.getCues().size());
            assertEquals("Track 2, line 2 トラック2", repo.statusBarLine());
            host.advance(30_000);

            host.play(2, 0);
            // the old cues stay while the decision waits: 1.5 s, as no fallback is ready
            assertFalse(repo.shouldShowNoSubtitles());
            // At 1400 ms the wait has not ended. Another 200 ms brings it to 1600 ms, which is
            // past 1.5 s.
            host.advance(1_400);
            assertFalse(repo.shouldShowNoSubtitles());
            host.advance(200);
            assertTrue(repo.shouldShowNoSubtitles());
            assertTrue(repo.getCues().isEmpty());
        }
    }
}
