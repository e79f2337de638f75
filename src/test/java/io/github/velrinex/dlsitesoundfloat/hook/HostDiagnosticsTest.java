/*
 * Checks that fetching the zip tree marks the network build, page view and prefetch health items
 * as hits without writing any diagnostics files. After the debug log setting is saved, another zip
 * tree fetch writes net.log and a ziptree dump named with the work into subtitle_cache/_diag under
 * the app's external files directory.
 */
package io.github.velrinex.dlsitesoundfloat.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.github.velrinex.dlsitesoundfloat.config.RemoteConfig;
import io.github.velrinex.dlsitesoundfloat.config.SubtitleConfig;
import io.github.velrinex.dlsitesoundfloat.start.HostApplication;
import io.github.velrinex.dlsitesoundfloat.start.HostPlay;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Health marks, and diagnostics files only while the debug log is on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class HostDiagnosticsTest {

    @Test
    public void diagnosticsAreWrittenOnlyWithDebugLog() throws Throwable {
        SubtitleConfig settings = new SubtitleConfig();
        try (HostPlay host = new HostPlay(settings)) {
            host.startHost();
            File diag = new File(host.app.getExternalFilesDir(null), "subtitle_cache/_diag");
            host.fetchZiptreeAndWaitForPrefetch();
            // File.list returns null when the directory does not exist, so this proves nothing was
            // created.
            assertNull(diag.list());
            assertEquals(AdapterHealth.State.HIT, AdapterHealth.get(AdapterHealth.Item.NET_BUILD));
            assertEquals(AdapterHealth.State.HIT, AdapterHealth.get(AdapterHealth.Item.VIEW_PAGE));
            assertEquals(AdapterHealth.State.HIT, AdapterHealth.get(AdapterHealth.Item.PREFETCH));

            settings.debugLog = true;
            RemoteConfig.save(host.app, settings);
            host.advance(3_000);
            host.fetch(host.base() + "ziptree.json" + HostPlay.TOKEN);
            String[] files = diag.list();
            // File.list gives no fixed order, so the names are sorted before indexing.
            Arrays.sort(files);
            assertEquals(2, files.length);
            assertEquals("net.log", files[0]);
            // Only the prefix and the work suffix are fixed; the middle part of the name is not
            // checked.
            assertTrue(files[1].startsWith("ziptree_") && files[1].endsWith("_" + HostPlay.WORK + ".json"));
        }
    }
}
