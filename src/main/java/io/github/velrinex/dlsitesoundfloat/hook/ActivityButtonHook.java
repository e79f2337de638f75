/*
 * Follows whichever host Activity last resumed and docks one tagged button in its decor view that
 * opens the fullscreen subtitles. refreshCapsule runs on every resume and sets the button's
 * visibility from the config and the repository, building it only the first time it must show. A
 * click sets the repository's fullscreen flag, and hideCapsulesForFullscreen hides the button
 * directly.
 */
package io.github.velrinex.dlsitesoundfloat.hook;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import io.github.velrinex.dlsitesoundfloat.config.RemoteConfig;
import io.github.velrinex.dlsitesoundfloat.config.SubtitleConfig;
import io.github.velrinex.dlsitesoundfloat.data.SubtitleRepository;
import io.github.velrinex.dlsitesoundfloat.ui.Strings;
import io.github.velrinex.dlsitesoundfloat.ui.UiLang;
import io.github.velrinex.dlsitesoundfloat.util.Utils;
import io.github.velrinex.dlsitesoundfloat.view.LiquidGlassDrawable;

import java.lang.ref.WeakReference;

/**
 * Tracks the host's resumed Activity (the player page) and docks a capsule in its decor view. The
 * capsule holds one button that opens the fullscreen subtitles; it shows while that feature is on
 * and subtitles exist, and hides while the fullscreen view is up.
 */
public final class ActivityButtonHook {

    /**
     * findViewWithTag finds a button already added by this tag, so each decor view gets one at
     * most.
     */
    private static final String CAPSULE_TAG = "dlsitefloat_capsule";

    /**
     * Weak, so this field does not keep a finished Activity alive.
     */
    private static WeakReference<Activity> sCurrent = new WeakReference<>(null);

    private ActivityButtonHook() {}

    public static void install(Application app) {
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity a) {
                // Every resumed Activity of the host becomes current, not only a player page.
                sCurrent = new WeakReference<>(a);
                AdapterHealth.hit(AdapterHealth.Item.VIEW_PAGE, a.getClass().getSimpleName());
                AdapterHealth.logTableOnce("player page");
                refreshCapsule();
            }

            @Override public void onActivityDestroyed(Activity a) {
                // Only the current Activity is cleared; destroying another one leaves the
                // reference as it is.
                if (sCurrent.get() == a) sCurrent = new WeakReference<>(null);
            }

            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
        });
    }

    public static Activity currentPlayerActivity() {
        return sCurrent.get();
    }

    /** Shows or hides the capsule of the current Activity for the config and subtitles now. */
    public static void refreshCapsule() {
        Activity a = currentPlayerActivity();
        if (a == null || a.getWindow() == null) return;
        SubtitleRepository repo = SubtitleRepository.getInstance();
        SubtitleConfig cfg = RemoteConfig.get();
        // Shown only with both experimental switches on, while the repository does not ask for the
        // no-subtitles state and the fullscreen view is closed.
        boolean show = cfg.experimentalEnabled && cfg.fullscreenSubtitleEnabled
                && !repo.shouldShowNoSubtitles() && !repo.isFullscreenOpen();
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        View capsule = decor.findViewWithTag(CAPSULE_TAG);
        if (capsule == null) {
            // Nothing is built while hidden. Once added, the button stays, and later refreshes
            // only toggle it, so its label keeps the language it was built with.
            if (!show) return;
            capsule = buildCapsule(a, UiLang.fromConfigValue(cfg.uiLanguage));
            // 40 dp high in the bottom end corner, 16 dp from the right edge and 96 dp from the
            // bottom.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, Utils.dip2px(a, 40));
            lp.gravity = Gravity.BOTTOM | Gravity.END;
            lp.rightMargin = Utils.dip2px(a, 16);
            lp.bottomMargin = Utils.dip2px(a, 96);
            decor.addView(capsule, lp);
        }
        capsule.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private static View buildCapsule(Activity a, UiLang lang) {
        TextView button = new TextView(a);
        button.setTag(CAPSULE_TAG);
        button.setText(Strings.FULLSCREEN_BUTTON.get(lang));
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        button.setGravity(Gravity.CENTER);
        int pad = Utils.dip2px(a, 18);
        button.setPadding(pad, 0, pad, 0);
        button.setBackground(LiquidGlassDrawable.frostChip(Utils.dip2px(a, 20),
                a.getResources().getDisplayMetrics().density));
        // The click only sets the repository flag, which posts a change to its listeners; the
        // button is not hidden here.
        button.setOnClickListener(v -> SubtitleRepository.getInstance().setFullscreenOpen(true));
        return button;
    }

    /** Hides the capsule while the fullscreen view is up; it comes back once that closes. */
    public static void hideCapsulesForFullscreen() {
        // Acts only on the current Activity; refreshCapsule keeps the button hidden for as long as
        // isFullscreenOpen stays true.
        Activity a = currentPlayerActivity();
        if (a == null || a.getWindow() == null) return;
        View capsule = a.getWindow().getDecorView().findViewWithTag(CAPSULE_TAG);
        if (capsule != null) capsule.setVisibility(View.GONE);
    }
}
