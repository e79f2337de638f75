/*
 * Exercises SubtitleCache under Robolectric against the app's external files directory. Its
 * singleton is cleared by reflection so that each test, and each simulated restart, rebuilds it
 * from what is on disk. put stores a JSON string under a work key and position, together with a
 * duration and the latest cue end. lookup answers by identity, selection and an optional work key,
 * and it keeps hit and miss counts. The tests cover duration fit, stamping entries saved with no
 * duration, duplicate content, the byte limit with least-recently-used eviction, and how the index
 * file's schema decides what survives a reload.
 */
package io.github.velrinex.dlsitesoundfloat.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SubtitleCacheTest {
    static final String W1 = "https://h/w/RJ1/optimized";
    static final String W2 = "https://h/w/RJ2/optimized";
    final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Every identity in these tests uses the same first and third arguments, so entries differ
     * only by duration.
     */
    static long id(long ms) {
        return PlaylistKey.makeIdentity(3, ms / 1000.0, 0);
    }

    /** A new process: the cache is built again from its directory. */
    SubtitleCache fresh() throws Exception {
        // Nulls the private static sInstance so get() builds a new object, then init(ctx) loads
        // the on-disk directory as a restarted process would.
        Field f = SubtitleCache.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
        SubtitleCache c = SubtitleCache.get();
        c.init(ctx);
        return c;
    }

    File dir() {
        return new File(ctx.getExternalFilesDir(null), "subtitle_cache");
    }

    @Before
    public void reset() throws Exception {
        fresh();
    }

    @Test
    public void putLookupAndTimeline() throws Exception {
        SubtitleCache c = SubtitleCache.get();
        // The entry covers 120,000 ms with cues ending at 100 s. The matching identity hits, while
        // a zero identity and a 60,000 ms identity miss, giving one hit and two misses.
        c.put(W1, 3, 0, 120_000, "[1]", 1, 100.0);
        assertEquals("[1]", c.lookup(id(120_000), PlaylistKey.makeSelection(3, 0), null));
        assertNull(c.lookup(0L, 1L, null));
        assertNull(c.lookup(id(60_000), 1L, null));
        assertEquals(1, c.hitCount());
        assertEquals(2, c.missCount());
        // the last cue may end at most 2 s after the track
        c.put(W2, 3, 1, 90_000, "[2]", 1, 93.0);
        assertNull(c.lookup(id(90_000), 1L, null));
        c.put(null, -1, 0, 1, "[x]", 1, 0);
        assertEquals(2, c.count());
        // kept over a restart
        assertEquals("[1]", fresh().lookup(id(120_000), 1L, W1));
    }

    @Test
    public void unstampedEntriesMatchOnlyOnceStampedWithAFittingDuration() {
        SubtitleCache c = SubtitleCache.get();
        long sel = PlaylistKey.makeSelection(3, 1);
        // A duration of 0 leaves the entry unmatched even with the right selection and work key.
        // It matches once stampDuration supplies 120,000 ms, which fits cues ending at 100 s.
        // Stamping 150,000 ms onto cues ending at 200 s does not fit, so has() stays false.
        c.put(W1, 3, 1, 0, "[a]", 1, 100.0);
        assertNull(c.lookup(id(120_000), sel, W1));
        c.stampDuration(id(120_000), sel);
        assertEquals("[a]", c.lookup(id(120_000), sel, W1));
        long sel2 = PlaylistKey.makeSelection(3, 2);
        c.put(W1, 3, 2, 0, "[b]", 1, 200.0);
        c.stampDuration(id(150_000), sel2);
        assertFalse(c.has(id(150_000), sel2));
    }

    @Test
    public void duplicatesAndSharedIdentities() {
        SubtitleCache c = SubtitleCache.get();
        // The same JSON under the same work key at another index counts once. The same duration
        // under W2 adds a second entry, and each work key then finds its own text.
        c.put(W1, 3, 0, 120_000, "[same]", 1, 100.0);
        c.put(W1, 3, 1, 120_000, "[same]", 1, 100.0);
        assertEquals(1, c.count());
        c.put(W2, 3, 5, 120_000, "[other]", 1, 100.0);
        assertEquals(2, c.count());
        assertEquals("[other]", c.lookup(id(120_000), 1L, W2));
        assertEquals("[same]", c.lookup(id(120_000), 1L, W1));
        // mixed works and no work key: blank rather than a wrong line
        assertNull(c.lookup(id(120_000), 1L, null));
        // workKeysForDuration allows up to 250 ms of difference: 120,250 finds both works, and
        // 120,251 finds none.
        assertEquals(new java.util.LinkedHashSet<>(java.util.Arrays.asList(W1, W2)), c.workKeysForDuration(120_250));
        assertTrue(c.workKeysForDuration(120_251).isEmpty());
    }

    @Test
    public void leastRecentlyUsedEntriesGoFirstPastTheLimit() throws Exception {
        SubtitleCache c = SubtitleCache.get();
        // The byte limit is lowered to 10 by reflection so that two six-byte entries overflow it.
        Field limit = SubtitleCache.class.getDeclaredField("limitBytes");
        limit.setAccessible(true);
        limit.setLong(c, 10);
        c.put(W1, 3, 0, 60_000, "[1111]", 1, 10);
        // written again under the same file: counted once
        c.put(W1, 3, 0, 60_000, "[1111]", 1, 10);
        // bytes counts the JSON text, six characters here, and rewriting the same file does not
        // add it twice.
        assertEquals(6, c.bytes());
        // The sleep gives the second entry a later use time than the first, so the older one is
        // the entry evicted.
        Thread.sleep(5);
        c.put(W1, 3, 1, 70_000, "[2222]", 1, 10);
        assertEquals(1, c.count());
        assertNull(c.lookup(id(60_000), 1L, W1));
        assertEquals("[2222]", c.lookup(id(70_000), 1L, W1));
        // one entry alone over the limit is evicted too
        c.put(W1, 3, 2, 80_000, "[333333333333]", 1, 10);
        assertEquals(0, c.count());
    }

    @Test
    public void indexSchemaFourKeepsEntriesAndPurgesMislabelledCopiesOtherSchemasAreSwept() throws Exception {
        // Builds a cache directory by hand with two indexed files holding the same text, an
        // unindexed file, a .tmp leftover and a schema 4 index. On reload only a.json survives.
        // b.json, the same text under another duration and index, is removed, the orphan is
        // deleted, and the .tmp file is left untouched.
        File d = dir();
        write(new File(d, "a.json"), "[a]");
        write(new File(d, "b.json"), "[a]");
        write(new File(d, "orphan.json"), "[o]");
        write(new File(d, "left.json.tmp"), "t");
        JSONArray rows = new JSONArray()
                .put(row("a.json", 120_000, 0, 118.0))
                .put(row("b.json", 200_000, 1, 118.0));
        write(new File(d, "index.json"), new JSONObject().put("schema", 4).put("entries", rows).toString());
        SubtitleCache c = fresh();
        assertEquals(1, c.count());
        assertTrue(new File(d, "a.json").exists());
        assertFalse(new File(d, "b.json").exists());
        assertFalse(new File(d, "orphan.json").exists());
        assertTrue(new File(d, "left.json.tmp").exists());

        // An index with schema 3 is swept entirely, deleting a.json too. An unparsable index loads
        // as an empty cache.
        write(new File(d, "index.json"), new JSONObject().put("schema", 3)
                .put("entries", new JSONArray().put(row("a.json", 120_000, 0, 118.0))).toString());
        c = fresh();
        assertEquals(0, c.count());
        assertFalse(new File(d, "a.json").exists());
        write(new File(d, "index.json"), "{broken");
        assertEquals(0, fresh().count());
    }

    /**
     * Builds an index row in the field layout the schema 4 load reads. Every row claims W1 and the
     * same hash.
     */
    static JSONObject row(String file, long dur, int idx, double maxEnd) throws Exception {
        return new JSONObject().put("identity", id(dur)).put("workKey", W1).put("tc", 3).put("idx", idx)
                .put("durMs", dur).put("hash", "h").put("maxEnd", maxEnd).put("file", file).put("used", 1);
    }

    /**
     * Creates the cache directory first, because it need not exist before the first write.
     */
    static void write(File f, String s) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
    }
}
