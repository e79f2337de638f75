/*
 * Keeps subtitle JSON text on disk, one file per (workKey, tc, idx), with an in-memory index of
 * Entry records saved to index.json so that entries survive restarts. init must succeed once
 * before anything else runs: it picks the directory, loads the index and may migrate it, and
 * deletes unindexed .json files. Until then every public method returns early or returns an empty
 * result. put writes the file and files the entry in an identity bucket if a duration is known;
 * otherwise it parks the entry by selection until stampDuration supplies one. lookup answers only
 * from identity buckets and checks the timeline before reading the file back. All maps and
 * counters share one lock, changes rewrite the whole index, and put enforces the byte limit by
 * evicting the least recently used entries.
 */
package io.github.velrinex.dlsitesoundfloat.data;

import android.content.Context;

import io.github.velrinex.dlsitesoundfloat.util.LogGate;
import io.github.velrinex.dlsitesoundfloat.util.XposedCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide singleton obtained through get(); the constructor is private, so all callers share
 * one set of maps and one lock.
 */
public final class SubtitleCache {

    private static final String TAG = "[DLsiteSoundFloat:SubtitleCache]";

    private static final String DIR_NAME = "subtitle_cache";
    private static final String INDEX_NAME = "index.json";
    /**
     * Written into index.json and compared on load.
     */
    private static final int INDEX_SCHEMA = 5;

    /**
     * Default cap of 256 MiB (256 × 1024 × 1024 = 268,435,456 bytes) on the summed Entry.bytes;
     * enforceLimitLocked evicts entries down to it after each put.
     */
    public static final long LIMIT_BYTES_DEF = 256L * 1024 * 1024;

    private static volatile SubtitleCache sInstance;

    /**
     * Double-checked lazy creation: the volatile read outside the block avoids locking once the
     * instance exists, and the second read inside the class lock stops two threads from each
     * constructing one.
     */
    public static SubtitleCache get() {
        SubtitleCache r = sInstance;
        if (r == null) {
            synchronized (SubtitleCache.class) {
                r = sInstance;
                if (r == null) {
                    r = new SubtitleCache();
                    sInstance = r;
                }
            }
        }
        return r;
    }

    /**
     * Guards the maps, the entries list, totalBytes and the hit and miss counters below.
     */
    private final Object lock = new Object();

    /**
     * Holds matchable entries grouped by identity. A bucket holds more than one entry only when
     * different works share an identity, because put, stampDuration and loadIndexLocked all evict
     * same-work rivals before adding.
     */
    private final Map<Long, List<Entry>> byIdentity = new HashMap<>();

    /**
     * Holds entries with no duration yet (identity 0), keyed by selection, waiting for
     * stampDuration; lookup never reads this map.
     */
    private final Map<Long, Entry> bySelection = new HashMap<>();
    /**
     * Maps a file name to the entry that owns it. Names derive from (workKey, tc, idx), so a
     * second put for the same slot finds and replaces the first.
     */
    private final Map<String, Entry> byFile = new HashMap<>();

    /**
     * Master list of live entries. removeEntryLocked returns early for anything not in it, which
     * makes a second removal a no-op.
     */
    private final List<Entry> entries = new ArrayList<>();

    /**
     * Keyed by hashKey(workKey, content md5) so that put can spot identical text already filed
     * under the same work at another slot; entries without a workKey never appear here.
     */
    private final Map<String, Entry> byHash = new HashMap<>();

    /**
     * Sum of bytes over entries; removeEntryLocked clamps it at zero.
     */
    private long totalBytes = 0L;
    private long limitBytes = LIMIT_BYTES_DEF;
    private Context appCtx;
    private boolean ready = false;

    /**
     * Counted only by lookup. A miss is an identity of 0, an empty or ambiguous bucket, or a
     * timeline rejection; an entry dropped for an unreadable file was already counted as a hit.
     */
    private int hitCount = 0, missCount = 0;

    private SubtitleCache() {}

    /**
     * Idempotent: the first call with a non-null context does the work, and later calls return at
     * the unlocked check or at the re-check inside the lock.
     */
    public void init(Context ctx) {
        if (ready) return;
        if (ctx == null) return;
        synchronized (lock) {
            if (ready) return;
            // Holding the application context rather than ctx keeps the long-lived singleton from
            // pinning a shorter-lived context; ctx itself is the fallback when it reports none.
            appCtx = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
            try {
                File d = cacheDir();
                if (d != null && !d.exists()) d.mkdirs();
                loadIndexLocked();
                // Runs after loading so that the keep set includes every indexed file; any other
                // .json file in the directory is deleted.
                sweepOrphansLocked();
            } catch (Throwable t) {
                logW("init failed (degraded to no cache): " + t);
            }
            // Set even after a failure, so callers are not blocked; with no directory,
            // writeFileAtomic returns false and put stores nothing.
            ready = true;
            logW("ready: entries=" + entries.size() + " bytes=" + totalBytes
                    + "/" + limitBytes + " dir=" + dirPath());
        }
    }

    public boolean isReady() { return ready; }
    public int count() { synchronized (lock) { return entries.size(); } }
    public long bytes() { synchronized (lock) { return totalBytes; } }
    public long limitBytes() { synchronized (lock) { return limitBytes; } }
    public int hitCount() { synchronized (lock) { return hitCount; } }
    public int missCount() { synchronized (lock) { return missCount; } }

    /**
     * Writes the file first, then drops whatever the new entry supersedes, then indexes it,
     * enforces the limit and persists the index. Any exception is logged and swallowed, leaving
     * the maps as they were at the throw.
     */
    public void put(String workKey, int tc, int idx, long durMs, String json, int cueCount, double maxEndSec) {
        if (!ready || json == null || json.isEmpty()) return;
        try {
            synchronized (lock) {
                // A negative tc or idx is refused; loadIndexLocked skips such entries too.
                if (tc < 0 || idx < 0) return;
                long sel = PlaylistKey.makeSelection(tc, idx);
                String hash = md5(json);
                String file = fileNameFor(workKey, tc, idx);

                byte[] data = json.getBytes(StandardCharsets.UTF_8);
                // The file is written before any index change, so a failed write leaves every
                // entry untouched.
                if (!writeFileAtomic(file, data)) return;

                Entry oldByFile = byFile.get(file);
                // The file was just overwritten, so the old entry is unlinked without deleting it;
                // the file now belongs to the new entry.
                if (oldByFile != null) removeEntryLocked(oldByFile, false);

                if (workKey != null) {
                    // Identical text already stored under this work is treated as stale and
                    // deleted with its file, unless both its idx and its durMs equal the new ones.
                    Entry sameWork = byHash.get(hashKey(workKey, hash));
                    if (sameWork != null && sameWork != oldByFile
                            && (sameWork.idx != idx || sameWork.durMs != durMs)) {
                        log("dedupe: same content under work, removing stale entry"
                                + " (idx=" + sameWork.idx + " dur=" + sameWork.durMs
                                + " -> new idx=" + idx + " dur=" + durMs + ")");
                        removeEntryLocked(sameWork, true);
                    }
                }

                Entry e = new Entry();
                e.workKey = workKey;
                e.tc = tc;
                e.idx = idx;
                // Non-positive durations are stored as 0, which means no identity yet.
                e.durMs = durMs > 0 ? durMs : 0;
                e.cues = cueCount;
                e.bytes = data.length;
                e.hash = hash;
                e.maxEnd = maxEndSec;
                e.file = file;
                e.created = System.currentTimeMillis();
                e.used = e.created;
                e.selection = sel;
                // The identity is built from the duration in seconds, so 183500 ms becomes 183.5.
                // With no duration the identity is 0 and the entry waits in bySelection.
                e.identity = e.durMs > 0 ? PlaylistKey.makeIdentity(tc, e.durMs / 1000.0, idx) : 0L;

                Entry oldBySel = bySelection.get(sel);
                // Any other entry holding this selection is removed with its file, even when the
                // new entry itself is matchable.
                if (oldBySel != null && oldBySel != oldByFile) {
                    removeEntryLocked(oldBySel, true);
                }

                entries.add(e);
                byFile.put(file, e);
                if (e.identity != 0L) {
                    List<Entry> bucket = byIdentity.get(e.identity);
                    if (bucket == null) {
                        bucket = new ArrayList<>(2);
                        byIdentity.put(e.identity, bucket);
                    } else {
                        // Walks backwards because removeEntryLocked shrinks this same list.
                        for (int i = bucket.size() - 1; i >= 0; i--) {
                            Entry cand = bucket.get(i);
                            if (cand == oldByFile) continue;
                            if (sameWork(cand, e)) {
                                logW("identity SAME WORK collision: replacing old entry (idx=" + cand.idx
                                        + " dur=" + cand.durMs + " work=" + shortKey(cand.workKey) + ")");
                                removeEntryLocked(cand, true);
                            }
                        }
                        // Re-fetched because removing the last member drops the bucket from
                        // byIdentity, which would otherwise leave e in a detached list.
                        bucket = byIdentity.get(e.identity);
                        if (bucket == null) {
                            bucket = new ArrayList<>(2);
                            byIdentity.put(e.identity, bucket);
                        }
                    }
                    bucket.add(e);
                    if (bucket.size() > 1) {
                        log("identity shared by " + bucket.size()
                                + " works -> hits must be disambiguated by work key (identity=" + e.identity + ")");
                    }
                } else {
                    // no duration yet: parked by selection until stampDuration supplies one
                    bySelection.put(sel, e);
                }
                // Last writer wins the hash key, so a kept twin with the same idx and duration
                // loses its byHash slot to e.
                if (workKey != null) byHash.put(hashKey(workKey, hash), e);

                totalBytes += e.bytes;
                // e has the newest used time and is evicted last, but a single payload larger than
                // limitBytes is still evicted.
                enforceLimitLocked();
                persistIndexLocked();
                log("put work=" + shortKey(workKey) + " tc=" + tc + " idx=" + idx + " dur=" + e.durMs
                        + " cues=" + cueCount + " bytes=" + e.bytes
                        + (e.identity != 0 ? " identity=" + e.identity : " (stamped later)")
                        + " total=" + totalBytes + "/" + limitBytes);
            }
        } catch (Throwable t) {
            logW("put failed (ignored): " + t);
        }
    }

    /**
     * Gives a parked entry its identity once the playing duration is known. Only an entry still in
     * bySelection with identity 0 is eligible, and a refused or invalid stamp changes nothing.
     */
    public void stampDuration(long identity, long selection) {
        if (!ready || identity == 0L || selection == 0L) return;
        try {
            synchronized (lock) {
                Entry e = bySelection.get(selection);
                if (e == null || e.identity != 0L) return;
                long dur = PlaylistKey.identityDurationMs(identity);
                if (dur <= 0) return;
                // An entry whose last cue ends past the track plus tolerance, or whose stored
                // duration differs by more than the tolerance, keeps identity 0 and stays
                // unreachable by lookup.
                if (!timelineFits(e, identity)) {
                    logW("stamp REFUSED (timeline mismatch): idx=" + e.idx + " maxEnd="
                            + e.maxEnd + "s > dur=" + dur / 1000.0 + "s + " + TIMELINE_TOLERANCE_SEC
                            + "s -> stays orphan (never matches)");
                    return;
                }
                e.durMs = dur;
                e.identity = identity;
                // The entry leaves the parking map before joining a bucket, so it sits in exactly
                // one of the two.
                bySelection.remove(selection);
                List<Entry> bucket = byIdentity.get(identity);
                if (bucket != null) {
                    for (int i = bucket.size() - 1; i >= 0; i--) {
                        Entry cand = bucket.get(i);
                        if (cand == e) continue;
                        if (sameWork(cand, e)) {
                            log("stamp: same-work entry already holds identity -> replacing"
                                    + " (idx=" + cand.idx + " dur=" + cand.durMs + " bytes=" + cand.bytes + ")");
                            // Unlike in put, the displaced entry's file is kept; init's next
                            // orphan sweep deletes it as unindexed unless another entry names it.
                            removeEntryLocked(cand, false);
                        }
                    }
                    // Re-fetched for the same reason as in put: emptying the bucket removes it
                    // from byIdentity.
                    bucket = byIdentity.get(identity);
                }
                if (bucket == null) {
                    bucket = new ArrayList<>(2);
                    byIdentity.put(identity, bucket);
                }
                bucket.add(e);
                persistIndexLocked();
                log("stamp duration: tc=" + e.tc + " idx=" + e.idx + " dur=" + dur
                        + "ms -> identity=" + identity + " (now matchable)");
            }
        } catch (Throwable t) {
            logW("stampDuration failed (ignored): " + t);
        }
    }

    /**
     * Returns cached subtitle text for an identity, or null on any miss, refusal or error. The
     * work key only helps choose within a shared bucket.
     */
    public String lookup(long identity, long selection, String currentWorkKey) {
        if (!ready) return null;
        try {
            Entry e;
            synchronized (lock) {
                if (identity == 0L) {
                    missCount++;
                    return null;
                }
                List<Entry> bucket = byIdentity.get(identity);
                e = pickLocked(bucket, currentWorkKey, identity, selection);
                // Checked again at hit time: the stored duration and the last cue end must fit the
                // requested identity's duration within TIMELINE_TOLERANCE_SEC.
                if (e != null && !timelineFits(e, identity)) {
                    logW("hit REJECTED (identity, timeline mismatch): idx=" + e.idx
                            + " dur=" + e.durMs + "ms maxEnd=" + e.maxEnd
                            + "s requested dur=" + PlaylistKey.identityDurationMs(identity) / 1000.0 + "s");
                    e = null;
                }
                if (e != null) {
                    // Refreshing used is what moves this entry to the back of the LRU eviction
                    // order.
                    e.used = System.currentTimeMillis();
                    hitCount++;
                } else {
                    missCount++;
                }
            }
            // The file is read outside the lock, so disk I/O does not block other callers.
            if (e == null) return null;

            // A hit from a single-entry bucket or from a same-work pick can still carry another
            // work key; it is served anyway and only logged.
            if (currentWorkKey != null && e.workKey != null
                    && !currentWorkKey.equals(e.workKey)) {
                logW("hit ACCEPTED despite work-key mismatch (current work key is a stale snapshot, NOT evidence):"
                        + " entry work=" + shortKey(e.workKey)
                        + " current work=" + shortKey(currentWorkKey)
                        + " identity=" + identity + " selection=" + selection);
            }
            String content = readFile(e.file);
            if (content == null || content.isEmpty()) {
                logW("hit but file unreadable -> drop entry file=" + e.file);
                // Relocked to drop the entry; removeEntryLocked returns early if another thread
                // already removed it.
                synchronized (lock) {
                    removeEntryLocked(e, true);
                    persistIndexLocked();
                }
                return null;
            }
            log("HIT (identity): tc=" + e.tc + " idx=" + e.idx + " dur=" + e.durMs
                    + "ms cues=" + e.cues + " work=" + shortKey(e.workKey)
                    + " bytes=" + e.bytes + " selection=" + selection);
            // Persisted so the refreshed used time survives restarts; the index file is rewritten
            // on every hit.
            synchronized (lock) { persistIndexLocked(); }
            return content;
        } catch (Throwable t) {
            logW("lookup failed (ignored): " + t);
            return null;
        }
    }

    /**
     * A lone entry is returned as is. Otherwise an exact work-key match wins, the most recently
     * added first; next, if every entry is the same work, the most recently used one is picked.
     * Failing both it returns null, preferring no subtitle to a wrong one.
     */
    private Entry pickLocked(List<Entry> bucket, String currentWorkKey, long identity, long selection) {
        if (bucket == null || bucket.isEmpty()) return null;
        if (bucket.size() == 1) return bucket.get(0);
        if (currentWorkKey != null && !currentWorkKey.isEmpty()) {
            for (int i = bucket.size() - 1; i >= 0; i--) {
                Entry cand = bucket.get(i);
                if (currentWorkKey.equals(cand.workKey)) {
                    log("identity shared by " + bucket.size()
                            + " works -> picked by work key: " + shortKey(cand.workKey)
                            + " identity=" + identity + " selection=" + selection);
                    return cand;
                }
            }
        }
        Entry first = bucket.get(0);
        boolean allSame = true;
        for (Entry c : bucket) {
            if (!sameWork(first, c)) { allSame = false; break; }
        }
        if (allSame) {
            Entry best = first;
            for (Entry c : bucket) {
                if (c.used > best.used) best = c;
            }
            log("identity shared by " + bucket.size()
                    + " entries of the SAME work -> picked most recently used (idx=" + best.idx
                    + " used=" + best.used + ")");
            return best;
        }
        logW("hit REFUSED (ambiguous across works): identity=" + identity
                + " has " + bucket.size() + " candidates, work key "
                + (currentWorkKey != null && !currentWorkKey.isEmpty() ? "mismatched ("
                        + shortKey(currentWorkKey) + ")" : "missing")
                + " -> blank rather than a wrong line");
        return null;
    }

    /**
     * Entries are the same work when their work keys are equal, or when both lack one (null or
     * empty) and their tc and idx match. A keyed entry and an unkeyed one never match.
     */
    private static boolean sameWork(Entry a, Entry b) {
        if (a == null || b == null) return false;
        boolean aNone = a.workKey == null || a.workKey.isEmpty();
        boolean bNone = b.workKey == null || b.workKey.isEmpty();
        if (aNone && bNone) {
            return (a.tc == b.tc) && (a.idx == b.idx);
        }
        if (aNone != bNone) return false;
        return a.workKey.equals(b.workKey);
    }

    /**
     * Slack of 2.0 s used by both checks in timelineFits; it becomes 2000 ms for the duration
     * comparison.
     */
    private static final double TIMELINE_TOLERANCE_SEC = 2.0;

    /**
     * Rejects only on positive evidence: a null entry, an identity of 0 or a missing duration or
     * cue end passes. With an identity duration of 180000 ms, durMs 183000 fails because 183000 >
     * 182000. durMs 181500 with maxEnd 181.9 s passes, since 181.9 ≤ 180 + 2.
     */
    private static boolean timelineFits(Entry e, long identity) {
        if (e == null) return true;
        long dur = identity != 0L ? PlaylistKey.identityDurationMs(identity) : 0L;
        if (e.durMs > 0 && dur > 0) {
            long tolMs = (long) (TIMELINE_TOLERANCE_SEC * 1000.0);
            if (e.durMs > dur + tolMs || dur > e.durMs + tolMs) return false;
        }
        if (e.maxEnd <= 0.0 || dur <= 0) return true;
        return e.maxEnd <= (dur / 1000.0) + TIMELINE_TOLERANCE_SEC;
    }

    /**
     * Reports only whether a bucket exists; it runs neither pickLocked nor the timeline check, so
     * lookup can still return null afterwards.
     */
    public boolean has(long identity, long selection) {
        if (!ready || identity == 0L) return false;
        synchronized (lock) {
            return byIdentity.containsKey(identity);
        }
    }

    /**
     * Collects, in entries order, the distinct work keys of entries whose stored duration lies
     * within 250 ms of durMs. For durMs 60000, stored values of 59800 and 60250 match but 60251
     * does not.
     */
    public Set<String> workKeysForDuration(long durMs) {
        Set<String> out = new LinkedHashSet<>();
        if (!ready || durMs <= 0) return out;
        try {
            synchronized (lock) {
                for (Entry e : entries) {
                    if (e.workKey == null || e.workKey.isEmpty() || e.durMs <= 0) continue;
                    if (Math.abs(e.durMs - durMs) <= 250) out.add(e.workKey);
                }
            }
        } catch (Throwable ignore) {}
        return out;
    }

    /**
     * Deletes every cached file, empties all maps and writes an empty index; it does not check
     * ready.
     */
    public void clearAll() {
        synchronized (lock) {
            int n = entries.size();
            long b = totalBytes;
            // A failed delete is ignored, and the unindexed file is left for the next init sweep.
            for (Entry e : new ArrayList<>(entries)) deleteFile(e.file);
            entries.clear();
            byIdentity.clear();
            bySelection.clear();
            byFile.clear();
            byHash.clear();
            totalBytes = 0;
            persistIndexLocked();
            logW("cleared: removed " + n + " entries (" + b + " bytes)");
        }
    }

    /**
     * Prefers the app's external files directory and falls back to internal storage. It returns
     * null before init has stored a context, which turns every file helper into a no-op. The
     * subdirectory is created on any call where it is missing.
     */
    private File cacheDir() {
        File base = null;
        try { if (appCtx != null) base = appCtx.getExternalFilesDir(null); } catch (Throwable ignore) {}
        if (base == null) {
            try { base = appCtx != null ? appCtx.getFilesDir() : null; } catch (Throwable ignore) {}
        }
        if (base == null) return null;
        File d = new File(base, DIR_NAME);
        if (!d.exists()) d.mkdirs();
        return d;
    }

    private String dirPath() {
        try { File d = cacheDir(); return d != null ? d.getAbsolutePath() : "(null)"; }
        catch (Throwable t) { return "(err)"; }
    }

    /**
     * Evicts the entries with the oldest used times first, deleting their files, until totalBytes
     * is at or below limitBytes. Sorting a copy leaves the entries list in insertion order for the
     * index.
     */
    private void enforceLimitLocked() {
        if (totalBytes <= limitBytes) return;
        List<Entry> sorted = new ArrayList<>(entries);
        Collections.sort(sorted, new Comparator<Entry>() {
            @Override public int compare(Entry a, Entry b) {
                return Long.compare(a.used, b.used);
            }
        });
        int evicted = 0;
        for (Entry e : sorted) {
            if (totalBytes <= limitBytes) break;
            removeEntryLocked(e, true);
            evicted++;
        }
        if (evicted > 0) {
            log("LRU evicted " + evicted + " entr(ies) -> now " + totalBytes + "/" + limitBytes
                    + " bytes, entries=" + entries.size());
        }
    }

    /**
     * Unlinks an entry from every map, clearing each slot only if it still points to this entry,
     * so a newer entry sharing the selection, hash key or file name keeps its place. Callers
     * persist the index themselves; deleteFile false leaves the file on disk.
     */
    private void removeEntryLocked(Entry e, boolean deleteFile) {
        if (e == null || !entries.remove(e)) return;
        if (e.identity != 0L) {
            List<Entry> b = byIdentity.get(e.identity);
            if (b != null) {
                b.remove(e);
                if (b.isEmpty()) byIdentity.remove(e.identity);
            }
        }
        Entry s = bySelection.get(e.selection);
        if (s == e) bySelection.remove(e.selection);
        if (e.workKey != null && e.hash != null) {
            Entry h = byHash.get(hashKey(e.workKey, e.hash));
            if (h == e) byHash.remove(hashKey(e.workKey, e.hash));
        }
        if (e.file != null) {
            Entry f = byFile.get(e.file);
            if (f == e) byFile.remove(e.file);
        }
        totalBytes -= e.bytes;
        if (totalBytes < 0) totalBytes = 0;
        if (deleteFile) deleteFile(e.file);
    }

    /**
     * Rebuilds all maps from index.json, keeping only entries that have a file name, non-negative
     * tc and idx, and a file still on disk. Any exception empties everything, and init's orphan
     * sweep then deletes every cached .json file, since nothing is indexed.
     */
    private void loadIndexLocked() {
        File dir = cacheDir();
        if (dir == null) return;
        File idxFile = new File(dir, INDEX_NAME);
        if (!idxFile.exists()) return;
        try {
            String s = readText(new FileInputStream(idxFile));
            JSONObject root = new JSONObject(s);
            int schema = root.optInt("schema", 0);
            boolean migrateFrom4 = false;
            // Schema 4 entries are kept and later filtered by purgeMislabelledLocked; any other
            // schema number discards the index.
            if (schema == INDEX_SCHEMA) {
                // current schema: load as is
            } else if (schema == 4) {
                migrateFrom4 = true;
                log("index schema 4 -> 5: keeping entries, will purge only mislabelled ones");
            } else {
                log("index schema mismatch (found " + schema + ", want " + INDEX_SCHEMA
                        + ") -> discard index + sweep orphans");
                // Entries are still empty here, so the sweep deletes every cached .json file and
                // the index is rewritten empty in the current schema.
                discardIndexAndSweepLocked();
                return;
            }
            JSONArray arr = root.optJSONArray("entries");
            if (arr == null) return;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                Entry e = new Entry();
                e.identity = o.optLong("identity", 0L);
                e.selection = o.optLong("selection", 0L);
                e.workKey = o.optString("workKey", null);
                e.tc = o.optInt("tc", -1);
                e.idx = o.optInt("idx", -1);
                e.durMs = o.optLong("durMs", 0L);
                e.cues = o.optInt("cues", 0);
                e.bytes = o.optLong("bytes", 0);
                e.hash = o.optString("hash", null);
                e.maxEnd = o.optDouble("maxEnd", 0.0);
                e.file = o.optString("file", null);
                e.created = o.optLong("created", 0L);
                // A missing used value falls back to created, so such entries rank as old as their
                // creation in LRU order.
                e.used = o.optLong("used", e.created);
                if (e.file == null || e.tc < 0 || e.idx < 0) continue;
                File f = new File(dir, e.file);
                if (!f.exists()) continue;
                // A missing or non-positive size is taken from the file's length.
                if (e.bytes <= 0) e.bytes = f.length();

                entries.add(e);
                totalBytes += e.bytes;
                // A zero selection is recomputed from tc and idx.
                if (e.selection == 0L) e.selection = PlaylistKey.makeSelection(e.tc, e.idx);
                // When two entries share a file name, the first one loaded owns it.
                if (e.file != null && !byFile.containsKey(e.file)) byFile.put(e.file, e);
                if (e.identity != 0L) {
                    List<Entry> bucket = byIdentity.get(e.identity);
                    if (bucket != null) {
                        Entry samework = null;
                        for (Entry cand : bucket) {
                            if (sameWork(cand, e)) { samework = cand; break; }
                        }
                        if (samework != null) {
                            // Of two same-work entries with one identity, the one with the larger
                            // used time stays, and a tie keeps the one loaded first. The dropped
                            // entry's file is swept by init afterwards unless a kept entry names
                            // it.
                            if (samework.used >= e.used) {
                                log("index: same-work duplicate identity -> keep older-loaded entry"
                                        + " (dropped idx=" + e.idx + " used=" + e.used + ")");
                                removeEntryLocked(e, false);
                                continue;
                            }
                            log("index: same-work duplicate identity -> keep newer entry"
                                    + " (dropped idx=" + samework.idx + " used=" + samework.used + ")");
                            removeEntryLocked(samework, false);
                            // Removing the bucket's last member drops it from byIdentity, so it is
                            // put back for e.
                            byIdentity.put(e.identity, bucket);
                        }
                    } else {
                        bucket = new ArrayList<>(2);
                        byIdentity.put(e.identity, bucket);
                    }
                    bucket.add(e);
                } else {
                    // Only the first parked entry per selection gets the slot; later ones stay in
                    // entries without one.
                    if (bySelection.get(e.selection) == null) bySelection.put(e.selection, e);
                }
                if (e.workKey != null && e.hash != null) {
                    byHash.put(hashKey(e.workKey, e.hash), e);
                }
            }
            log("index loaded: " + entries.size() + " entr(ies), " + totalBytes + " bytes");
            // Migration runs after all entries are indexed so the duplicate groups are complete,
            // and the index is then rewritten at once in the current schema.
            if (migrateFrom4) {
                int purged = purgeMislabelledLocked();
                log("index 4->5 migration done: purged " + purged
                        + " mislabelled entr(ies), " + entries.size() + " kept, " + totalBytes + " bytes");
                persistIndexLocked();
            }
        } catch (Throwable t) {
            log("index corrupted -> rebuild as empty: " + t);
            entries.clear();
            byIdentity.clear();
            bySelection.clear();
            byFile.clear();
            byHash.clear();
            totalBytes = 0;
        }
    }

    /**
     * Package-visible wrapper over PlaylistKey.pickBestLabelMatch; purgeMislabelledLocked treats a
     * negative result as undecidable.
     */
    static int pickBestByLabelError(double[] maxEnds, long[] durs) {
        return PlaylistKey.pickBestLabelMatch(maxEnds, durs);
    }

    /**
     * Groups entries by work key and content hash. In each group of two or more identical copies
     * it keeps the one chosen from their maxEnd and durMs values and deletes the rest with their
     * files. Returns the number removed.
     */
    private int purgeMislabelledLocked() {
        Map<String, List<Entry>> groups = new HashMap<>();
        for (Entry e : entries) {
            if (e.workKey == null || e.hash == null) continue;
            // The NUL separator keeps a pair like ("ab", "c") apart from ("a", "bc").
            String k = e.workKey + "\0" + e.hash;
            List<Entry> g = groups.get(k);
            if (g == null) { g = new ArrayList<>(2); groups.put(k, g); }
            g.add(e);
        }
        int purged = 0;
        for (List<Entry> g : groups.values()) {
            if (g.size() < 2) continue;
            double[] ends = new double[g.size()];
            long[] durs = new long[g.size()];
            for (int i = 0; i < g.size(); i++) {
                ends[i] = g.get(i).maxEnd;
                durs[i] = g.get(i).durMs;
            }
            int best = pickBestByLabelError(ends, durs);
            if (best < 0) {
                log("purge skipped: same content under work but labels not judgeable (" + g.size()
                        + " copies) -> kept all");
                continue;
            }
            Entry keep = g.get(best);
            for (int i = 0; i < g.size(); i++) {
                if (i == best) continue;
                Entry c = g.get(i);
                log("purge mislabelled: same content was also written to tc=" + c.tc
                        + " idx=" + c.idx + " dur=" + c.durMs + "ms while it ends at "
                        + Math.round(c.maxEnd) + "s -> keep tc=" + keep.tc + " idx=" + keep.idx
                        + " dur=" + keep.durMs + "ms");
                removeEntryLocked(c, true);
                purged++;
            }
        }
        return purged;
    }

    private void discardIndexAndSweepLocked() {
        int n = sweepOrphansLocked();
        persistIndexLocked();
        log("stale index discarded: swept " + n + " orphan file(s), index reset to schema " + INDEX_SCHEMA);
    }

    /**
     * Deletes regular files ending in .json that no entry names, always keeping index.json; other
     * names, including .json.tmp leftovers, are ignored. Returns how many deletes succeeded.
     */
    private int sweepOrphansLocked() {
        File dir = cacheDir();
        if (dir == null) return 0;
        File[] files = dir.listFiles();
        if (files == null) return 0;
        Set<String> keep = new HashSet<>();
        keep.add(INDEX_NAME);
        for (Entry e : entries) if (e.file != null) keep.add(e.file);
        int n = 0;
        long freed = 0;
        for (File f : files) {
            if (f == null || !f.isFile()) continue;
            String name = f.getName();
            if (!name.endsWith(".json")) continue;
            if (keep.contains(name)) continue;
            long sz = f.length();
            if (f.delete()) { n++; freed += sz; }
        }
        if (n > 0) log("orphan sweep: removed " + n + " stale file(s), " + freed + " bytes");
        return n;
    }

    /**
     * Serializes every entry in list order to index.json through writeFileAtomic; a null workKey
     * or hash is omitted and loads back as null. Failures are only logged, so the in-memory state
     * can run ahead of the disk copy.
     */
    private void persistIndexLocked() {
        try {
            File dir = cacheDir();
            if (dir == null) return;
            JSONObject root = new JSONObject();
            root.put("schema", INDEX_SCHEMA);
            root.put("saved_at", System.currentTimeMillis());
            JSONArray arr = new JSONArray();
            for (Entry e : entries) {
                JSONObject o = new JSONObject();
                o.put("identity", e.identity);
                o.put("selection", e.selection);
                if (e.workKey != null) o.put("workKey", e.workKey);
                o.put("tc", e.tc);
                o.put("idx", e.idx);
                o.put("durMs", e.durMs);
                o.put("cues", e.cues);
                o.put("bytes", e.bytes);
                if (e.hash != null) o.put("hash", e.hash);
                o.put("maxEnd", e.maxEnd);
                o.put("file", e.file);
                o.put("created", e.created);
                o.put("used", e.used);
                arr.put(o);
            }
            root.put("entries", arr);
            byte[] data = root.toString().getBytes(StandardCharsets.UTF_8);
            writeFileAtomic(INDEX_NAME, data);
        } catch (Throwable t) {
            log("persistIndex failed (ignored): " + t);
        }
    }

    /**
     * Writes to name.tmp, syncs it, then renames it over the target, so a partial write never
     * replaces the target. If the rename fails, the target is deleted and the rename retried; on
     * any failure the temp file is removed and false is returned.
     */
    private boolean writeFileAtomic(String name, byte[] data) {
        File dir = cacheDir();
        if (dir == null) return false;
        File dst = new File(dir, name);
        File tmp = new File(dir, name + ".tmp");
        try {
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                fos.write(data);
                fos.flush();
                try { fos.getFD().sync(); } catch (Throwable ignore) {}
            }
            if (!tmp.renameTo(dst)) {
                if (dst.delete()) {
                    if (!tmp.renameTo(dst)) { tmp.delete(); return false; }
                } else {
                    tmp.delete();
                    return false;
                }
            }
            return true;
        } catch (Throwable t) {
            try { tmp.delete(); } catch (Throwable ignore) {}
            return false;
        }
    }

    /**
     * Returns null for a missing directory, name or file and on any read error; lookup treats null
     * or empty text as a broken entry.
     */
    private String readFile(String name) {
        try {
            File dir = cacheDir();
            if (dir == null || name == null) return null;
            File f = new File(dir, name);
            if (!f.exists()) return null;
            return readText(new FileInputStream(f));
        } catch (Throwable t) { return null; }
    }

    private void deleteFile(String name) {
        try {
            File dir = cacheDir();
            if (dir == null || name == null) return;
            new File(dir, name).delete();
        } catch (Throwable ignore) {}
    }

    /**
     * Reads to the end of the stream and decodes it as UTF-8; the given stream is closed in every
     * case.
     */
    private static String readText(InputStream in) throws Exception {
        try (InputStream is = in) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The file name is the md5 of workKey|tc|idx, with nw standing in for a missing work key, so
     * the same slot always maps to the same file.
     */
    private static String fileNameFor(String workKey, int tc, int idx) {
        String basis = (workKey != null ? workKey : "nw") + "|" + tc + "|" + idx;
        return md5(basis) + ".json";
    }

    /**
     * Joined with #; every caller here checks workKey and hash for null first.
     */
    private static String hashKey(String workKey, String hash) {
        return workKey + "#" + hash;
    }

    /**
     * Keeps the last two slash-separated segments for logs: a/b/c gives b/c, /c gives c, and a key
     * without a slash is returned whole.
     */
    private static String shortKey(String wk) {
        if (wk == null) return "(none)";
        int p = wk.lastIndexOf('/');
        if (p < 0) return wk;
        int p2 = wk.lastIndexOf('/', p - 1);
        String a = wk.substring(p + 1);
        String b = p2 >= 0 ? wk.substring(p2 + 1, p) : null;
        if (b != null && !b.isEmpty()) return b + "/" + a;
        return a;
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes, 32 characters long; %02x prints a negative byte as
     * its unsigned value, so -1 becomes ff. If MD5 is unavailable, x plus the hex String.hashCode
     * is returned instead.
     */
    static String md5(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] d = md.digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d) sb.append(String.format(Locale.US, "%02x", b));
            return sb.toString();
        } catch (Throwable t) {
            return "x" + Integer.toHexString(s.hashCode());
        }
    }

    /**
     * Routine detail goes through LogGate.debug, while warnings and state summaries go through
     * logW.
     */
    private static void log(String m) { LogGate.debug(TAG, " " + m); }
    private static void logW(String m) { XposedCompat.log(TAG + " " + m); }

    /**
     * One cached payload. An identity of 0 means unstamped, and used is the LRU clock set by put
     * and by each hit. bytes is the file's UTF-8 length, maxEnd the caller-supplied last cue end
     * in seconds, and file a name relative to the cache directory.
     */
    public static final class Entry {
        public long identity;
        public long selection;
        public String workKey;
        public int tc, idx;
        public long durMs;
        public int cues;
        public long bytes;
        public String hash;
        public double maxEnd;
        public String file;
        public long created;
        public long used;
    }
}
