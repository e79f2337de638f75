/*
 * Checks that a ziptree fetched in the test host starts a download of the work's subtitle JSONs,
 * and that the prefetch index then answers lookups by track duration.
 */
package io.github.velrinex.dlsitesoundfloat.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import io.github.velrinex.dlsitesoundfloat.config.SubtitleConfig;
import io.github.velrinex.dlsitesoundfloat.start.HostApplication;
import io.github.velrinex.dlsitesoundfloat.start.HostPlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A ziptree response makes the module download the work's subtitle JSONs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class HostPrefetchTest {

    @Test
    public void ziptreeResponsePrefetchesTheSubtitles() throws Throwable {
        try (HostPlay host = new HostPlay(new SubtitleConfig())) {
            host.startHost();
            host.fetchZiptreeAndWaitForPrefetch();
            // Two subtitle downloads reach the host's server for this one work.
            assertEquals(2, host.subtitleRequests.get());
            assertEquals("1 works / 2 tracks", ZiptreePrefetch.summary());
            // With no work hint, the duration of track 1 alone must find its JSON, and the work
            // key must be the host base plus "optimized".
            ZiptreePrefetch.Hit hit = ZiptreePrefetch.take(HostPlay.DURATIONS_MS[1], null);
            assertEquals(HostPlay.subtitleJson(1), hit.text);
            assertEquals(host.base() + "optimized", hit.workKey);
            // the track without subtitles is known, and blocks its duration
            assertNull(ZiptreePrefetch.take(HostPlay.DURATIONS_MS[2], null));
        }
    }
}
