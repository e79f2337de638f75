/*
 * Pure rules for the hidden experimental mode. It is unlocked by tapping the status row five
 * times, with each tap coming no later than three seconds after the previous one. Other rules
 * decide whether the experimental card is shown and how its child switches react when the master
 * toggle changes. Callers keep the returned TapState and pass it back on the next tap.
 */
package io.github.velrinex.dlsitesoundfloat.ui;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class SettingsExperimentalLogic {
    public static final int TAP_REQUIRED = 5;
    /**
     * The maximum gap between consecutive taps, not the total span of all five taps.
     */
    public static final long TAP_WINDOW_MS = 3_000L;

    private SettingsExperimentalLogic() {
    }

    /**
     * lastMs of 0 means there has been no earlier tap, so the window check is skipped.
     */
    public static final class TapState {
        public final int count;
        public final long lastMs;

        public TapState(int count, long lastMs) {
            this.count = count;
            this.lastMs = lastMs;
        }

        public static TapState zero() {
            return new TapState(0, 0L);
        }
    }

    public enum UnlockOutcome {
        ALREADY_ON,
        PROGRESS,
        UNLOCKED
    }

    public static final class UnlockResult {
        public final UnlockOutcome outcome;
        public final TapState next;

        public UnlockResult(UnlockOutcome outcome, TapState next) {
            this.outcome = outcome;
            this.next = next;
        }
    }

    @NonNull
    public static UnlockResult onStatusTap(boolean draftExperimentalEnabled, @Nullable TapState prev, long nowMs) {
        if (draftExperimentalEnabled) {
            return new UnlockResult(UnlockOutcome.ALREADY_ON, TapState.zero());
        }
        TapState p = prev == null ? TapState.zero() : prev;
        int count = p.count;
        if (p.lastMs > 0 && (nowMs - p.lastMs) > TAP_WINDOW_MS) {
            count = 0;
        }
        count++;
        if (count < TAP_REQUIRED) {
            return new UnlockResult(UnlockOutcome.PROGRESS, new TapState(count, nowMs));
        }
        return new UnlockResult(UnlockOutcome.UNLOCKED, TapState.zero());
    }

    /**
     * Card is visible when the experimental toggle is on in the draft or in the saved config.
     */
    public static boolean shouldShowCard(boolean draftEnabled, boolean savedEnabled) {
        return draftEnabled || savedEnabled;
    }

    /**
     * Turning the master switch off forces cache off. Turning it on keeps the current cache value
     * and does not re-enable it.
     */
    public static boolean cacheEnabledAfterMasterToggle(boolean masterEnabled, boolean currentCacheEnabled) {
        return masterEnabled && currentCacheEnabled;
    }

    /**
     * Same rule as the cache switch: master off forces fullscreen off, and master on leaves it
     * unchanged.
     */
    public static boolean fullscreenEnabledAfterMasterToggle(boolean masterEnabled, boolean currentFullscreenEnabled) {
        return masterEnabled && currentFullscreenEnabled;
    }

    public static boolean shouldShowFullscreenAlign(boolean masterEnabled, boolean fullscreenEnabled) {
        return masterEnabled && fullscreenEnabled;
    }

    /**
     * Experimental children (cache switch, fullscreen switch, align row) are operable only when
     * experimental mode is on.
     */
    public static boolean childControlsEnabled(boolean masterEnabled) {
        return masterEnabled;
    }
}
