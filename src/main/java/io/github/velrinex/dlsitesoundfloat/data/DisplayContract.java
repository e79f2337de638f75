/*
 * Pure boolean rules that decide whether the popup and the status bar hide subtitles, plus helpers
 * that join cue lines into one display string. A pending track change hides subtitles only when
 * not soft-suspended in the first two rules. hideCues and hideSelfComputed hide on any pending
 * change.
 */
package io.github.velrinex.dlsitesoundfloat.data;

import java.util.List;

/**
 * 字幕展示契约 —— 弹窗 / 状态栏 / 热更共用的**隐藏/展示纯规则**。
 * 把散落各处的隐藏规则收口到这里，避免各自演进出语义分歧。
 */
public final class DisplayContract {

    private DisplayContract() {}

    /**
     * 是否应展示「无字幕」：cues 为空或软断定无字幕时为 true；
     * 否则仅在换轨待定且未软挂起时为 true。
     */
    public static boolean shouldShowNoSubtitles(
            boolean cuesEmpty, boolean softNoSubtitles,
            boolean pendingTrackDecision, boolean pendingSoftSuspend) {
        // Unlike hideCurrentSubtitles, the previous-track-hidden flag is ignored here, and empty
        // cues alone force true.
        if (cuesEmpty || softNoSubtitles) return true;
        return pendingTrackDecision && !pendingSoftSuspend;
    }

    /**
     * 「当前字幕打算不显示」= 软无字幕、上一轨 cues 已隐藏、
     * 或换轨待定且未软挂起。
     */
    public static boolean hideCurrentSubtitles(boolean softNoSubtitles,
            boolean previousTrackCuesHidden, boolean pendingTrackDecision, boolean pendingSoftSuspend) {
        return softNoSubtitles || previousTrackCuesHidden
                || (pendingTrackDecision && !pendingSoftSuspend);
    }

    /**
     * 状态栏是否该隐藏 cues 字幕列表：换轨待定、软无字幕或上一轨 cues 已隐藏时一律隐藏。
     */
    public static boolean hideCues(boolean pendingTrackDecision,
            boolean softNoSubtitles, boolean previousTrackCuesHidden) {
        return pendingTrackDecision || softNoSubtitles || previousTrackCuesHidden;
    }

    /**
     * 状态栏是否该隐藏自算字幕：换轨待定、上一轨 cues 已隐藏或 cues 为空时隐藏。
     */
    public static boolean hideSelfComputed(boolean pendingTrackDecision,
            boolean previousTrackCuesHidden, boolean cuesEmpty) {
        return pendingTrackDecision || previousTrackCuesHidden || cuesEmpty;
    }

    // ===================== 状态栏/镜像列表 cue 显示行拼接 =====================

    /** 把一条 cue 的各行按单空格拼成一行。 */
    public static String joinCue(SubtitleCue cue) {
        if (cue == null || cue.subtitles == null) return "";
        return joinLines(cue.subtitles);
    }

    public static String joinLines(List<String> lines) {
        if (lines == null || lines.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            // The separator depends on the builder's length, not on the index, so a leading empty
            // line adds no space: ["", "a"] joins to "a".
            if (sb.length() > 0) sb.append(' ');
            sb.append(line);
        }
        return sb.toString();
    }

    /**
     * 状态栏字幕行 = 当前 cue 行优先，为空时回落到镜像行拼接。
     */
    public static String statusBarLine(String joinedCueLine, List<String> mirrorLines) {
        // A null or empty cue line falls back to the mirror lines; if both are empty the result is
        // "".
        return (joinedCueLine != null && !joinedCueLine.isEmpty()) ? joinedCueLine : joinLines(mirrorLines);
    }
}
