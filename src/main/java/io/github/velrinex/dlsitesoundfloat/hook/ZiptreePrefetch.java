/*
 * Caches the per-track subtitle JSON files of a whole work on disk, so that later playback can
 * pick one up by track duration alone. offer() checks a signed ziptree URL and its body, then
 * parses the audio entries into a Pack of subtitled Tracks and unsubtitled NoSubtitleTracks. It
 * queues the missing files on a single-thread downloader, writes a tab-separated .idx file beside
 * them and publishes the Pack into the shared PACKS map. The query methods first call
 * ensureIndexLoaded() so that packs saved by earlier runs are read back, then copy PACKS under
 * LOCK and scan that copy outside the lock. Every duration comparison uses a ±250 ms window, and
 * find() and the cache gate refuse rather than guess when an unsubtitled track or several work
 * keys share that duration.
 */
package io.github.velrinex.dlsitesoundfloat.hook;

import android.content.Context;

import io.github.velrinex.dlsitesoundfloat.data.PlaylistKey;
import io.github.velrinex.dlsitesoundfloat.util.AppEnv;
import io.github.velrinex.dlsitesoundfloat.util.LogGate;
import io.github.velrinex.dlsitesoundfloat.util.NetState;
import io.github.velrinex.dlsitesoundfloat.util.XposedCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * 整本预取
 * -----------------------------------------------------------------------------------
 * 拿到整本带签名的清单：
 *
 * <pre>
 *   {base}/ziptree.json?...
 *   → { "playfile": { "11_jpn.vtt": {audio:{vtt:}}, "11_jpn.json": {vtt:{...}}, ... } }
 * </pre>
 *
 * 用同一段签名 query 拼出每个字幕 `optimized/*.json` 的绝对 URL，后台下载到本地，之后按时长命中。
 * <p>
 * 文件布局:
 * <pre>
 *   {ExternalFilesDir}/subtitle_cache/_prefetch/
 *       RJ1542341.idx                   ← work 索引（query + base + track 清单）
 *       RJ1542341/11_jpn.json
 *                 12_jpn.json
 *       RJ1393572/...
 * </pre>
 * <p>
 * 设计要点:
 * <ol>
 *   <li>只消化含 playfile 且带签名 query 的整本 ziptree。</li>
 *   <li>下载串行化到单线程池。</li>
 *   <li>take() <b>只按 durMs 匹配</b>（±250ms 的同一时长才算 HIT）。</li>
 *   <li>多套作品有相同时长时：
 *       <ul>
 *         <li>work 提示有效且命中 → 按它选；</li>
 *         <li>work 未知但时长只在**唯一一个已知 work key 里**出现过 → INFER；</li>
 *         <li>work 未知且时长在**多个已知 work key 里**出现 → REFUSE。</li>
 *       </ul>
 *   </li>
 *   <li>PACKS 的读写全程持 LOCK。</li>
 * </ol>
 */
public final class ZiptreePrefetch {

    /**
     * Prefix for every log line from this class.
     */
    private static final String TAG = "[DLsiteSoundFloat:Prefetch]";

    // 单文件上限，防远端异常吐出过大内容
    private static final int    MAX_FILE_BYTES  = 2 * 1024 * 1024;   // 单文件 2 MB
    /**
     * Caps how many subtitled tracks parseTracks keeps per work; unsubtitled entries are not
     * counted against it.
     */
    private static final int    MAX_TRACKS_PER_WORK = 256;
    private static final long   MAX_BYTES_PER_WORK  = 4L * 1024 * 1024;   // 单本 4 MB（只用于日志里的 budget_left）

    /** 时长匹配容差：ziptree 给的 duration 和实时 durationMs 可能有偏差。 */
    private static final long   DUR_TOLERANCE_MS = 250L;

    /**
     * A single worker runs downloads one at a time in submission order, so two queued tasks for
     * the same file never write it concurrently: the second finds the file already present and
     * returns. Daemon threads keep pending downloads from holding the process open.
     */
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor(new ThreadFactory() {
        private final AtomicInteger seq = new AtomicInteger();
        @Override public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "DLSiteFloat-prefetch-" + seq.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    });

    /** 本进程内已见到的作品（index 从磁盘 / 本次 offer 积累）。LRU 限 16 本。 */
    private static final int MAX_WORKS = 16;

    /**
     * The third constructor argument makes this an access-order map, so put() and get() move an
     * entry to the tail. removeEldestEntry then drops the head (least recently used) once more
     * than MAX_WORKS works are held. find() relies on this order by scanning the snapshot from the
     * tail.
     */
    private static final Map<String, Pack> PACKS = new LinkedHashMap<String, Pack>(8, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Pack> eldest) {
            return size() > MAX_WORKS;
        }
    };
    /**
     * Guards every read and write of PACKS and the one-time index load. Pack lists are filled only
     * before a Pack is put into the map, which lets scans iterate them outside the lock.
     */
    private static final Object LOCK = new Object();

    /** idx 是否已从磁盘加载过一次。 */
    private static volatile boolean sIndexLoaded = false;

    /** ZiptreePrefetch 总开关。true 时 offer/take/hasCandidate 等全部早退。 */
    @SuppressWarnings("unused")
    private static volatile boolean sDisabled = false;

    /**
     * No instances; all state is static.
     */
    private ZiptreePrefetch() {}

    /**
     * 喂入 ziptree 的 url 与正文。fire-and-forget，异常不抛给调用方。
     * 责任：只接收整本 ziptree。
     */
    @SuppressWarnings("ConstantConditions")
    public static void offer(String url, String text) {
        // sDisabled is checked first so that the switch also short-circuits the null and empty
        // checks.
        if (sDisabled || url == null || text == null || text.length() == 0) return;
        try {
            // 必须是含 playfile 的完整 ziptree
            String trimmed = text.trim();
            // A cheap text check before the full JSON parse. It only proves the body looks like an
            // object and mentions "playfile"; parseTracks still copes with a missing top-level
            // playfile.
            if (!trimmed.startsWith("{") || !trimmed.contains("\"playfile\"")) {
                // 只 log 一次，避免被反复调用刷屏
                if (!sBadBodyLogged) {
                    // One-shot flag: after the first rejected body, later rejects stay silent for
                    // the life of the process.
                    sBadBodyLogged = true;
                    XposedCompat.log(TAG + " skip (not a complete ziptree: len=" + trimmed.length()
                            + ", startsWithBrace=" + trimmed.startsWith("{") + ") -> waiting for the inflated copy");
                }
                return;
            }

            // The offline check comes before any directory is created or any download is queued.
            if (NetState.isOffline()) {
                // 不把签名 query 写进日志
                int qs = url.indexOf('?');
                XposedCompat.log(TAG + " skip (offline) url=" + (qs >= 0 ? url.substring(0, qs) : url));
                return;
            }

            // 必须是「整本」ziptree.json，去掉 query 后以 "/ziptree.json" 结尾
            int q = url.indexOf('?');
            String path = q >= 0 ? url.substring(0, q) : url;
            if (!path.endsWith("/ziptree.json")) {
                return;
            }

            // base URL（以 '/' 结尾，供后续拼 optimized/xxx.json）
            String base = path.substring(0, path.length() - "ziptree.json".length());
            // The query keeps its leading '?', so download() can append it directly after the file
            // name.
            String query = q >= 0 ? url.substring(q) : "";
            // Without a signature query the optimized files cannot be fetched, so nothing is
            // stored.
            if (query.isEmpty()) {
                XposedCompat.log(TAG + " skip (ziptree has no signature query) path=" + path);
                return;
            }

            // lastSeg returns null when base has no usable last segment, for example when no slash
            // precedes it.
            String workno = lastSeg(base);
            if (workno == null) return;
            File root = baseDir();
            // Rejects a workno such as ".." that would resolve outside the cache root. When there
            // is no cache root, this check is skipped.
            if (root != null && !staysInside(root, workno)) return;

            File dir = new File(baseDir(), workno);
            if (!dir.exists() && !dir.mkdirs()) {
                XposedCompat.log(TAG + " mkdirs failed: " + dir);
                AdapterHealth.degraded(AdapterHealth.Item.PREFETCH, "mkdirs failed");
                return;
            }

            // Tracks are added to this Pack before it is published, so no other thread sees it
            // while it is half-filled.
            Pack pack = new Pack(workno, base, query, dir);
            // Malformed JSON throws here and ends up in the outer catch, which logs and marks the
            // item degraded.
            parseTracks(text, pack);
            // A work without any subtitle is still stored, because its NoSubtitleTrack entries are
            // what let find() and cacheGateAllows() refuse durations that belong to unsubtitled
            // audio.
            if (pack.tracks.isEmpty()) {
                // 作品本身没有字幕音轨：仍保留这个 pack（只含无字幕音轨）
                writeIndex(pack);
                synchronized (LOCK) { PACKS.put(workno, pack); }
                XposedCompat.log(TAG + " " + workno + ": ziptree has no vtt entry (作品无字幕) noSub="
                        + pack.noSubtitleTracks.size() + " (negative pack kept)");
                AdapterHealth.hit(AdapterHealth.Item.PREFETCH,
                        workno + ": no vtt in work (作品本来无字幕)");
                return;
            }

            // 只下载磁盘上还没有的文件
            int queued = 0;
            int already = 0;
            long budget = MAX_BYTES_PER_WORK;
            // A file counts as cached only if it exists and is non-empty; cached sizes are
            // subtracted from budget, which is used only in the log.
            for (Track t : pack.tracks) {
                File f = new File(dir, t.jsonName);
                if (f.exists() && f.length() > 0L) {
                    already++;
                    budget -= f.length();
                    continue;
                }
                queued++;
                // Only enqueues the download; the file may not exist yet when offer() returns.
                download(pack, t);
            }

            // 写索引（不等下载完就落 idx）
            writeIndex(pack);
            // Putting under an existing workno replaces the older Pack and moves it to the
            // most-recent end.
            synchronized (LOCK) {
                PACKS.put(workno, pack);
            }
            XposedCompat.log(TAG + " " + workno
                    + ": tracks=" + pack.tracks.size()
                    + " already=" + already
                    + " queued=" + queued
                    + (budget < MAX_BYTES_PER_WORK ? " budget_left=" + budget : "")
                    + " -> " + pack.baseUrl + "optimized");
            AdapterHealth.hit(AdapterHealth.Item.PREFETCH,
                    workno + ": " + pack.tracks.size() + " tracks"
                            + (queued > 0 ? " (+" + queued + " dl)" : " (all cached)"));
        } catch (Throwable e) {
            XposedCompat.log(TAG + " offer failed (ignored): " + e);
            AdapterHealth.degraded(AdapterHealth.Item.PREFETCH, "parse failed: " + e);
        }
    }

    /** 快速判断该 url 是否为 ziptree 候选。 */
    public static boolean isZiptree(String urlLower) {
        // A plain substring test that is case-sensitive, so a mixed-case URL matches only if the
        // caller lowers it first. It does not require the name to be the last path segment.
        return urlLower != null && urlLower.contains("ziptree.json");
    }

    /**
     * 取给定时长对应的字幕 JSON 文本 —— 命中就同步返回；未命中返回 null（由调用方走网络）。
     * @param workKeyHint 当前 playlist 的 workKey（可空）
     */
    public static Hit take(long durMs, String workKeyHint) {
        // A non-positive duration can never match, so it returns null without touching the index.
        if (sDisabled || durMs <= 0L) return null;
        try {
            Match m = find(durMs, workKeyHint);
            if (m == null) return null;
            File f = new File(m.pack.dir, m.track.jsonName);
            // A match whose file is still queued, or whose download failed, yields null so the
            // caller fetches over the network instead.
            if (!f.exists() || f.length() <= 0L) {
                // 还没下完或下载失败 —— 让调用方走网络
                LogGate.debug(TAG, " MISS dur=" + durMs + "ms work=" + shortKey(m.track.workKey)
                        + " (file not downloaded yet: " + m.track.jsonName + ")");
                return null;
            }
            String txt = readText(f);
            // An unreadable or empty file is treated as a miss, not as an empty subtitle.
            if (txt == null || txt.length() == 0) return null;
            LogGate.debug(TAG, " HIT dur=" + durMs + "ms -> " + m.pack.workno
                    + "/" + m.track.jsonName + " (" + f.length() + " B) work=" + shortKey(m.track.workKey));
            AdapterHealth.hit(AdapterHealth.Item.PREFETCH,
                    "take HIT " + m.pack.workno + "/" + m.track.jsonName);
            // The Hit carries the stored track duration, which can differ from the requested durMs
            // by up to DUR_TOLERANCE_MS.
            return new Hit(txt, m.track.workKey, m.track.durMs, m.track.jsonName);
        } catch (Throwable e) {
            XposedCompat.log(TAG + " take failed (ignored): " + e);
            return null;
        }
    }

    /** 只判断对应文件是否已在磁盘上，不读文件内容。 */
    public static boolean hasCandidate(long durMs, String workKeyHint) {
        // Runs the same find() logic as take(), including its debug logging, but only checks file
        // presence.
        if (sDisabled || durMs <= 0L) return false;
        try {
            Match m = find(durMs, workKeyHint);
            if (m == null) return false;
            File f = new File(m.pack.dir, m.track.jsonName);
            return f.exists() && f.length() > 0L;
        } catch (Throwable e) { return false; }
    }

    /**
     * Resolves a duration to one Track in three stages: a global refusal for unsubtitled audio,
     * inference of the work key when no hint is given, and then a newest-first scan limited to
     * that key. When a hint is given but no track with that key matches, the result is a MISS with
     * no fallback to other keys.
     */
    private static Match find(long durMs, String workKeyHint) {
        ensureIndexLoaded();
        List<Pack> snapshot;
        synchronized (LOCK) {
            // Copying the values lets the scans below run without holding LOCK; iterating values()
            // does not change the access order.
            snapshot = new ArrayList<>(PACKS.values());
        }
        // 某个已知 work 在该时长上只有无字幕音轨 → 拒绝（防同时长误匹配）
        if (hasBlockingNoSubtitle(snapshot, durMs)) {
            LogGate.debug(TAG, " REFUSE dur=" + durMs + "ms (some prefetched work has unsubtitled track with same duration)");
            return null;
        }
        String eff = workKeyHint;
        // work 未知：只有该时长恰好对应唯一一个 work key 时才自动跟随，
        //   多套作品撞同一时长时宁可丢命中也不能错配
        if (eff == null || eff.isEmpty()) {
            // Example: with no hint and tracks at 61000 ms (key A) and 61100 ms (key B), a request
            // for 61050 ms collects {A, B}. Two keys give a REFUSE, while a single key gives an
            // INFER.
            LinkedHashSet<String> keys = new LinkedHashSet<>();
            for (Pack p : snapshot) {
                for (Track t : p.tracks) {
                    if (Math.abs(t.durMs - durMs) <= DUR_TOLERANCE_MS) keys.add(t.workKey);
                }
            }
            // Zero keys also fall into the else branch, so an unknown duration with no hint is
            // logged as REFUSE with 0 candidates.
            if (keys.size() == 1) {
                eff = keys.iterator().next();
                LogGate.debug(TAG, " INFER dur=" + durMs + "ms work=" + shortKey(eff)
                        + " (unique work key across " + snapshot.size() + " packs)");
            } else {
                LogGate.debug(TAG, " REFUSE dur=" + durMs + "ms (ambiguous work key: "
                        + keys.size() + " candidates)");
                return null;
            }
        }
        // 最近使用的 pack 优先
        for (int i = snapshot.size() - 1; i >= 0; i--) {
            Pack p = snapshot.get(i);
            for (Track t : p.tracks) {
                if (!eff.equals(t.workKey)) continue;
                // Tolerance example: a track of 61000 ms matches requests from 60750 through 61250
                // ms inclusive; 61251 ms misses.
                if (Math.abs(t.durMs - durMs) <= DUR_TOLERANCE_MS) {
                    return new Match(p, t);
                }
            }
        }
        LogGate.debug(TAG, " MISS dur=" + durMs + "ms work=" + shortKey(eff)
                + " (packs=" + snapshot.size() + ")");
        return null;
    }

    /**
     * 是否应拒绝：某个 pack 在同 durMs（±{@link #DUR_TOLERANCE_MS}）上**只有无字幕 audio** 而**没有有字幕 track**。
     */
    private static boolean hasBlockingNoSubtitle(List<Pack> packs, long durMs) {
        // Returns true as soon as any single pack blocks; subtitled tracks in other packs do not
        // cancel the block.
        for (Pack p : packs) {
            if (packBlocksDuration(p, durMs)) return true;
        }
        return false;
    }

    /** 单 pack 版判定，结论交给 {@link #blocksDuration}。 */
    static boolean packBlocksDuration(Pack p, long durMs) {
        // Within one pack, work keys are ignored: any unsubtitled audio near durMs counts unless
        // the same pack also has a subtitled track near it.
        if (p == null || durMs <= 0L) return false;
        boolean hasN = false;
        for (NoSubtitleTrack n : p.noSubtitleTracks) {
            if (Math.abs(n.durMs - durMs) <= DUR_TOLERANCE_MS) { hasN = true; break; }
        }
        boolean hasT = false;
        for (Track t : p.tracks) {
            if (Math.abs(t.durMs - durMs) <= DUR_TOLERANCE_MS) { hasT = true; break; }
        }
        return blocksDuration(hasN, hasT);
    }

    /**
     * 决策核心（纯函数）：给定该时长上是否存在「无字幕 audio」与「有字幕 track」，是否应拒绝。
     * <p>
     * 仅当**有无字幕、且无有字幕**时返回 true。
     */
    static boolean blocksDuration(boolean blocksNoSubAtDur, boolean hasTrackAtDur) {
        // Truth table: only (true, false) blocks. (true, true) lets the subtitled track win, and
        // no unsubtitled audio never blocks.
        return blocksNoSubAtDur && !hasTrackAtDur;
    }

    /**
     * 该 workKey 在此时长上**是否已知无字幕**：有同 workKey 同时长的无字幕音轨，且没有同 workKey 同时长的有字幕 track。
     */
    public static boolean isKnownUnsubtitled(String workKey, long durMs) {
        // Unlike packBlocksDuration, both flags here are filtered by workKey and gathered across
        // all packs, so a subtitled track for this key in another pack clears the answer.
        if (sDisabled || workKey == null || workKey.isEmpty() || durMs <= 0L) return false;
        try {
            ensureIndexLoaded();
            List<Pack> snapshot;
            synchronized (LOCK) {
                snapshot = new ArrayList<>(PACKS.values());
            }
            boolean hasN = false;
            boolean hasT = false;
            for (Pack p : snapshot) {
                for (NoSubtitleTrack n : p.noSubtitleTracks) {
                    // Neither loop breaks early; the result depends only on the two flags after
                    // the full scan.
                    if (workKey.equals(n.workKey) && Math.abs(n.durMs - durMs) <= DUR_TOLERANCE_MS) hasN = true;
                }
                for (Track t : p.tracks) {
                    if (workKey.equals(t.workKey) && Math.abs(t.durMs - durMs) <= DUR_TOLERANCE_MS) hasT = true;
                }
            }
            return hasN && !hasT;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * hint 非空时：
     *   - 在候选里 → 用它；
     *   - 已知无字幕（{@link #isKnownUnsubtitled}）→ 也用它；
     *   - 以上皆否 → null。
     * hint 为空时返回 null。
     */
    public static String resolveWorkKeyHint(String anyHint, boolean anyHintDurEquals, boolean anyHintNoSub) {
        // A pure decision: the two booleans are computed by the caller, and a usable hint is
        // returned unchanged when either is true.
        if (anyHint == null || anyHint.isEmpty()) return null;
        if (anyHintDurEquals) return anyHint;                     // 有效候选
        if (anyHintNoSub) return anyHint;                         // 已知无字幕
        return null;
    }

    /**
     * 缓存写入门控：若该时长在预取里命中只有无字幕音轨的 pack，或对应多个 work key → 不允许。
     * <p>无预取 / 无效 durMs / 异常 → 放开。
     */
    public static boolean cacheGateAllows(long durMs) {
        // Any state without usable prefetch data answers true, so writes are never blocked by
        // missing data.
        if (sDisabled || durMs <= 0L) return true;
        try {
            ensureIndexLoaded();
            List<Pack> snapshot;
            synchronized (LOCK) {
                snapshot = new ArrayList<>(PACKS.values());
            }
            // With nothing prefetched there is no evidence either way, so caching is allowed.
            if (snapshot.isEmpty()) return true;                 // 无预取 → 放开
            if (hasBlockingNoSubtitle(snapshot, durMs)) {
                LogGate.debug(TAG, " cache gate BLOCK dur=" + durMs
                        + "ms (some prefetched work has unsubtitled track with same duration)");
                return false;
            }
            // Both zero keys and one key fall through to true; only a duration claimed by two or
            // more work keys is blocked.
            LinkedHashSet<String> keys = new LinkedHashSet<>();
            for (Pack p : snapshot) {
                for (Track t : p.tracks) {
                    if (Math.abs(t.durMs - durMs) <= DUR_TOLERANCE_MS) keys.add(t.workKey);
                }
            }
            if (keys.size() >= 2) {
                LogGate.debug(TAG, " cache gate BLOCK dur=" + durMs + "ms (ambiguous work key: "
                        + keys.size() + " candidates)");
                return false;
            }
            return true;                                         // 唯一套才允许写
        } catch (Throwable e) {
            return true;                                         // 门控异常不影响主流程
        }
    }

    /**
     * 返回「workKey → 该 work 全部已知曲目时长（有字幕与无字幕）」，只包含在该时长上有字幕 track 命中的 workKey。
     * <p>只要求时长匹配、不要求 workKeyHint。
     * <p>只读 Pack 元数据、不读文件。
     */
    public static Map<String, long[]> durationCandidates(long durMs) {
        // Always returns a map, empty on a disabled switch, bad input, no match or an error, so
        // callers never need a null check.
        Map<String, long[]> out = new LinkedHashMap<>();
        if (sDisabled || durMs <= 0L) return out;
        try {
            ensureIndexLoaded();
            List<Pack> snapshot;
            synchronized (LOCK) {
                snapshot = new ArrayList<>(PACKS.values());
            }
            // 先找出命中时长的所有 workKey
            LinkedHashSet<String> hitKeys = new LinkedHashSet<>();
            for (Pack p : snapshot) {
                for (Track t : p.tracks) {
                    if (Math.abs(t.durMs - durMs) <= DUR_TOLERANCE_MS) hitKeys.add(t.workKey);
                }
            }
            if (hitKeys.isEmpty()) return out;
            Map<String, List<Long>> acc = new LinkedHashMap<>();
            // For each qualifying key, the array lists subtitled durations before unsubtitled ones
            // within each pack, in pack order. A key that spans several packs gathers entries from
            // all of them.
            for (Pack p : snapshot) {
                for (Track t : p.tracks) {
                    if (!hitKeys.contains(t.workKey)) continue;
                    List<Long> l = acc.get(t.workKey);
                    if (l == null) { l = new ArrayList<>(); acc.put(t.workKey, l); }
                    l.add(t.durMs);
                }
                for (NoSubtitleTrack n : p.noSubtitleTracks) {
                    if (!hitKeys.contains(n.workKey)) continue;
                    List<Long> l = acc.get(n.workKey);
                    if (l == null) { l = new ArrayList<>(); acc.put(n.workKey, l); }
                    l.add(n.durMs);
                }
            }
            for (Map.Entry<String, List<Long>> e : acc.entrySet()) {
                List<Long> l = e.getValue();
                long[] arr = new long[l.size()];
                // Unboxes into a primitive array so that callers get plain durations.
                for (int i = 0; i < arr.length; i++) arr[i] = l.get(i);
                out.put(e.getKey(), arr);
            }
        } catch (Throwable e) { /* 不影响主流程 */ }
        return out;
    }

    @SuppressWarnings("unused")
    public static int works() {
        try {
            ensureIndexLoaded();
            synchronized (LOCK) { return PACKS.size(); }
        } catch (Throwable e) { return 0; }
    }

    /** 以内存 Pack 为准统计曲目数。 */
    @SuppressWarnings("unused")
    public static int tracks() {
        try {
            ensureIndexLoaded();
            int n = 0;
            synchronized (LOCK) {
                // Counts subtitled tracks only; unsubtitled audio is not included.
                for (Pack p : PACKS.values()) n += p.tracks.size();
            }
            return n;
        } catch (Throwable e) { return 0; }
    }

    /**
     * 「N works / M tracks」摘要。
     */
    @SuppressWarnings("unused")
    public static String summary() {
        try {
            // works() and tracks() each take LOCK separately, so the two numbers can come from
            // different moments.
            return works() + " works / " + tracks() + " tracks";
        } catch (Throwable ignored) {
            return "?";
        }
    }

    /**
     * 清空预取目录 + 内存索引。
     * <p>
     * 删除后 {@link #sIndexLoaded} 复位，下次查询会重扫磁盘。
     */
    @SuppressWarnings("unused")
    public static void clearAll() {
        // Memory is cleared first, then every child of the cache root is deleted, including both
        // .idx files and work directories.
        try {
            synchronized (LOCK) {
                PACKS.clear();
            }
            File d = baseDir();
            if (d != null && d.isDirectory()) {
                File[] kids = d.listFiles();
                if (kids != null) {
                    for (File f : kids) deleteRecursively(f);
                }
            }
            // Resetting the flag makes the next query rescan the disk, which then finds only what
            // offers wrote after the clear.
            sIndexLoaded = false;
            XposedCompat.log(TAG + " prefetch cleared by settings page");
        } catch (Throwable t) {
            XposedCompat.log(TAG + " clearAll failed: " + t);
        }
    }

    /**
     * Children are deleted before their directory, because File.delete() fails on a directory that
     * is not empty.
     */
    private static void deleteRecursively(File f) {
        if (f == null) return;
        try {
            if (f.isDirectory()) {
                File[] kids = f.listFiles();
                if (kids != null) {
                    for (File k : kids) deleteRecursively(k);
                }
            }
            if (!f.delete()) {
                XposedCompat.log(TAG + " delete failed: " + f);
            }
        } catch (Throwable ignored) { }
    }

    // ----------------------------------------------------------------
    // 内部结构
    // ----------------------------------------------------------------

    /** 一首有字幕的曲目（字幕 json 文件名 + workKey）。 */
    static final class Track {
        /**
         * Duration in whole milliseconds, rounded from the ziptree's seconds.
         */
        final long durMs;
        final String jsonName;       // 如 "27_jpn.json"
        /**
         * When PlaylistKey.workKeyOf gives null, base + "optimized" is stored instead, so this
         * field is non-null for tracks from parseTracks.
         */
        final String workKey;        // 由 base + "optimized/" + jsonName 算出的 workKey
        Track(long durMs, String jsonName, String workKey) {
            this.durMs = durMs; this.jsonName = jsonName; this.workKey = workKey;
        }
    }

    /**
     * 无字幕音轨：durMs + workKey。
     * 对应 ziptree 里该 audio 没有可用的 vtt 的情形。
     */
    static final class NoSubtitleTrack {
        /**
         * Built by workKeyOfAudio from the audio entry's directory part, so it lines up with
         * subtitled keys only as far as PlaylistKey.workKeyOf maps both forms alike.
         */
        final long durMs;
        final String workKey;
        NoSubtitleTrack(long durMs, String workKey) {
            this.durMs = durMs;
            this.workKey = workKey;
        }
    }

    /** 一本作品：一份整本 ziptree query + 全部 .json 曲目 + 无字幕 audio 列表。 */
    static final class Pack {
        /**
         * Also names the .idx file and the cache subdirectory of this work.
         */
        final String workno;   // 如 "RJ1542341"
        final String baseUrl;  // 以 '/' 结尾
        final String query;    // "?..."（含签名）
        /**
         * Local directory for this work; every jsonName is resolved against it and must stay
         * inside it.
         */
        final File   dir;
        final List<Track> tracks = new ArrayList<>();
        final List<NoSubtitleTrack> noSubtitleTracks = new ArrayList<>();
        Pack(String workno, String baseUrl, String query, File dir) {
            this.workno = workno; this.baseUrl = baseUrl; this.query = query; this.dir = dir;
        }

        /** 该 pack 里是否有 workKey/durMs 相同的无字幕音轨。 */
        boolean hasNoSubtitle(String workKey, long durMs) {
            // Needs a non-null workKey, since equals is called on it; durations match within
            // DUR_TOLERANCE_MS.
            for (NoSubtitleTrack n : noSubtitleTracks) {
                if (workKey.equals(n.workKey) && Math.abs(n.durMs - durMs) <= DUR_TOLERANCE_MS) return true;
            }
            return false;
        }
    }

    /**
     * Pairs a Track with the Pack it came from, so that callers can resolve the file against
     * pack.dir.
     */
    private static final class Match {
        final Pack pack; final Track track;
        Match(Pack p, Track t) { pack = p; track = t; }
    }

    /** take() 的命中返回。 */
    @SuppressWarnings("unused")
    public static final class Hit {
        /** 该曲目的字幕 JSON 文本 */
        public final String text;
        /** 该曲目的 workKey */
        public final String workKey;
        /** 整数毫秒时长 */
        public final long durMs;
        /** 字幕文件名，如 "27_jpn.json"（诊断用） */
        public final String name;
        /**
         * Plain holder; all fields are final and public.
         */
        Hit(String text, String workKey, long durMs, String name) {
            this.text = text; this.workKey = workKey; this.durMs = durMs; this.name = name;
        }
    }

    // ----------------------------------------------------------------
    // playfile / ziptree 解析（只取 vtt + duration）
    // ----------------------------------------------------------------
    private static void parseTracks(String text, Pack pack) throws Exception {
        // Throws on invalid JSON; offer() catches this.
        JSONObject root = new JSONObject(text);
        JSONObject pf = root.optJSONObject("playfile");
        if (pf == null) return;
        Iterator<String> k = pf.keys();
        // The cap counts only subtitled tracks; once 256 are kept, the remaining entries,
        // including unsubtitled ones, are not read.
        while (k.hasNext() && pack.tracks.size() < MAX_TRACKS_PER_WORK) {
            String key = k.next();
            JSONObject v = pf.optJSONObject(key);
            if (v == null) continue;
            // Entries that are not of type "audio" are skipped; vtt entries are read only through
            // the audio entry that points at them.
            if (!"audio".equals(v.optString("type"))) continue;
            JSONObject audio = v.optJSONObject("audio"); if (audio == null) continue;
            JSONObject opt = audio.optJSONObject("optimized");
            double dur = opt != null ? opt.optDouble("duration", 0) : 0;
            // Duration example: 61.2345 s gives Math.round(61234.5) = 61235 ms. A missing duration
            // gives 0, and such entries are skipped entirely, not even recorded as unsubtitled.
            long durMs = Math.round(dur * 1000.0);
            if (durMs <= 0) continue;

            // 字幕侧：vtt 引用缺失 / 指向的条目不存在 / 名字无法替换成 json → 一律归「无字幕」
            String vttPath = audio.optString("vtt", "");
            if (vttPath.length() == 0) { pack.noSubtitleTracks.add(new NoSubtitleTrack(durMs, workKeyOfAudio(pack.baseUrl, key))); continue; }
            JSONObject vv = pf.optJSONObject(vttPath);
            if (vv == null) { pack.noSubtitleTracks.add(new NoSubtitleTrack(durMs, workKeyOfAudio(pack.baseUrl, key))); continue; }
            JSONObject vtt = vv.optJSONObject("vtt");
            if (vtt == null) { pack.noSubtitleTracks.add(new NoSubtitleTrack(durMs, workKeyOfAudio(pack.baseUrl, key))); continue; }
            // Only the first "vtt" substring is replaced, so "11_jpn.vtt" becomes "11_jpn.json". A
            // name containing no "vtt" stays unchanged and is classed as unsubtitled below.
            String jsName = vttPath.replaceFirst("vtt", "json");
            if (jsName.length() == 0 || jsName.equals(vttPath)) { pack.noSubtitleTracks.add(new NoSubtitleTrack(durMs, workKeyOfAudio(pack.baseUrl, key))); continue; }
            // A name that would escape the work directory is dropped outright and is not recorded
            // as unsubtitled.
            if (!staysInside(pack.dir, jsName)) continue;

            // 逐轨 workKey
            String jsonKey = pack.baseUrl + "optimized/" + jsName;
            // The per-track key is derived from the same absolute URL form that the network path
            // would use.
            String wk = PlaylistKey.workKeyOf(jsonKey);
            if (wk == null) wk = pack.baseUrl + "optimized";
            pack.tracks.add(new Track(durMs, jsName, wk));
        }
    }

    // ----------------------------------------------------------------
    // 下载（单线程池 + 简单 HTTP GET，带由 base URL 推出的 Referer）
    // ----------------------------------------------------------------
    private static void download(final Pack pack, final Track t) {
        // Runs on the single prefetch thread; offer() returns without waiting for it.
        EXEC.execute(new Runnable() {
            @Override public void run() {
                // The checks are repeated at run time, because the file may have appeared since
                // the task was queued.
                if (!staysInside(pack.dir, t.jsonName)) return;
                File out = new File(pack.dir, t.jsonName);
                if (out.exists() && out.length() > 0L) return;

                // jsonName may contain subdirectories, so the parent directory is created on
                // demand.
                File parent = out.getParentFile();
                if (parent != null && !parent.exists() && !parent.mkdirs()) {
                    XposedCompat.log(TAG + " dl mkdirs failed " + parent);
                    return;
                }

                HttpURLConnection conn = null;
                try {
                    // The saved signature query is appended to each optimized file URL; an expired
                    // signature shows up as a non-200 code below.
                    String full = pack.baseUrl + "optimized/" + t.jsonName + pack.query;
                    URL u = new URL(full);
                    conn = (HttpURLConnection) u.openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(15000);
                    conn.setRequestProperty("Referer", refererOf(pack.baseUrl));
                    int code = conn.getResponseCode();
                    if (code != 200) {
                        XposedCompat.log(TAG + " dl fail http=" + code + " " + t.jsonName + " (" + pack.workno + ")");
                        return;
                    }
                    // Bodies over MAX_FILE_BYTES come back as null and are logged as empty, so no
                    // file is written.
                    byte[] data = readAll(conn.getInputStream(), MAX_FILE_BYTES);
                    if (data == null || data.length == 0) {
                        XposedCompat.log(TAG + " dl fail empty " + t.jsonName);
                        return;
                    }
                    if (!writeFile(out, data)) {
                        XposedCompat.log(TAG + " dl write failed " + out);
                    }
                } catch (Throwable e) {
                    XposedCompat.log(TAG + " dl error " + t.jsonName + ": " + e);
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }
        });
    }

    /** 从 base URL 取 scheme://host/ 作 Referer。 */
    static String refererOf(String base) {
        // Falls back to a fixed default origin when base is missing, unparsable, or lacks a scheme
        // or host.
        if (base == null || base.length() == 0) return "https://play.dlsite.com/";
        try {
            URL u = new URL(base);
            String scheme = u.getProtocol(), host = u.getHost();
            if (scheme == null || scheme.length() == 0 || host == null || host.length() == 0) {
                return "https://play.dlsite.com/";
            }
            return scheme + "://" + host + "/";
        } catch (Throwable e) {
            return "https://play.dlsite.com/";
        }
    }

    /** 读完整个流；超过 limit 或出错返回 null。总会关闭流。 */
    private static byte[] readAll(InputStream in, int limit) {
        // A total of exactly limit bytes is accepted; one byte more makes the result null, and the
        // bytes read so far are discarded.
        if (in == null) return null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(8 * 1024);
            byte[] buf = new byte[8 * 1024];
            int total = 0;
            int n;
            // Loop ends on read() returning -1 (end of stream).
            while ((n = in.read(buf)) > 0) {
                total += n;
                if (total > limit) return null;
                bos.write(buf, 0, n);
            }
            return bos.toByteArray();
        } catch (Throwable e) {
            return null;
        } finally {
            try { in.close(); } catch (Throwable ignored) {}
        }
    }

    // ----------------------------------------------------------------
    // IO 基础
    // ----------------------------------------------------------------
    private static File baseDir() {
        // Prefers external app storage and falls back to internal storage. The result is null only
        // when there is no app context, in which case callers skip disk work.
        Context ctx = AppEnv.app();
        File d = ctx == null ? null : ctx.getExternalFilesDir(null);
        if (d == null && ctx != null) d = ctx.getFilesDir();
        return d != null ? new File(d, "subtitle_cache/_prefetch") : null;
    }

    /**
     * Index files sit directly in the cache root, next to the per-work directories of the same
     * name.
     */
    private static File indexFile(String workno) {
        File d = baseDir();
        return d == null ? null : new File(d, workno + ".idx");
    }

    // ---- index 持久化 ----
    // 格式（逐行，字段以 \t 分隔）：
    //   Q <query>
    //   B <base-url>
    //   N <durMs> <workKey>                         ← 无字幕（可 0..N 条）
    //   T <durMs> <jsonName> <workKey>              ← 有字幕曲目（可 0..N 条）
    // App 重启后由 ensureIndexLoaded() 读回。
    private static void writeIndex(Pack pack) {
        // Called before the downloads finish, so after a restart an index can list tracks whose
        // files are still missing; take() then returns null for them.
        File f = indexFile(pack.workno);
        if (f == null) return;
        StringBuilder sb = new StringBuilder(256);
        sb.append("Q\t").append(pack.query).append('\n');
        sb.append("B\t").append(pack.baseUrl).append('\n');
        for (NoSubtitleTrack n : pack.noSubtitleTracks) {
            sb.append("N\t").append(n.durMs).append('\t').append(n.workKey).append('\n');
        }
        for (Track t : pack.tracks) {
            sb.append("T\t").append(t.durMs).append('\t').append(t.jsonName)
              .append('\t').append(t.workKey).append('\n');
        }
        // Overwrites any previous index for this work in full.
        writeFile(f, sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Double-checked: the volatile flag makes later calls return without taking LOCK. It is set
     * before loading, so a failed load is not retried until clearAll() resets it.
     */
    private static void ensureIndexLoaded() {
        if (sIndexLoaded) return;
        synchronized (LOCK) {
            if (sIndexLoaded) return;
            sIndexLoaded = true;
            try {
                File d = baseDir();
                if (d == null) return;
                File[] idx = d.listFiles();
                if (idx == null) return;
                // 按修改时间从旧到新放入，最近的排在 LRU 末尾
                Arrays.sort(idx, new Comparator<File>() {
                    @Override public int compare(File a, File b) {
                        return Long.compare(a.lastModified(), b.lastModified());
                    }
                });
                for (File f : idx) {
                    // Work directories in the same listing are skipped; only .idx files are read.
                    if (!f.isFile() || !f.getName().endsWith(".idx")) continue;
                    Pack p = readIndex(f);
                    // An index that lists no tracks of either kind is not loaded.
                    if (p != null && (!p.tracks.isEmpty() || !p.noSubtitleTracks.isEmpty())) PACKS.put(p.workno, p);
                }
                XposedCompat.log(TAG + " index loaded: " + PACKS.size() + " works dir=" + d);
                if (!PACKS.isEmpty()) {
                    AdapterHealth.hit(AdapterHealth.Item.PREFETCH,
                            "index loaded " + PACKS.size() + " works");
                }
            } catch (Throwable e) {
                XposedCompat.log(TAG + " index load failed (ignored): " + e);
            }
        }
    }

    /** 内存中已加载的 work 数（诊断用）。 */
    @SuppressWarnings("unused")
    public static int loadedWorkCount() {
        synchronized (LOCK) { return PACKS.size(); }
    }

    private static Pack readIndex(File f) {
        try {
            String txt = readText(f);
            if (txt == null) return null;
            // Strips the 4-character ".idx" suffix to recover the workno.
            String workno = f.getName().substring(0, f.getName().length() - 4);
            String q = "", b = "";
            List<Track> tracks = new ArrayList<>();
            List<NoSubtitleTrack> noSubs = new ArrayList<>();
            for (String line : txt.split("\n")) {
                // A line shorter than 3 characters cannot hold a tag, a tab and a value, so it is
                // skipped.
                if (line.length() < 3) continue;
                char tag = line.charAt(0);
                // substring(2) drops the one-letter tag and its tab.
                if (tag == 'Q') q = line.substring(2);
                else if (tag == 'B') b = line.substring(2);
                else if (tag == 'N') {
                    String[] parts = line.split("\t");
                    if (parts.length >= 3) {
                        try {
                            noSubs.add(new NoSubtitleTrack(Long.parseLong(parts[1]), parts[2]));
                        } catch (NumberFormatException ignored) { /* skip */ }
                    }
                } else if (tag == 'T') {
                    String[] parts = line.split("\t");
                    if (parts.length < 3) continue;
                    long d = Long.parseLong(parts[1]);
                    String name = parts[2];
                    // 3 段无 workKey：由 base + json 名推算
                    String wk = parts.length >= 4
                            ? parts[3]
                            : PlaylistKey.workKeyOf(b + "optimized/" + name);
                    if (wk == null) wk = b + "optimized";
                    tracks.add(new Track(d, name, wk));
                }
            }
            File d = baseDir();
            File dir = new File(d, workno);
            // An index without a base URL, or whose work directory no longer exists, yields null
            // and is not loaded.
            if (b.length() == 0 || !dir.exists()) return null;
            Pack p = new Pack(workno, b, q, dir);
            for (Track t : tracks) {
                // Track names are checked again for containment, since the index file is read back
                // from disk.
                if (staysInside(dir, t.jsonName)) p.tracks.add(t);
            }
            p.noSubtitleTracks.addAll(noSubs);
            return p;
        } catch (Throwable e) { return null; }
    }

    private static String readText(File f) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(f);
            // The initial capacity comes from the file length, with a minimum of 64 bytes; the
            // content is decoded as UTF-8.
            ByteArrayOutputStream bos = new ByteArrayOutputStream((int) Math.max(64, f.length()));
            byte[] buf = new byte[8 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        } catch (Throwable e) {
            return null;
        } finally {
            if (in != null) try { in.close(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Truncates and overwrites; it returns false on any error instead of throwing.
     */
    private static boolean writeFile(File f, byte[] data) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(f);
            out.write(data);
            return true;
        } catch (Throwable e) {
            return false;
        } finally {
            if (out != null) try { out.close(); } catch (Throwable ignored) {}
        }
    }

    // ----------------------------------------------------------------
    // 小工具
    // ----------------------------------------------------------------
    /** 日志用：只留最后两段 <code>parent/tail</code>（无上一段时只留 tail）。 */
    private static String shortKey(String key) {
        // Examples: "a/b/c" gives "b/c", "c" gives "c", "/c" gives "c" and "a//c" gives "c".
        if (key == null) return "(none)";
        int slash = key.lastIndexOf('/');
        if (slash < 0) return key;
        // 往前再取一段
        int prev = key.lastIndexOf('/', slash - 1);
        String tail = key.substring(slash + 1);
        String seg = prev >= 0 ? key.substring(prev + 1, slash) : null;
        return seg == null || seg.isEmpty() ? tail : (seg + "/" + tail);
    }

    /** 由 audio 条目名（如 "27_jpn" / "overview/overview"）的目录部分拼出虚拟 json URL，算该曲目的 workKey。 */
    private static String workKeyOfAudio(String base, String audioName) {
        // Examples: audio "overview/overview" hashes base + "optimized/overview/x.json", while
        // "27_jpn" hashes base + "optimized/x.json". The file name is fixed, so entries in the
        // same directory share one key.
        String name = audioName == null ? "" : audioName;
        int slash = name.lastIndexOf('/');
        String dir = slash >= 0 ? name.substring(0, slash) : "";
        String synthetic = base + "optimized" + (dir.isEmpty() ? "" : "/" + dir) + "/x.json";
        String wk = PlaylistKey.workKeyOf(synthetic);
        return wk != null ? wk : base + "optimized";
    }

    /** name 相对 dir 解析后是否仍在 dir 之内。 */
    private static boolean staysInside(File dir, String name) {
        // Example: with dir "/d/W", the name "../X/a.json" resolves to "/d/X/a.json", which does
        // not start with "/d/W/" and so returns false. An empty name resolves to the directory
        // itself and also returns false.
        if (dir == null || name == null) return false;
        try {
            // Appending the separator stops a sibling such as "/d/W2" from passing as inside
            // "/d/W".
            String root = dir.getCanonicalPath() + File.separator;
            return new File(dir, name).getCanonicalPath().startsWith(root);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Example: "/a/W/" trims to "/a/W" and gives "W". A string with no slash, or one ending in
     * "//", gives null.
     */
    private static String lastSeg(String p) {
        if (p == null) return null;
        String s = p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
        int i = s.lastIndexOf('/');
        return i >= 0 && i != s.length() - 1 ? s.substring(i + 1) : null;
    }

    /**
     * Set by offer() the first time a body is rejected, and never reset afterwards.
     */
    private static boolean sBadBodyLogged = false;
}
