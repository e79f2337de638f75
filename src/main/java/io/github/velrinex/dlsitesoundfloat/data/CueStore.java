/*
 * Parses "H:M:S.fraction" timestamps into seconds, collapses whitespace in subtitle text, and
 * builds SubtitleCue objects. It also derives the set of normalized cue lines used for exact
 * matching. Both exactLineSet and isPlausibleSubtitleProbe go through normalizeLine, so cue lines
 * and probe text are compared in the same form.
 */
package io.github.velrinex.dlsitesoundfloat.data;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Cue 数据层规则的单一出处：时间解析、行归一化、cue 组装等。
 *
 * <p>纯函数、零 Android 依赖(SubtitleCue 仅 POJO)。全部解析失败 fail-soft:
 * 返回 0 / 空串,**绝不抛异常**——字幕数据不值得炸进程。
 */
public final class CueStore {

    private CueStore() {
    }

    // ===================== 时间解析 =====================

    /**
     * 时间解析:只接受 HH:MM:SS.mmm,按 h*3600+m*60+s 求和。
     *
     * <p>fail-soft:空/畸形/负值/分≥60/秒≥60→0,绝不抛。
     */
    public static double parseTime(String t) {
        if (t == null || t.isEmpty()) return 0;
        try {
            // The string is trimmed before splitting, so "01:02:03.5" gives parts [1, 2, 3.5] and
            // 3723.5 seconds. Two-part input such as "02:03.5" falls to the else branch and
            // returns 0.
            String[] a = t.trim().split(":");
            int h, m;
            double s;
            if (a.length == 3) {          // HH:MM:SS.mmm
                h = Integer.parseInt(a[0]);
                m = Integer.parseInt(a[1]);
                s = Double.parseDouble(a[2]);
            } else {
                return 0;
            }
            // Hours have no upper bound, but "00:60:00.0" or "00:00:60.0" returns 0 rather than
            // rolling over into the next unit.
            if (h < 0 || m < 0 || m >= 60 || s < 0 || s >= 60) return 0;
            return h * 3600.0 + m * 60.0 + s;
        } catch (Throwable e) {
            return 0;
        }
    }

    // ===================== 行归一化 =====================

    /** 字幕行归一化:trim + 多空白合并为单空格;null → 空串。 */
    public static String normalizeLine(String s) {
        if (s == null) return "";
        return s.trim().replaceAll("\\s+", " ");
    }

    // ===================== cue 组装 =====================

    /** 组装一条 cue:startSec→endSec、行列表的拷贝(null → 空列表)。 */
    public static SubtitleCue cueOf(String startTime, String endTime, List<String> lines) {
        // The cue gets its own list, so later changes to the caller's list do not alter it.
        List<String> l = lines == null ? new ArrayList<String>() : new ArrayList<>(lines);
        double endSec = parseTime(endTime);
        return new SubtitleCue(parseTime(startTime), endSec, l);
    }

    /** 累计最大结束时间(只取大不取小)。 */
    public static double maxEndSec(double currentMax, double endSec) {
        return endSec > currentMax ? endSec : currentMax;
    }

    // ===================== 精确探针的 cue 侧投影 =====================

    /** 精确匹配比对用的 cue 行集合(归一化后,非空)。 */
    public static Set<String> exactLineSet(List<SubtitleCue> cues) {
        Set<String> out = new HashSet<>();
        if (cues == null) return out;
        for (SubtitleCue c : cues) {
            if (c == null || c.subtitles == null) continue;
            for (String line : c.subtitles) {
                String nl = normalizeLine(line);
                // Lines that are blank or whitespace-only normalize to "" and are left out, so
                // they can never act as a match.
                if (!nl.isEmpty()) out.add(nl);
            }
        }
        return out;
    }

    /**
     * 判定一段文本是否适合作"精确匹配探针"的候选(纯函数):
     * 归一化后非空且长度不超过 maxLineLen。
     *
     * @param maxLineLen 归一化后允许的最大长度
     */
    public static boolean isPlausibleSubtitleProbe(String text, int maxLineLen) {
        if (text == null) return false;
        String t = normalizeLine(text);
        // Length is counted in UTF-16 chars after whitespace is collapsed, so "a   b" has length
        // 3.
        return !t.isEmpty() && t.length() <= maxLineLen;
    }
}
