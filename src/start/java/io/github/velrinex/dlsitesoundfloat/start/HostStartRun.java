/*
 * Drives a scripted session of the host player under Robolectric with the module's settings
 * switched on, printing a line after each step and saving a screenshot of the fullscreen subtitle
 * view. A HostPlay built from settings() holds the simulated app, its clock and its queue. The run
 * starts the host, prefetches, plays tracks and advances time, then reads results back through the
 * SubtitleRepository singleton, FullscreenSubtitleManager, SubtitleCache and AdapterHealth. The
 * steps depend on their order: the capsule must exist before it is clicked, fullscreen must be
 * open before its back control is looked up, and the last track reuses the first work's duration
 * so the disk cache can answer for it.
 */
package io.github.velrinex.dlsitesoundfloat.start;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import io.github.velrinex.dlsitesoundfloat.config.SubtitleConfig;
import io.github.velrinex.dlsitesoundfloat.data.DisplayContract;
import io.github.velrinex.dlsitesoundfloat.data.SubtitleCache;
import io.github.velrinex.dlsitesoundfloat.data.SubtitleRepository;
import io.github.velrinex.dlsitesoundfloat.hook.AdapterHealth;
import io.github.velrinex.dlsitesoundfloat.hook.ZiptreePrefetch;
import io.github.velrinex.dlsitesoundfloat.view.FullscreenSubtitleView;
import io.github.velrinex.dlsitesoundfloat.window.FullscreenSubtitleManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Host start run: plays the host app and its user with the module loaded, prints what the module
 * did and writes target/host-fullscreen.png. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class, qualifiers = "w400dp-h800dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostStartRun {

    /**
     * Turns on the experimental group, fullscreen subtitles, the subtitle cache and debug logging
     * over a new SubtitleConfig. Every other field keeps its default.
     */
    static SubtitleConfig settings() {
        SubtitleConfig c = new SubtitleConfig();
        c.experimentalEnabled = true;
        c.fullscreenSubtitleEnabled = true;
        c.subtitleCacheEnabled = true;
        c.debugLog = true;
        return c;
    }

    static void say(String s) {
        System.out.println("== " + s);
    }

    @Test
    public void run() throws Throwable {
        // Try-with-resources makes HostPlay's close run even when a step throws partway through
        // the run.
        try (HostPlay host = new HostPlay(settings())) {
            // Taken once, so every later status line reads from this same instance.
            SubtitleRepository repo = SubtitleRepository.getInstance();
            host.startHost();
            say("started; player page: " + host.player.get().getClass().getSimpleName());

            // Waits for the ziptree prefetch before any track plays, so the summary and download
            // count printed next describe the finished prefetch.
            host.fetchZiptreeAndWaitForPrefetch();
            say("prefetched: " + ZiptreePrefetch.summary() + ", subtitle files downloaded: "
                    + host.subtitleRequests.get());

            // Track 0's subtitle JSON is fetched before playback starts at 0 ms. Advancing 12,300
            // ms then puts the position just past 12 s, so findCurrentCueIndex reports the cue
            // that covers that moment.
            host.queueWork();
            host.fetchSubtitle(0);
            host.play(0, 0);
            host.advance(12_300);
            say("cues loaded: " + repo.getCues().size() + ", position " + repo.positionNowMs() + " ms, current cue #"
                    + repo.findCurrentCueIndex() + ": " + repo.statusBarLine());

            Activity page = host.player.get();
            // The capsule is found by its view tag on the decor view. If it was not added, capsule
            // is null and the click below throws, ending the run.
            View capsule = page.getWindow().getDecorView().findViewWithTag("dlsitefloat_capsule");
            say("capsule shown: " + (capsule != null && capsule.getVisibility() == View.VISIBLE));
            capsule.performClick();
            // idle() runs the work the click posted. The extra 1,000 ms lets the fullscreen view
            // appear and pick its highlighted cue.
            host.idle();
            host.advance(1000);
            // Searches the whole decor tree. If no fullscreen view is attached, fs is null and
            // backButton below fails.
            FullscreenSubtitleView fs = findFullscreen(page.getWindow().getDecorView());
            say("fullscreen open: " + FullscreenSubtitleManager.getInstance().isShowing()
                    + ", capsule hidden: " + (capsule.getVisibility() != View.VISIBLE)
                    + ", highlighted cue #" + repo.findCurrentCueIndex() + ": "
                    + DisplayContract.joinCue(repo.getCues().get(repo.findCurrentCueIndex())));
            // The screenshot is taken while fullscreen is open, so the PNG shows the subtitle view
            // over the player page.
            writePng(page.getWindow().getDecorView(), new File("target/host-fullscreen.png"));
            say("wrote target/host-fullscreen.png");

            // The back control is clicked and posted work is run. After that the capsule is
            // expected to be visible again and fullscreen closed.
            backButton(fs).performClick();
            host.idle();
            say("back pressed: fullscreen open " + FullscreenSubtitleManager.getInstance().isShowing()
                    + ", capsule back: " + (capsule.getVisibility() == View.VISIBLE));

            // Track 1 plays without fetchSubtitle, so no JSON arrives for it. The cue count and
            // status line show what the repository keeps in that case.
            host.play(1, 0);
            host.advance(7_000);
            say("track 2, JSON never fetched: cues " + repo.getCues().size() + ", current: " + repo.statusBarLine());

            // Fullscreen is reopened before track 2 starts so the grace time can be watched. The
            // no-subtitles flag is read 1,000 ms in and again at 3,100 ms in. After 5,100 ms more,
            // the run checks whether fullscreen closed itself.
            capsule.performClick();
            host.idle();
            host.play(2, 0);
            host.advance(1_000);
            say("track 3 starts, fullscreen open " + FullscreenSubtitleManager.getInstance().isShowing()
                    + ", no subtitles yet: " + repo.shouldShowNoSubtitles());
            host.advance(2_100);
            say("track 3 (no subtitles in the work) after the grace time: no subtitles "
                    + repo.shouldShowNoSubtitles() + ", fullscreen still open " + FullscreenSubtitleManager.getInstance().isShowing());
            host.advance(5_100);
            say("after 5 s of no subtitles, fullscreen open: " + FullscreenSubtitleManager.getInstance().isShowing());

            // A new queue of two tracks unknown to the module. The first is a 200,000 ms track
            // started from 0, and 3,100 ms later the no-subtitles state is read.
            host.queue("other_a", "other_b");
            host.play(0, 200_000, 0);
            host.advance(3_100);
            say("another work's track, unknown to prefetch and cache: no subtitles " + repo.shouldShowNoSubtitles());
            // The second track is given the duration of the first work's track 0 and starts at
            // 11,000 ms. Being unknown to prefetch, it can only get cues from a duration match in
            // SubtitleCache. idle() lets that lookup finish before the cue count, entry count and
            // hit count are printed.
            host.play(1, HostPlay.DURATIONS_MS[0], 11_000);
            host.idle();
            say("next track, as long as a cached one: cues " + repo.getCues().size() + " from the disk cache, current: "
                    + repo.statusBarLine() + " (cache " + SubtitleCache.get().count() + " entries, "
                    + SubtitleCache.get().hitCount() + " hit)");

            // The health table and summary are printed last so they cover every step above.
            AdapterHealth.logTable("host start run");
            say("health: " + AdapterHealth.summaryLine());
            // With the debug log on, diagnostics may be written under subtitle_cache/_diag. list()
            // returns null when that directory does not exist, which prints as none.
            File diag = new File(host.app.getExternalFilesDir(null), "subtitle_cache/_diag");
            String[] files = diag.list();
            say("diagnostics files: " + (files == null ? "none" : String.join(", ", files)));
        }
    }

    /**
     * Depth-first search that returns the first FullscreenSubtitleView it meets, or null when the
     * tree holds none.
     */
    static FullscreenSubtitleView findFullscreen(View v) {
        if (v instanceof FullscreenSubtitleView) return (FullscreenSubtitleView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                FullscreenSubtitleView f = findFullscreen(((ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Collects views whose content description matches Back and returns the first. get(0) throws
     * IndexOutOfBoundsException when there is none.
     */
    static View backButton(View fullscreen) {
        java.util.ArrayList<View> out = new java.util.ArrayList<>();
        fullscreen.findViewsWithText(out, "Back", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return out.get(0);
    }

    /**
     * Measures and lays the view out again at its current size before drawing, so the bitmap
     * matches the on-screen layout. A view with zero width or height makes createBitmap throw.
     */
    public static void writePng(View v, File out) throws Exception {
        v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(v.getHeight(), View.MeasureSpec.EXACTLY));
        v.layout(0, 0, v.getWidth(), v.getHeight());
        Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
        // Creates the parent directory if it is missing. The quality of 100 has no effect on PNG,
        // which is lossless.
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }
}
