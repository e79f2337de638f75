package io.github.velrinex.dlsitesoundfloat.window;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import io.github.velrinex.dlsitesoundfloat.config.RemoteConfig;
import io.github.velrinex.dlsitesoundfloat.data.SubtitleRepository;
import io.github.velrinex.dlsitesoundfloat.hook.ActivityButtonHook;
import io.github.velrinex.dlsitesoundfloat.util.XposedCompat;
import io.github.velrinex.dlsitesoundfloat.view.FullscreenSubtitleView;

/**
 * Shows {@link FullscreenSubtitleView} while the fullscreen subtitle feature is enabled
 * in the remote config and the repository's fullscreen flag is set.
 *
 * <p>Injects into the <b>player Activity's decor view</b> (full-screen overlay).
 *
 * <p>While shown we hide the floating capsules via {@link ActivityButtonHook} and call
 * {@link FullscreenSubtitleView#scheduleKeepFront()} on every sync.
 *
 * <p>Trigger lifecycle rules:
 * <ul>
 *   <li>If a fullscreen panel is open and the feature is turned off, close fullscreen
 *       immediately.</li>
 *   <li>If a fullscreen panel is open and the current audio shows {@code no-subtitles}, start a
 *       5-second close timer. If the no-subtitles state ends before it fires, the panel stays
 *       open; if it does not, the fullscreen flag is cleared.</li>
 * </ul>
 */
public class FullscreenSubtitleManager {

    private static final String TAG = "[DLsiteSoundFloat:Fullscreen]";
    private static final long NO_SUBTITLE_CLOSE_DELAY_MS = 5000L;

    /** Minimum delay between show attempts after a failed {@code addView}. */
    private static final long MIN_RETRY_INTERVAL_MS = 400L;

    private static FullscreenSubtitleManager sInstance;

    private Context appContext;
    private FullscreenSubtitleView view;
    /** Decor view we injected {@link #view} into — not the Activity itself. */
    private ViewGroup hostDecor;
    private boolean showing = false;

    private long lastFailMs = 0L;

    private boolean noSubClosePending = false;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Both conditions are checked again when the timer fires, so nothing happens if the panel was
     * closed or subtitles appeared in the meantime. Only the flag is cleared here; removing the
     * view is left to a later sync.
     */
    private final Runnable noSubClose = () -> {
        noSubClosePending = false;
        SubtitleRepository repo = SubtitleRepository.getInstance();
        if (!repo.isFullscreenOpen()) return;
        if (!repo.shouldShowNoSubtitles()) return;
        XposedCompat.log(TAG + " auto-close after " + NO_SUBTITLE_CLOSE_DELAY_MS
                + "ms no-subtitles");
        repo.setFullscreenOpen(false);
    };

    private final Object lock = new Object();

    public static synchronized FullscreenSubtitleManager getInstance() {
        if (sInstance == null) sInstance = new FullscreenSubtitleManager();
        return sInstance;
    }

    /** Syncs the visible state with the repository and the remote config. */
    public void sync(Context ctx) {
        if (ctx != null) {
            // Falls back to the given context when it reports no application context.
            appContext = ctx.getApplicationContext() != null
                    ? ctx.getApplicationContext() : ctx;
        }
        SubtitleRepository repo = SubtitleRepository.getInstance();
        boolean featureOn;
        try {
            featureOn = RemoteConfig.get().experimentalEnabled
                    && RemoteConfig.get().fullscreenSubtitleEnabled;
        } catch (Throwable t) {
            // Any failure while reading the remote config counts as feature off.
            featureOn = false;
        }
        boolean wantOpen = featureOn && repo.isFullscreenOpen();

        // The flag is cleared, not just ignored, so it does not stay set while the feature is off.
        if (!featureOn && repo.isFullscreenOpen()) {
            cancelNoSubClose();
            repo.setFullscreenOpen(false);
            wantOpen = false;
        }

        // No-subtitles timer: close fullscreen after 5s if the empty state is still on screen.
        if (wantOpen && repo.shouldShowNoSubtitles()) {
            scheduleNoSubClose();
        } else {
            cancelNoSubClose();
        }

        // A finishing or destroyed player Activity clears the open flag. A null Activity keeps it,
        // so a later sync can still show the panel.
        Activity a = ActivityButtonHook.currentPlayerActivity();
        if (wantOpen && a != null
                && (a.isFinishing() || a.isDestroyed())) {
            cancelNoSubClose();
            repo.setFullscreenOpen(false);
            wantOpen = false;
        }

        synchronized (lock) {
            boolean needShow = wantOpen && !showing;
            // Re-attach if the panel is no longer in the current Activity's decor view.
            if (wantOpen && showing && a != null) {
                try {
                    ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
                    if (view == null || view.getParent() != decor) {
                        hide();
                        needShow = true;
                    }
                } catch (Throwable t) {
                    hide();
                    needShow = true;
                }
            }
            if (needShow) {
                // Returns while the flag is still set and without the keep-front step. A later
                // sync with an Activity will try again.
                if (a == null) return;
                show();
            } else if (!wantOpen && showing) {
                cancelNoSubClose();
                hide();
            }
            // Runs on every sync while shown, not only right after show, so the capsules are
            // hidden and the view refreshed even when nothing was added or removed.
            if (showing && view != null) {
                ActivityButtonHook.hideCapsulesForFullscreen();
                view.scheduleKeepFront();
                view.updateFromRepository();
            }
        }
    }

    /** Auto-close the panel 5s after a no-subtitles state. */
    private void scheduleNoSubClose() {
        // Posting only once means repeated syncs do not push the deadline back. The 5 s count from
        // the first sync that saw the no-subtitles state.
        if (noSubClosePending) return;
        noSubClosePending = true;
        main.postDelayed(noSubClose, NO_SUBTITLE_CLOSE_DELAY_MS);
    }

    /** Cancel the pending no-subtitles close, if any. */
    private void cancelNoSubClose() {
        noSubClosePending = false;
        main.removeCallbacks(noSubClose);
    }

    private void show() {
        Activity a = ActivityButtonHook.currentPlayerActivity();
        if (a == null || a.isFinishing() || a.isDestroyed()) {
            // Keep the fullscreen open flag so a later sync can show the panel.
            XposedCompat.log(TAG + " show deferred: no activity (keep open flag)");
            return;
        }
        long now = SystemClock.uptimeMillis();
        // After a failed addView, attempts within 400 ms are dropped. For example, a failure at
        // uptime 1000 ms blocks a try at 1300 ms, and a try at 1400 ms goes ahead.
        if (now - lastFailMs < MIN_RETRY_INTERVAL_MS) {
            return;
        }
        try {
            ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
            // Hide docked capsules before the fullscreen panel is attached.
            ActivityButtonHook.hideCapsulesForFullscreen();
            view = new FullscreenSubtitleView(a);
            view.prepareCoverBeforeAttach();
            // Fill the whole decor view.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            decor.addView(view, lp);
            // The host is stored so that hide() removes the view from the decor it was added to,
            // even after the player Activity changes.
            hostDecor = decor;
            showing = true;
            view.bringShellToFront();
            view.updateFromRepository();
            XposedCompat.log(TAG + " fullscreen shown (decor inject)");
        } catch (Throwable e) {
            // Everything is reset and the flag cleared, so a failed attach does not retry on every
            // sync.
            lastFailMs = SystemClock.uptimeMillis();
            XposedCompat.log(TAG + " decor addView FAILED: "
                    + e.getClass().getSimpleName() + ": " + e.getMessage());
            showing = false;
            view = null;
            hostDecor = null;
            cancelNoSubClose();
            // Clear the open flag after a failed attach.
            SubtitleRepository.getInstance().setFullscreenOpen(false);
        }
    }

    private void hide() {
        try {
            if (hostDecor != null && view != null) {
                hostDecor.removeView(view);
            }
        }
        catch (Throwable ignored) {}
        view = null;
        hostDecor = null;
        showing = false;
        XposedCompat.log(TAG + " fullscreen hidden");
    }

    public boolean isShowing() {
        synchronized (lock) {
            return showing;
        }
    }
}
