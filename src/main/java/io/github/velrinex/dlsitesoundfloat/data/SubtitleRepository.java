/*
 * Keeps the cues of the playing track and the host's playback state in one process-wide instance,
 * and posts changes to its listeners on the main thread. The subtitle JSON and the three
 * MediaSession callbacks update state under the instance lock and notify after releasing it. A
 * change of duration or queue index posts one merged onTrackChange. That call either keeps a JSON
 * that arrived just before it, loads a prefetched or disk-cached JSON, or opens a grace period
 * after which resolvePendingNow restores, clears or keeps the cues. Each loaded JSON is written
 * once to the disk cache under the track it ends up belonging to.
 */
package io.github.velrinex.dlsitesoundfloat.data;

import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import io.github.velrinex.dlsitesoundfloat.config.RemoteConfig;
import io.github.velrinex.dlsitesoundfloat.hook.ZiptreePrefetch;
import io.github.velrinex.dlsitesoundfloat.util.LineSource;
import io.github.velrinex.dlsitesoundfloat.util.XposedCompat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The subtitles of the track the host plays: cues from the subtitle JSON the host fetches (or from
 * the prefetch and the disk cache when it fetches none), and the playback state from the host's
 * MediaSession, which gives the current cue.
 */
public final class SubtitleRepository implements LineSource {

    private static final String TAG = "[DLsiteSoundFloat:Repo]";
    /** A JSON that arrived at most this long before a track change belongs to the new track. */
    static final long PRELOAD_TOLERANCE_MS = 1500L;
    /**
     * The two grace lengths passed to TrackDecision.graceMs together with whether the old track
     * had cues and whether the disk cache or a prefetch is ready; the result is the delay before
     * resolvePendingNow runs.
     */
    static final long STANDARD_GRACE_MS = 3000L;
    static final long CACHED_GRACE_MS = 1500L;
    /**
     * While a decision is pending, a position below this counts as a reset to the track start; the
     * same value goes to TrackDecision.resolvePending.
     */
    static final long POSITION_RESET_TOLERANCE_MS = 1500L;

    private static final SubtitleRepository INSTANCE = new SubtitleRepository();

    public static SubtitleRepository getInstance() {
        return INSTANCE;
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so notifyChanged can iterate without the lock while other threads add
     * listeners.
     */
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    private List<SubtitleCue> cues = Collections.emptyList();
    private String cuesWorkKey;
    private boolean fullscreenOpen;

    // playback
    private int playState = -1;
    /**
     * Paired with positionUpdateMs, which is in the elapsedRealtime timebase of PlaybackState, for
     * the extrapolation in positionNowMs.
     */
    private long positionMs;
    private long positionUpdateMs;
    private float speed = 1f;
    /**
     * Queue id of the active item, -1 before any state; indexOfActive matches it against the
     * queue.
     */
    private long activeQueueId = -1;
    private List<MediaSession.QueueItem> queue = Collections.emptyList();
    private long durationMs;
    private int queueIndex = -1;
    /**
     * Every positive duration seen in the current playlist, in order of arrival; tryFallbacks
     * passes all but the current one to CacheIdentity.decide.
     */
    private final Set<Long> playlistDurations = new LinkedHashSet<>();

    // track decision
    private long lastLoadJsonMs = -1L;
    /**
     * pendingTrackDecision is set only in onTrackChange and cleared only by endPending; the fields
     * below describe the decision it marks.
     */
    private boolean pendingTrackDecision;
    private boolean pendingSoftSuspend;
    private boolean softNoSubtitles;
    /**
     * lastLoadJsonMs when the decision opened; resolvePendingNow passes both to
     * TrackDecision.jsonArrivedDuringGrace.
     */
    private long pendingBaselineLoadMs;
    private boolean indexVerified;
    /**
     * sawPositionReset and posSamples are updated by onPlaybackState only while a decision is
     * pending; startPosMs is the position when it opened.
     */
    private boolean sawPositionReset;
    private int posSamples;
    private long startPosMs;
    private boolean hadCues;
    /**
     * The cues and work key in force when the decision opened, put back on a SPURIOUS verdict.
     */
    private List<SubtitleCue> previousCues = Collections.emptyList();
    private String previousWorkKey;
    private final Runnable resolvePending = this::resolvePendingNow;
    /** The host sets metadata and state one after the other: their track change is handled once. */
    private boolean changedIndex;
    /**
     * Runs on the main thread under the lock; the flag is reset after use so the next change
     * starts unset, and listeners are notified after the lock is released.
     */
    private final Runnable trackChange = () -> {
        synchronized (this) {
            onTrackChange(changedIndex);
            changedIndex = false;
        }
        notifyChanged();
    };

    // JSON loaded but not yet cached under a duration
    private String uncachedJson;
    private String uncachedWorkKey;
    /**
     * Selection of an entry cached while the duration was 0; onTrackKey stamps the duration onto
     * it once a positive one arrives. makeSelection never yields 0, so 0 means there is none.
     */
    private long unstampedSelection;
    private final Runnable cacheForCurrentTrack = () -> {
        synchronized (this) {
            cacheUncached();
        }
    };

    private SubtitleRepository() {}

    public void addListener(Runnable l) {
        if (l != null) listeners.add(l);
    }

    private void notifyChanged() {
        // Posting rather than calling runs each listener on the main looper, never inside this
        // object's lock.
        for (Runnable l : listeners) main.post(l);
    }

    // ===================== subtitle JSON =====================

    /**
     * Parses {@code [{"startTime":"HH:MM:SS.mmm","endTime":..,"subtitles":[..]}]}. Bad entries are
     * skipped; a body that is no array gives no cues.
     */
    public static List<SubtitleCue> parseCues(String json) {
        List<SubtitleCue> out = new ArrayList<>();
        try {
            // A body that is no array throws here and the catch returns an empty list; a later
            // failure keeps the cues parsed before it.
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                // Non-object entries are skipped; a missing subtitles array gives a cue with no
                // lines.
                if (o == null) continue;
                JSONArray subs = o.optJSONArray("subtitles");
                List<String> lines = new ArrayList<>();
                for (int j = 0; subs != null && j < subs.length(); j++) lines.add(subs.optString(j));
                out.add(CueStore.cueOf(o.optString("startTime"), o.optString("endTime"), lines));
            }
        } catch (Throwable t) {
            XposedCompat.log(TAG + " subtitle JSON unreadable: " + t);
        }
        return out;
    }

    /** A subtitle JSON the host fetched from {@code url}. Returns the number of cues. */
    public int onSubtitleJson(String url, String json) {
        // An empty or unreadable JSON returns 0 before any state changes, so the current cues
        // stay.
        List<SubtitleCue> parsed = parseCues(json);
        if (parsed.isEmpty()) return 0;
        synchronized (this) {
            setCues(parsed, PlaylistKey.workKeyOf(url));
            // uptimeMillis is the clock of the Handler that runs the delayed callbacks, and the
            // age checked in onTrackChange is measured on it.
            lastLoadJsonMs = SystemClock.uptimeMillis();
            uncachedJson = json;
            uncachedWorkKey = cuesWorkKey;
            // A newer JSON replaces one still waiting to be cached, so the delayed cache run
            // starts over.
            main.removeCallbacks(cacheForCurrentTrack);
            if (pendingTrackDecision) {
                // TrackDecision.resolvePending gives JSON_ARRIVED whenever a JSON came in the grace.
                endPending("JSON_ARRIVED");
                // The track change is already known, so the JSON is cached under the new duration
                // at once.
                cacheUncached();
            } else {
                // Cached once it is clear that no track change follows, which would claim it.
                main.postDelayed(cacheForCurrentTrack, PRELOAD_TOLERANCE_MS);
            }
        }
        notifyChanged();
        return parsed.size();
    }

    private void setCues(List<SubtitleCue> c, String workKey) {
        // getCues hands out this same read-only list; any new cues also clear the soft
        // no-subtitles verdict.
        cues = Collections.unmodifiableList(c);
        cuesWorkKey = workKey;
        softNoSubtitles = false;
    }

    /** Caches the loaded JSON under the current track. */
    private void cacheUncached() {
        // uncachedJson is cleared before the checks, so each JSON is cached at most once whether
        // the delayed runnable, a track change or a fallback calls this, and it is dropped when
        // caching is off or the gate refuses.
        String json = uncachedJson;
        if (json == null) return;
        uncachedJson = null;
        if (!RemoteConfig.get().subtitleCacheEnabled || !ZiptreePrefetch.cacheGateAllows(durationMs)) return;
        double maxEnd = 0;
        for (SubtitleCue c : cues) maxEnd = CueStore.maxEndSec(maxEnd, c.endTime);
        SubtitleCache.get().put(uncachedWorkKey, queue.size(), Math.max(0, queueIndex), durationMs, json,
                cues.size(), maxEnd);
        // identity() is 0 while the duration is 0, so the selection is kept for onTrackKey to
        // stamp later; a queue of 5 at index 2 keeps (6 << 32) | 2.
        unstampedSelection = durationMs > 0 ? 0L : selection();
    }

    // ===================== MediaSession feed =====================

    public void onPlaybackState(PlaybackState st) {
        if (st == null) return;
        synchronized (this) {
            playState = st.getState();
            positionMs = st.getPosition();
            positionUpdateMs = st.getLastPositionUpdateTime();
            speed = st.getPlaybackSpeed();
            activeQueueId = st.getActiveQueueItemId();
            // During a pending decision every state counts as a sample, and a position in 0..1499
            // ms marks a reset.
            if (pendingTrackDecision) {
                posSamples++;
                if (positionMs >= 0 && positionMs < POSITION_RESET_TOLERANCE_MS) sawPositionReset = true;
            }
            // The duration is unchanged here, so only a move of the active queue item can start a
            // track change from a state update.
            onTrackKey(durationMs, indexOfActive());
        }
        notifyChanged();
    }

    public void onMetadata(MediaMetadata md) {
        if (md == null) return;
        synchronized (this) {
            // Takes the duration from metadata and keeps the current index; MediaMetadata.getLong
            // gives 0 for an absent duration.
            onTrackKey(md.getLong(MediaMetadata.METADATA_KEY_DURATION), queueIndex);
        }
        notifyChanged();
    }

    public void onQueue(List<MediaSession.QueueItem> q) {
        synchronized (this) {
            // A queue of another size, or none, is taken as a new playlist and forgets the
            // durations collected.
            if (q == null || q.size() != queue.size()) playlistDurations.clear();
            queue = q == null ? Collections.<MediaSession.QueueItem>emptyList() : new ArrayList<>(q);
            onTrackKey(durationMs, indexOfActive());
        }
        notifyChanged();
    }

    /**
     * Linear search by queue id; when the id is absent, as with an empty queue or no state yet,
     * the last known index is kept.
     */
    private int indexOfActive() {
        for (int i = 0; i < queue.size(); i++) {
            if (queue.get(i).getQueueId() == activeQueueId) return i;
        }
        return queueIndex;
    }

    private void onTrackKey(long durMs, int idx) {
        // A repeated key does nothing. indexChanged needs both the old and the new index at 0 or
        // more, so the first index after -1 is not a change.
        if (durMs == durationMs && idx == queueIndex) return;
        boolean indexChanged = idx != queueIndex && idx >= 0 && queueIndex >= 0;
        durationMs = durMs;
        queueIndex = idx;
        // A duration of 0 or less is stored but starts no track change; the next positive one
        // differs from it and does.
        if (durMs <= 0) return;
        playlistDurations.add(durMs);
        if (unstampedSelection != 0L) {
            SubtitleCache.get().stampDuration(identity(), unstampedSelection);
            unstampedSelection = 0L;
        }
        // OR-ing keeps an index move seen by an earlier call in the same turn; removing then
        // posting merges back-to-back metadata and state updates into one onTrackChange.
        changedIndex |= indexChanged;
        main.removeCallbacks(trackChange);
        main.post(trackChange);
    }

    // ===================== track change =====================

    private void onTrackChange(boolean indexChanged) {
        long now = SystemClock.uptimeMillis();
        // A further change during the grace does not restart the timer: it only records an index
        // move and retries the fallbacks for the newer duration.
        if (pendingTrackDecision) {
            indexVerified |= indexChanged;
            if (tryFallbacks()) endPending("fallback");
            return;
        }
        // A JSON loaded less than PRELOAD_TOLERANCE_MS before this change is kept as the new
        // track's, and its delayed cache run is replaced by caching now under the new duration.
        if (lastLoadJsonMs >= 0 && TrackDecision.keepRecentJson(now - lastLoadJsonMs, PRELOAD_TOLERANCE_MS)) {
            main.removeCallbacks(cacheForCurrentTrack);
            cacheUncached();
            return;
        }
        // The old cues stay on screen while the decision is open; they are saved here so a
        // SPURIOUS verdict can restore them.
        hadCues = !cues.isEmpty();
        previousCues = cues;
        previousWorkKey = cuesWorkKey;
        pendingTrackDecision = true;
        pendingSoftSuspend = TrackDecision.softSuspend(hadCues);
        pendingBaselineLoadMs = lastLoadJsonMs;
        indexVerified = indexChanged;
        sawPositionReset = false;
        posSamples = 0;
        startPosMs = positionMs;
        // A prefetched or cached JSON for the new duration settles the decision without a grace
        // period.
        if (tryFallbacks()) {
            endPending("fallback");
            return;
        }
        boolean prefetchReady = ZiptreePrefetch.hasCandidate(durationMs, cuesWorkKey);
        boolean diskReady = RemoteConfig.get().subtitleCacheEnabled
                && SubtitleCache.get().has(identity(), selection());
        long grace = TrackDecision.graceMs(hadCues, diskReady, prefetchReady, STANDARD_GRACE_MS, CACHED_GRACE_MS);
        main.postDelayed(resolvePending, grace);
    }

    private void resolvePendingNow() {
        synchronized (this) {
            // Nothing to do when another path ended the decision after this run was queued.
            if (!pendingTrackDecision) return;
            TrackDecision.PendingVerdict v = TrackDecision.resolvePending(
                    TrackDecision.jsonArrivedDuringGrace(lastLoadJsonMs, pendingBaselineLoadMs),
                    indexVerified, sawPositionReset, posSamples, startPosMs, positionMs,
                    POSITION_RESET_TOLERANCE_MS);
            // NO_SUBTITLES retries the fallbacks, which may have become ready during the grace,
            // before clearing the cues; any other verdict keeps the current cues.
            if (v == TrackDecision.PendingVerdict.SPURIOUS) {
                setCues(previousCues, previousWorkKey);
            } else if (v == TrackDecision.PendingVerdict.NO_SUBTITLES && !tryFallbacks()) {
                setCues(Collections.<SubtitleCue>emptyList(), null);
                softNoSubtitles = TrackDecision.softNoSubtitleVerdict(hadCues);
            }
            endPending(v.name());
        }
        notifyChanged();
    }

    private void endPending(String why) {
        // Cancels the grace timer, so a decision ended early is not resolved a second time.
        pendingTrackDecision = false;
        pendingSoftSuspend = false;
        main.removeCallbacks(resolvePending);
        XposedCompat.log(TAG + " track " + durationMs + "ms #" + queueIndex + ": " + why
                + " cues=" + cues.size());
    }

    /**
     * Through makeIdentity this is the duration rounded to ms, 0 when unknown: 123456 ms gives
     * 123456.
     */
    private long identity() {
        return PlaylistKey.makeIdentity(queue.size(), durationMs / 1000.0, Math.max(0, queueIndex));
    }

    /**
     * An index of -1 is taken as 0; a queue of 5 at index 2 gives (6 << 32) | 2.
     */
    private long selection() {
        return PlaylistKey.makeSelection(queue.size(), Math.max(0, queueIndex));
    }

    /** The prefetched JSON of this duration, else the cached one. True when one was loaded. */
    private boolean tryFallbacks() {
        // Runs with the lock held. The prefetch is asked first through CacheIdentity.decide, fed
        // the candidates for this duration, a work key hint from the current cues and the
        // playlist's other durations; otherwise the disk cache is looked up, when enabled, by
        // identity, selection and the current work key.
        long dur = durationMs;
        Map<String, long[]> candidates = ZiptreePrefetch.durationCandidates(dur);
        String hint = ZiptreePrefetch.resolveWorkKeyHint(cuesWorkKey,
                cuesWorkKey != null && candidates.containsKey(cuesWorkKey),
                ZiptreePrefetch.isKnownUnsubtitled(cuesWorkKey, dur));
        List<Long> others = new ArrayList<>();
        for (long d : playlistDurations) if (d != dur) others.add(d);
        long[] otherDurs = new long[others.size()];
        for (int i = 0; i < otherDurs.length; i++) otherDurs[i] = others.get(i);
        CacheIdentity.Decision d = CacheIdentity.decide(dur, hint, candidates,
                SubtitleCache.get().workKeysForDuration(dur), otherDurs);
        if (d.hit()) {
            ZiptreePrefetch.Hit hit = ZiptreePrefetch.take(dur, d.workKey);
            // A hit that is not taken or gives no cues falls through to the disk cache.
            if (hit != null && loadFallback(hit.text, hit.workKey, "prefetch " + d)) {
                // Queued as uncached so the cacheUncached call below writes it under the current
                // track.
                uncachedJson = hit.text;
                uncachedWorkKey = hit.workKey;
                cacheUncached();
                return true;
            }
        }
        if (RemoteConfig.get().subtitleCacheEnabled) {
            String json = SubtitleCache.get().lookup(identity(), selection(), cuesWorkKey);
            return json != null && loadFallback(json, cuesWorkKey, "disk cache");
        }
        return false;
    }

    private boolean loadFallback(String json, String workKey, String from) {
        List<SubtitleCue> parsed = parseCues(json);
        // No cues leaves the current ones untouched.
        if (parsed.isEmpty()) return false;
        setCues(parsed, workKey);
        XposedCompat.log(TAG + " cues from " + from + ": " + parsed.size());
        return true;
    }

    // ===================== reads =====================

    public synchronized List<SubtitleCue> getCues() {
        return cues;
    }

    public synchronized String getCuesWorkKey() {
        return cuesWorkKey;
    }

    /** Played position now, extrapolated from the last state while playing. */
    public synchronized long positionNowMs() {
        // Outside PLAYING the stored position is returned as is; while playing it advances by the
        // real time elapsed times speed: 10000 ms stored 2000 ms ago at speed 1.5 gives 13000.
        if (playState != PlaybackState.STATE_PLAYING) return positionMs;
        return positionMs + (long) ((SystemClock.elapsedRealtime() - positionUpdateMs) * speed);
    }

    /** Index of the cue that holds the played position, -1 between cues. */
    public synchronized int findCurrentCueIndex() {
        // Ranges are half-open and the first match wins: with cues 0–2 s and 2–5 s, a position of
        // 2.0 s gives index 1, and overlapping cues resolve to the earlier one.
        double sec = positionNowMs() / 1000.0;
        for (int i = 0; i < cues.size(); i++) {
            SubtitleCue c = cues.get(i);
            if (sec >= c.startTime && sec < c.endTime) return i;
        }
        return -1;
    }

    @Override
    public synchronized boolean isPlayingOrUnknown() {
        // -1 is the state before any PlaybackState arrived.
        return playState == -1 || playState == PlaybackState.STATE_PLAYING;
    }

    @Override
    public synchronized boolean shouldShowNoSubtitles() {
        return DisplayContract.shouldShowNoSubtitles(cues.isEmpty(), softNoSubtitles,
                pendingTrackDecision, pendingSoftSuspend);
    }

    @Override
    public synchronized long getCurrentCueDurationMs() {
        int i = findCurrentCueIndex();
        // Rounded to whole ms: a cue from 0 to 1.25 s gives 1250, and 0 comes back between cues.
        return i < 0 ? 0L : Math.round((cues.get(i).endTime - cues.get(i).startTime) * 1000.0);
    }

    @Override
    public synchronized String statusBarLine() {
        int i = findCurrentCueIndex();
        // Between cues an empty line is passed.
        return DisplayContract.statusBarLine(i < 0 ? "" : DisplayContract.joinCue(cues.get(i)),
                Collections.<String>emptyList());
    }

    public synchronized boolean isFullscreenOpen() {
        return fullscreenOpen;
    }

    public void setFullscreenOpen(boolean open) {
        synchronized (this) {
            // An unchanged value notifies nobody; the notify runs after the lock is released.
            if (fullscreenOpen == open) return;
            fullscreenOpen = open;
        }
        notifyChanged();
    }
}
