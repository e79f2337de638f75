/*
 * Holds the stop tests for each follow frame: a frame is held when its delta is valid and past the
 * deadzone, held frames get the longer cap, and the still-frame stop applies only to frames that
 * are not held.
 */
package io.github.velrinex.dlsitesoundfloat.hook;

/**
 * 逐帧跟随循环的纯门控判定：保持期判定、时长上限、缺帧耐受、静止停机。
 */
final class FollowFramePolicy {

    private FollowFramePolicy() {
    }

    /** 本帧是否仍处保持期（偏移有效且超出死区）。 */
    static boolean isHeld(int delta, int noBaseline, int deadzonePx) {
        return delta != noBaseline && Math.abs(delta) > deadzonePx;
    }

    /** 本帧时长上限（保持期用 followHoldMaxMs，否则 followMaxMs）。 */
    static long durationCap(boolean held, long followMaxMs, long followHoldMaxMs) {
        return held ? followHoldMaxMs : followMaxMs;
    }

    /** 跟随时长是否超出上限。 */
    static boolean timedOut(long startMs, long nowMs, long capMs) {
        // The test uses strict >, so a frame exactly at the cap keeps following.
        return nowMs - startMs > capMs;
    }

    /** 缺帧累计是否达到阈值。 */
    static boolean missExhausted(int missAfterInc, int followMiss) {
        // The caller passes the miss count already incremented for this frame.
        return missAfterInc >= followMiss;
    }

    /** 非保持期且连续静止帧数达阈值时停止。 */
    static boolean shouldStopWhenStill(boolean held, int followStill, int followStillFrames) {
        return !held && followStill >= followStillFrames;
    }
}
