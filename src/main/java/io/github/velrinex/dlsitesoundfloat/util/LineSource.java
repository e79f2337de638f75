package io.github.velrinex.dlsitesoundfloat.util;

/**
 * Contract for a source that reports the currently playing cue.
 */
public interface LineSource {

    /** True while a cue is playing, or when the playing state is not known. */
    boolean isPlayingOrUnknown();

    /** True when the "no subtitles" indicator should be shown. */
    boolean shouldShowNoSubtitles();

    /** Duration of the current cue in milliseconds. */
    long getCurrentCueDurationMs();

    /** One compact status-bar line. */
    String statusBarLine();
}
