package io.github.velrinex.dlsitesoundfloat.data;

/**
 * Keys for a track of the host's playlist. The selection is where the track stands (tc, idx); the
 * identity is what the track is, by its duration in milliseconds, so that the same track is found
 * again from another playlist. Works that share a duration are told apart by their work key.
 */
public final class PlaylistKey {

    private static final double LABEL_TOLERANCE_SEC = 2.0;

    private PlaylistKey() {}

    /** Never 0 for tc, idx of 0 or more. */
    public static long makeSelection(int tc, int idx) {
        return ((long) (tc + 1) << 32) | (idx & 0xFFFFFFFFL);
    }

    /** 0 when the duration is not known (0 or less). */
    public static long makeIdentity(int tc, double durSec, int idx) {
        long ms = Math.round(durSec * 1000.0);
        return ms > 0 ? ms : 0L;
    }

    public static long identityDurationMs(long identity) {
        return identity > 0 ? identity : 0L;
    }

    /**
     * Index of the copy whose duration best fits where its cues end: the last cue may end at most
     * 2 s after the duration, and the smallest gap wins. -1 when no copy can be judged.
     */
    public static int pickBestLabelMatch(double[] maxEnds, long[] durs) {
        if (maxEnds == null || durs == null) return -1;
        int best = -1;
        double bestGap = Double.MAX_VALUE;
        for (int i = 0; i < Math.min(maxEnds.length, durs.length); i++) {
            if (maxEnds[i] <= 0 || durs[i] <= 0) continue;
            double durSec = durs[i] / 1000.0;
            if (maxEnds[i] > durSec + LABEL_TOLERANCE_SEC) continue;
            double gap = Math.abs(durSec - maxEnds[i]);
            if (gap < bestGap) {
                bestGap = gap;
                best = i;
            }
        }
        return best;
    }

    /**
     * The work a subtitle URL belongs to: the URL without its query and file name when its path
     * holds {@code /optimized/}, else null.
     */
    public static String workKeyOf(String url) {
        if (url == null) return null;
        int q = url.indexOf('?');
        String path = q >= 0 ? url.substring(0, q) : url;
        if (!path.contains("/optimized/")) return null;
        return path.substring(0, path.lastIndexOf('/'));
    }
}
