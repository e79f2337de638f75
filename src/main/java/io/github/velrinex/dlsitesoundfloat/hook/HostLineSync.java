/*
 * Compares the lines the host currently shows with lines computed locally, and keeps per-process
 * hit and miss counters that are only logged and never change rendering. observe normalizes each
 * host line with norm and looks it up among the normalized self lines via containsNormalized. It
 * then updates the counters under the class monitor, may log a mismatch through logMismatchLocked,
 * and logs a summary no more than once a minute. The synchronized static accessors share that same
 * monitor, so every read and write of the static state is serialized.
 */
package io.github.velrinex.dlsitesoundfloat.hook;

import android.os.SystemClock;

import io.github.velrinex.dlsitesoundfloat.util.XposedCompat;

import java.util.List;

/**
 * 宿主上屏行与自算行的同步探针（只观测 + 计数，不动渲染）。
 *
 * 口径：宿主行与自算行各自折叠空白、trim 后做字符串精确比对；
 * 宿主任一非空行出现在自算行集合中即记为命中，否则记为 mismatch。
 *
 * 安全约束：只统计、只记日志；任何 Throwable 都被吞，最坏只丢本次样本。
 */
public final class HostLineSync {

    private static final String TAG = "[DLsiteSoundFloat:LineSync]";

    /** 详细差异日志上限（每进程）。 */
    private static final int DETAIL_MAX = 8;
    /** 连续 miss 达此阈值视为"持久"。 */
    private static final int PERSISTENT_STREAK = 3;
    /** 聚合摘要最小间隔 ms。 */
    private static final long SUMMARY_INTERVAL_MS = 60_000L;
    /** 单条预览截断长度。 */
    private static final int PREVIEW_CHARS = 40;

    /**
     * sSamples always equals sMatched plus sMismatched, because each counted sample increments
     * exactly one of the two.
     */
    private static int sSamples;
    private static int sMatched;
    private static int sMismatched;
    private static int sDetailLogged;
    /**
     * sMissStreak is reset by any match, so it counts only consecutive mismatched samples.
     */
    private static int sMissStreak;
    /** 持久 mismatch 的"段"次数：每当 streak 恰好到达阈值 +1。 */
    private static int sPersistentEpisodes;
    /** 是否已记过一条 PERSISTENT（每进程仅一条，防刷屏）。 */
    private static boolean sPersistentLogged;
    /**
     * Zero means no summary has been logged yet; otherwise it holds SystemClock uptime in
     * milliseconds.
     */
    private static long sLastSummaryMs;

    private HostLineSync() {}

    /**
     * 取一次宿主当前上屏行，与自算行比对。null/空/异常一律静默跳过。
     *
     * @param hostLines 宿主本次上屏行列表（null 或空 = 跳过）
     * @param selfLines 自算行列表（null 或空 = 跳过）
     */
    public static void observe(List<String> hostLines, List<String> selfLines) {
        try {
            // Empty input returns before any counter changes, so it is not counted as a sample.
            if (hostLines == null || hostLines.isEmpty()) return;
            if (selfLines == null || selfLines.isEmpty()) return;
            boolean matched = false;
            String hostFirstNorm = null;
            // The loop stops at the first host line that matches, so host ["", "abc"] against self
            // [" abc "] counts as a hit; hostFirstNorm keeps the first non-blank host line for the
            // log preview.
            for (String h : hostLines) {
                String hn = norm(h);
                if (hn.isEmpty()) continue;
                if (hostFirstNorm == null) hostFirstNorm = hn;
                if (containsNormalized(selfLines, hn)) {
                    matched = true;
                    break;
                }
            }
            if (hostFirstNorm == null) return; // 全空窗口，无从判定
            // Normalizing and comparing run without the lock; only the counter updates are
            // serialized.
            synchronized (HostLineSync.class) {
                sSamples++;
                if (matched) {
                    sMatched++;
                    sMissStreak = 0;
                } else {
                    sMismatched++;
                    sMissStreak++;
                    // Because the test is == and not >=, streaks of 1, 2, 3 add one episode at 3,
                    // misses 4 and 5 add none, and after a match the next run reaching 3 adds a
                    // second episode.
                    if (sMissStreak == PERSISTENT_STREAK) sPersistentEpisodes++; // 进入新一段持久分歧
                    logMismatchLocked(hostFirstNorm, hostLines.size(), selfLines);
                }
                // The summary check runs after every counted sample, whether it was a hit or a
                // miss.
                maybeLogSummaryLocked();
            }
        } catch (Throwable ignored) {
            // 静默：探针不允许向外抛
        }
    }

    /** 当前累计计数。 */
    public static synchronized int samples() { return sSamples; }
    /**
     * These lock the same class monitor as the block in observe, so they never see a half-updated
     * set of counters.
     */
    public static synchronized int matched() { return sMatched; }
    public static synchronized int mismatched() { return sMismatched; }

    /** 当前统计摘要。 */
    public static synchronized String summary() {
        if (sSamples == 0) return "no sample yet";
        return "line sync " + sMatched + "/" + sSamples + " matched"
                + " (mismatch " + sMismatched + ", persistent " + sPersistentEpisodes
                + ", streak " + sMissStreak + ")";
    }

    // -------- internals --------

    private static void logMismatchLocked(String hostFirstNorm, int hostSize, List<String> selfLines) {
        // 两个独立开关：详细名额内记前几条；streak 恰好到达阈值时记一条 PERSISTENT（仅首次）。
        boolean wantDetailed = sDetailLogged < DETAIL_MAX;
        // The PERSISTENT line fires only the first time any streak reaches the threshold in this
        // process.
        boolean wantPersistent = sMissStreak == PERSISTENT_STREAK && !sPersistentLogged;
        if (!wantDetailed && !wantPersistent) return;
        // When both flags hold, a detail slot is still used up, but the label reads PERSISTENT
        // instead of a number.
        if (wantDetailed) sDetailLogged++;
        if (wantPersistent) sPersistentLogged = true;

        XposedCompat.log(TAG
                + (wantPersistent ? " MISMATCH PERSISTENT" : " MISMATCH #" + sDetailLogged)
                + " (streak=" + sMissStreak + ", episodes=" + sPersistentEpisodes + "):"
                + " host=\"" + preview(hostFirstNorm) + "\""
                + " self=" + preview(selfLines.get(0))
                + " | hostLines=" + hostSize
                + " selfLines=" + selfLines.size()
                + " -> observe only, rendering NOT changed");
    }

    private static void maybeLogSummaryLocked() {
        long now = SystemClock.uptimeMillis();
        // The first call always logs; after that, with the last log at 10 000 ms, a call at 69 999
        // is skipped and one at 70 000 logs.
        if (sLastSummaryMs != 0 && now - sLastSummaryMs < SUMMARY_INTERVAL_MS) return;
        sLastSummaryMs = now;
        // summary() is synchronized on the same class, and the monitor is reentrant, so calling it
        // while the lock is held is allowed.
        XposedCompat.log(TAG + " " + summary()
                + " -> 口径：宿主上屏行与自算行逐条归一化后比交集，只统计、不接管渲染");
    }

    /** selfLines 中是否有 norm 后等于 targetNorm 的条目。 */
    private static boolean containsNormalized(List<String> selfLines, String targetNorm) {
        for (String s : selfLines) {
            // Each self entry is normalized again on every comparison, so the worst case costs
            // host × self normalizations.
            if (targetNorm.equals(norm(s))) return true;
        }
        return false;
    }

    /** 把连续的半角/全角空白（含 \t、\n、\r、U+3000）折叠为单个空格，去掉首尾空白。 */
    static String norm(String s) {
        // null becomes the empty string, which observe treats as a blank line and skips.
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        boolean prevSpace = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\u3000') {
                if (!prevSpace && sb.length() > 0) sb.append(' ');
                prevSpace = true;
            } else {
                sb.append(c);
                prevSpace = false;
            }
        }
        // Collapsing leaves at most one trailing space, which this loop removes, so "a b " becomes
        // "a b".
        int end = sb.length();
        while (end > 0 && sb.charAt(end - 1) == ' ') end--;
        return end == sb.length() ? sb.toString() : sb.substring(0, end);
    }

    private static String preview(String s) {
        if (s == null) return "";
        // Strings longer than 40 chars are cut to their first 40 plus an ellipsis.
        return s.length() <= PREVIEW_CHARS ? s : s.substring(0, PREVIEW_CHARS) + "…";
    }
}
