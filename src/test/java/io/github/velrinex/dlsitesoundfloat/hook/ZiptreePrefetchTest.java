/*
 * Drives ZiptreePrefetch's static index directly in a Robolectric app. offer parses a ziptree body
 * and records each work's tracks by duration and whether they have subtitles. take later finds a
 * downloaded subtitle JSON by the playing duration, with an optional work key hint. Downloads
 * fail, so the tests write the JSON files themselves.
 */
package io.github.velrinex.dlsitesoundfloat.hook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import io.github.velrinex.dlsitesoundfloat.util.AppEnv;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class ZiptreePrefetchTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppEnv.install(app);
        // Gives the active network internet and validated capabilities so that connectivity checks
        // see a usable network.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        ZiptreePrefetch.clearAll();
    }

    /**
     * Builds one playfile entry: an audio track with its optimized duration in seconds and, unless
     * vtt is null, the name of its vtt entry; vtt() builds that entry.
     */
    static String audio(String name, double sec, String vtt) {
        return "\"" + name + "\":{\"type\":\"audio\",\"audio\":{\"optimized\":{\"duration\":" + sec + "}"
                + (vtt == null ? "" : ",\"vtt\":\"" + vtt + "\"") + "}}";
    }

    static String vtt(String name) {
        return "\"" + name + "\":{\"type\":\"vtt\",\"vtt\":{}}";
    }

    /** Offers a work's ziptree (downloads fail: nothing listens on port 9) and places the JSONs. */
    void offer(String work, String entries, String... files) throws Exception {
        ZiptreePrefetch.offer("http://127.0.0.1:9/w/" + work + "/ziptree.json?sig=1", "{\"playfile\":{" + entries + "}}");
        for (String f : files) {
            File out = new File(app.getExternalFilesDir(null), "subtitle_cache/_prefetch/" + work + "/" + f);
            // Files.write does not create folders, so offer must already have made the work's
            // prefetch folder. Each file holds "work/file", so a take result shows which file was
            // read.
            Files.write(out.toPath(), ("[\"" + work + "/" + f + "\"]").getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The key the tests expect is the ziptree URL's folder plus "optimized", with the query
     * dropped.
     */
    static String key(String work) {
        return "http://127.0.0.1:9/w/" + work + "/optimized";
    }

    @Test
    public void parsesSubtitledAndUnsubtitledTracksAndRejectsOtherBodies() throws Exception {
        ZiptreePrefetch.offer("http://127.0.0.1:9/w/RJ0/ziptree.json", "{\"playfile\":{" + audio("a", 60, "a.vtt") + "," + vtt("a.vtt") + "}}");
        ZiptreePrefetch.offer("http://127.0.0.1:9/w/RJ0/tree.json?s=1", "{\"playfile\":{" + audio("a", 60, "a.vtt") + "," + vtt("a.vtt") + "}}");
        ZiptreePrefetch.offer("http://127.0.0.1:9/w/RJ0/ziptree.json?s=1", "[]");
        // A URL without a query, a file not named ziptree.json and a non-object body are each
        // refused.
        assertEquals(0, ZiptreePrefetch.works());

        offer("RJ1", audio("01", 60.0004, "01.vtt") + "," + vtt("01.vtt") + ","
                + audio("02", 90, null) + "," + audio("03", 100, "missing.vtt") + ","
                + audio("04", 110, "../../04.vtt") + "," + vtt("../../04.vtt") + "," + audio("05", 0, "01.vtt"));
        // Only track 01 counts as subtitled: 02 has no vtt, 03 names an unlisted vtt entry, 04
        // points out with ../.. and 05 has zero duration.
        assertEquals("1 works / 1 tracks", ZiptreePrefetch.summary());
        // 60.0004 s rounds to 60000 ms. Tracks 04 and 05 are not candidates, while 02 and 03 are
        // known to lack subtitles.
        assertArrayEquals(new long[]{60_000, 90_000, 100_000}, ZiptreePrefetch.durationCandidates(60_000).get(key("RJ1")));
        assertTrue(ZiptreePrefetch.isKnownUnsubtitled(key("RJ1"), 90_000));
        assertTrue(ZiptreePrefetch.isKnownUnsubtitled(key("RJ1"), 100_000));
        assertFalse(ZiptreePrefetch.isKnownUnsubtitled(key("RJ1"), 110_000));
        assertFalse(ZiptreePrefetch.isKnownUnsubtitled(key("RJ1"), 60_000));
    }

    @Test
    public void takeMatchesTheDurationWithin250MsOnceTheFileIsThere() throws Exception {
        offer("RJ1", audio("01", 60, "01.vtt") + "," + vtt("01.vtt") + "," + audio("02", 70, "02.vtt") + "," + vtt("02.vtt"), "01.json");
        // A 250 ms gap still matches, 251 ms does not, and zero never does.
        ZiptreePrefetch.Hit hit = ZiptreePrefetch.take(60_250, null);
        assertEquals("[\"RJ1/01.json\"]", hit.text);
        assertEquals(key("RJ1"), hit.workKey);
        assertNull(ZiptreePrefetch.take(60_251, null));
        assertNull(ZiptreePrefetch.take(0, null));
        // listed but not downloaded
        assertFalse(ZiptreePrefetch.hasCandidate(70_000, null));
        assertNull(ZiptreePrefetch.take(70_000, null));
        // The gate opens for a duration with exactly one downloaded subtitled match.
        assertTrue(ZiptreePrefetch.cacheGateAllows(60_000));
    }

    @Test
    public void sharedDurationsAreRefusedWithoutAHintAndUnsubtitledOnesBlock() throws Exception {
        offer("RJ1", audio("01", 60, "01.vtt") + "," + vtt("01.vtt"), "01.json");
        offer("RJ2", audio("01", 60, "01.vtt") + "," + vtt("01.vtt") + "," + audio("02", 80, null), "01.json");
        // Both works have a 60 s subtitled track, so without a hint take refuses and the gate
        // stays shut; the RJ2 hint picks that work's file.
        assertNull(ZiptreePrefetch.take(60_000, null));
        assertFalse(ZiptreePrefetch.cacheGateAllows(60_000));
        assertEquals("[\"RJ2/01.json\"]", ZiptreePrefetch.take(60_000, key("RJ2")).text);
        assertEquals(2, ZiptreePrefetch.durationCandidates(60_000).size());

        offer("RJ3", audio("09", 120, null));
        offer("RJ4", audio("01", 120, "01.vtt") + "," + vtt("01.vtt"), "01.json");
        // RJ3's unsubtitled 120 s track blocks that duration even with the RJ4 hint, and the gate
        // shuts; duration 0 passes the gate.
        assertNull(ZiptreePrefetch.take(120_000, key("RJ4")));
        assertFalse(ZiptreePrefetch.cacheGateAllows(120_000));
        assertTrue(ZiptreePrefetch.cacheGateAllows(0));

        // A blank hint is dropped; "h" survives with the flags false, true but not with false,
        // false.
        assertNull(ZiptreePrefetch.resolveWorkKeyHint("", true, true));
        assertEquals("h", ZiptreePrefetch.resolveWorkKeyHint("h", false, true));
        assertNull(ZiptreePrefetch.resolveWorkKeyHint("h", false, false));
        // An unparsable URL gives the default referer; otherwise the referer is scheme and host
        // with a trailing slash.
        assertEquals("https://play.dlsite.com/", ZiptreePrefetch.refererOf("::bad"));
        assertEquals("http://h/", ZiptreePrefetch.refererOf("http://h/w/RJ1/?q=1"));
    }

    @Test
    public void indexIsReadBackAfterARestartAndAWorkCannotEscapeTheCacheDir() throws Exception {
        offer("RJ1", audio("01", 60, "01.vtt") + "," + vtt("01.vtt"), "01.json");
        // Clearing PACKS and resetting sIndexLoaded by reflection acts as a restart, so take must
        // read the index back from stored data.
        java.lang.reflect.Field packs = ZiptreePrefetch.class.getDeclaredField("PACKS");
        packs.setAccessible(true);
        ((java.util.Map<?, ?>) packs.get(null)).clear();
        java.lang.reflect.Field loaded = ZiptreePrefetch.class.getDeclaredField("sIndexLoaded");
        loaded.setAccessible(true);
        loaded.set(null, false);
        assertEquals("[\"RJ1/01.json\"]", ZiptreePrefetch.take(60_000, null).text);

        // A work path of ../.. is refused, which leaves the one work.
        ZiptreePrefetch.offer("http://127.0.0.1:9/w/../../ziptree.json?s=1",
                "{\"playfile\":{" + audio("01", 61, "01.vtt") + "," + vtt("01.vtt") + "}}");
        assertEquals(1, ZiptreePrefetch.works());
    }
}
