/*
 * Keeps one process-wide health table that gives each Item a State and an optional detail text.
 * mark and its hit/miss/degraded shorthands update the table, and they log a structured line only
 * when an item's state actually changes. summary, summaryLine and logTable turn the table into
 * text. noteHostEvidence fills in items that are still UNKNOWN from indirect host signals.
 * tickChannelSilence starts a timer once VIEW_PAGE is HIT and warns once if both network channels
 * look dead. mark, the formatters and the one-shot logic synchronize on the class, which guards
 * the two EnumMaps and the flags.
 */
package io.github.velrinex.dlsitesoundfloat.hook;

import android.os.SystemClock;

import io.github.velrinex.dlsitesoundfloat.util.XposedCompat;

import java.util.EnumMap;
import java.util.Map;

/**
 * 适配健康状态表 —— 给每个版本敏感项一个独立的 HIT/DEGRADED/MISS 状态 + 一句人话 detail。
 *
 * <p>{@link Item} 是受管的版本敏感项；{@link State} 的语义：
 * <ul>
 *   <li>UNKNOWN —— 还没采样</li>
 *   <li>HIT —— 验证命中</li>
 *   <li>DEGRADED —— 部分可用（功能能用但有损）</li>
 *   <li>MISS —— 未命中（找不到/解析失败）</li>
 * </ul>
 * 这里只输出结构化诊断（状态表 + 单行汇总），不做决策。
 */
public final class AdapterHealth {

    public enum Item {
        /** 网络通道 1 */
        NET_BUILD,
        /** 网络通道 2 */
        NET_RN,
        /** 音频状态 API */
        AUDIO_STATUS,
        /** 播放器页识别 */
        VIEW_PAGE,
        /** 字幕文本解析 */
        SUB_TEXT,
        /** 状态栏文本注入 */
        STATUSBAR,
        /** 预取/索引 */
        PREFETCH
    }

    public enum State { UNKNOWN, HIT, DEGRADED, MISS }

    private static final String TAG = "[DLsiteSoundFloat:Health]";
    /**
     * Every Item is preloaded with UNKNOWN by the static block, so summary and logTable read
     * non-null states.
     */
    private static final Map<Item, State> STATE = new EnumMap<Item, State>(Item.class);
    /**
     * Holds the latest non-null detail per item. A null detail never clears it, so logTable can
     * show text left from an earlier state.
     */
    private static final Map<Item, String> DETAIL = new EnumMap<Item, String>(Item.class);

    // 所有项初始为 UNKNOWN
    static {
        for (Item it : Item.values()) STATE.put(it, State.UNKNOWN);
    }

    private AdapterHealth() {
    }

    /** 标记某项健康状态；若与上次不同则打一行结构化日志（重复调用去重）。 */
    public static synchronized void mark(Item item, State state, String detail) {
        if (item == null || state == null) return;
        State old = STATE.get(item);
        // Enum states compare by identity. Calling mark(AUDIO_STATUS, HIT, "a") and then
        // mark(AUDIO_STATUS, HIT, "b") logs once, and the second call only swaps the detail to
        // "b".
        if (old == state) {
            // 状态不变就只补充/刷新 detail，不重复 log()
            if (detail != null) DETAIL.put(item, detail);
            return;
        }
        STATE.put(item, state);
        if (detail != null) DETAIL.put(item, detail);
        // summary() is synchronized on the same class monitor, so calling it here re-enters the
        // lock this method already holds.
        XposedCompat.log(TAG + " " + item + ": " + old + " -> " + state
                + (detail == null ? "" : " (" + detail + ")") + " | " + summary());
    }

    public static void hit(Item item, String detail) {
        mark(item, State.HIT, detail);
    }

    public static void miss(Item item, String detail) {
        mark(item, State.MISS, detail);
    }

    public static void degraded(Item item, String detail) {
        mark(item, State.DEGRADED, detail);
    }

    public static State get(Item item) {
        // A null item also yields UNKNOWN, because EnumMap.get(null) returns null instead of
        // throwing.
        return STATE.get(item) == null ? State.UNKNOWN : STATE.get(item);
    }

    /**
     * 单行人话汇总，如 {@code "5/7 [AUDIO_STATUS=DEGRADED PREFETCH=UNKNOWN]"}。
     * 已 HIT 的项只计数不展开，非 HIT 的逐项点名（含 UNKNOWN）。
     */
    public static synchronized String summary() {
        int hit = 0;
        StringBuilder bad = new StringBuilder();
        for (Item it : Item.values()) {
            State st = STATE.get(it);
            if (st == State.HIT) {
                hit++;
            } else {
                if (bad.length() > 0) bad.append(' ');
                bad.append(it).append('=').append(st);
            }
        }
        // When all 7 items are HIT, the bad list stays empty and the result is "7/7 [all clear]".
        return hit + "/" + Item.values().length
                + (bad.length() > 0 ? " [" + bad + "]" : " [all clear]");
    }

    /** 由宿主侧的间接证据补记仍为 UNKNOWN 的项为 HIT（已有状态的项不动）。 */
    public static synchronized void noteHostEvidence(boolean statusBarLineDelivered, boolean cuesOnDisplay,
                                                     boolean prefetchIndexLoaded) {
        // Only UNKNOWN items are upgraded, so a MISS or DEGRADED from a direct check is never
        // overwritten by proxy evidence. hit() re-enters mark under the lock already held.
        if (statusBarLineDelivered && get(Item.STATUSBAR) == State.UNKNOWN) {
            hit(Item.STATUSBAR, "host statusbar evidence (proxy)");
        }
        if (cuesOnDisplay && get(Item.SUB_TEXT) == State.UNKNOWN) {
            hit(Item.SUB_TEXT, "cues on display (proxy)");
        }
        if (prefetchIndexLoaded && get(Item.PREFETCH) == State.UNKNOWN) {
            hit(Item.PREFETCH, "prefetch index present (proxy)");
        }
    }

    /** 单行汇总：命中数 + 全部项状态（含 HIT）。 */
    public static synchronized String summaryLine() {
        StringBuilder all = new StringBuilder();
        int hit = 0;
        for (Item it : Item.values()) {
            State st = STATE.get(it);
            if (st == null) st = State.UNKNOWN;
            if (st == State.HIT) hit++;
            if (all.length() > 0) all.append(' ');
            all.append(it).append('=').append(st);
        }
        // Unlike summary(), HIT items are listed too, e.g. "7/7 · NET_BUILD=HIT NET_RN=HIT ...".
        return hit + "/" + Item.values().length + " · " + all;
    }

    /** 测试钩子：重置状态表与各一次性标记。 */
    public static synchronized void resetForTest() {
        for (Item it : Item.values()) {
            STATE.put(it, State.UNKNOWN);
            DETAIL.remove(it);
        }
        // Clearing the one-shot flags lets logTableOnce and the silence warning fire again after a
        // reset.
        sTableLogged = false;
        sPlayerPageAtMs = 0L;
        sSilentLogged = false;
    }

    /** 测试钩子：注入某项状态（跳过 mark() 的去重 + 日志）。 */
    public static synchronized void setStateForTest(Item item, State state) {
        if (item == null || state == null) return;
        // DETAIL is left untouched and nothing is logged.
        STATE.put(item, state);
    }

    // ---- 首访快照（每进程 ≤1 条状态表）----
    private static boolean sTableLogged = false;

    // ---- 通道静默提示 ----
    private static final long SILENT_GRACE_MS = 20_000L;
    /**
     * Uptime in ms of the first tick seen while VIEW_PAGE was HIT. 0 means the timer is not armed
     * yet.
     */
    private static long sPlayerPageAtMs = 0L;
    private static boolean sSilentLogged = false;

    /** 打印完整的逐项状态表（每个 Item 的状态 + detail + 单行汇总）。 */
    public static synchronized void logTable(String why) {
        StringBuilder sb = new StringBuilder();
        for (Item it : Item.values()) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(it).append('=').append(STATE.get(it));
            String d = DETAIL.get(it);
            // Empty details are skipped, so an item with no detail shows only NAME=STATE.
            if (d != null && d.length() > 0) sb.append('(').append(d).append(')');
        }
        XposedCompat.log(TAG + " table(" + why + "): " + sb
                + " -> " + summary());
    }

    /** 仅第一次调用时输出状态表。 */
    public static synchronized void logTableOnce(String why) {
        if (sTableLogged) return;
        // The flag is set before logging, so a second call returns at once even while this one is
        // still running.
        sTableLogged = true;
        logTable(why);
    }

    /**
     * 通道静默提示：VIEW_PAGE=HIT 起算已过 {@link #SILENT_GRACE_MS}、NET_BUILD 或 NET_RN 为
     * DEGRADED、且读到的响应数为 0 时提示一次。只记一次；不改判据。
     */
    public static synchronized void tickChannelSilence(int peekedResponses) {
        if (sSilentLogged) return;
        if (get(Item.VIEW_PAGE) != State.HIT) return;
        long now = SystemClock.uptimeMillis();
        // The first qualifying tick only arms the timer, so the warning needs a later tick.
        if (sPlayerPageAtMs == 0L) {
            sPlayerPageAtMs = now;
            return;
        }
        // Example: armed at 100000, a tick at 115000 is 15000 short of 20000 and returns, while a
        // tick at 121000 proceeds and logs "21s".
        if (now - sPlayerPageAtMs < SILENT_GRACE_MS) return;
        boolean anyDegraded = get(Item.NET_BUILD) == State.DEGRADED
                || get(Item.NET_RN) == State.DEGRADED;
        // Any response read returns without setting sSilentLogged, so later ticks keep checking.
        if (!anyDegraded || peekedResponses > 0) return;
        sSilentLogged = true;
        XposedCompat.log(TAG + " NET_SILENT: 播放页已 " + (now - sPlayerPageAtMs) / 1000L
                + "s，两条网络通道仍 DEGRADED、0 条响应被读到 —— 疑似通道失效"
                + "（宿主换网络栈 / 全程离线 / 整部命中本地缓存都会这样）；仅提示，不改判据。"
                + "table: " + summary());
    }
}
