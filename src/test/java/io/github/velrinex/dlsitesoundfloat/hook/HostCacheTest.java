/*
 * Drives a simulated host through HostPlay to check the subtitle cache. With caching off, a
 * fetched and played track stores nothing. After the setting is saved on, a fetched track is
 * stored. Later, another queue plays a track whose duration matches the stored one and is served
 * the stored cues.
 */
package io.github.velrinex.dlsitesoundfloat.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.github.velrinex.dlsitesoundfloat.config.RemoteConfig;
import io.github.velrinex.dlsitesoundfloat.config.SubtitleConfig;
import io.github.velrinex.dlsitesoundfloat.data.SubtitleCache;
import io.github.velrinex.dlsitesoundfloat.data.SubtitleRepository;
import io.github.velrinex.dlsitesoundfloat.start.HostApplication;
import io.github.velrinex.dlsitesoundfloat.start.HostPlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Loaded JSON is cached while the cache is on, and found again for a track of that duration. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class HostCacheTest {

    @Test
    public void loadedJsonIsCachedOnlyWhenOnAndFoundAgain() throws Throwable {
        SubtitleConfig settings = new SubtitleConfig();
        // try-with-resources closes the host at the end, even when an assertion fails.
        try (HostPlay host = new HostPlay(settings)) {
            host.startHost();
            SubtitleRepository repo = SubtitleRepository.getInstance();
            host.queueWork();
            host.fetchSubtitle(0);
            host.play(0, 0);
            host.advance(10_000);
            assertEquals(0, SubtitleCache.get().count());

            // The setting is saved through RemoteConfig before the next play, which is the point
            // where the cache has to be on.
            settings.subtitleCacheEnabled = true;
            RemoteConfig.save(host.app, settings);
            // Here the track starts before its JSON is fetched, the reverse of the first round's
            // order.
            host.play(1, 0);
            host.fetchSubtitle(1);
            host.advance(10_000);
            assertEquals(1, SubtitleCache.get().count());

            host.queue("other_a", "other_b");
            host.play(0, HostPlay.DURATIONS_MS[1], 6_000);
            assertEquals(1, SubtitleCache.get().hitCount());
            assertEquals(35, repo.getCues().size());
            assertTrue(repo.statusBarLine().startsWith("Track 2, line 2"));
        }
    }
}
