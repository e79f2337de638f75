package io.github.velrinex.dlsitesoundfloat.data;

import java.util.List;

/** One cue: its lines, shown from {@code startTime} to {@code endTime} (seconds). */
public final class SubtitleCue {
    public final double startTime;
    public final double endTime;
    public final List<String> subtitles;

    public SubtitleCue(double startTime, double endTime, List<String> subtitles) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.subtitles = subtitles;
    }
}
