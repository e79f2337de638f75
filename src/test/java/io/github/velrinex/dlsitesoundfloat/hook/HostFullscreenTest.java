/*
 * Runs a simulated host with the experimental and fullscreen settings on and walks the fullscreen
 * subtitles through their life. A capsule appears once a track with subtitles plays, and clicking
 * it opens the fullscreen view and hides the capsule. New texts for the same cues replace the
 * shown ones, and the cover backdrop is refreshed from a worker thread. The Back control closes
 * the view, and a stretch without subtitles closes it again. Each check follows an idle or advance
 * call so that posted UI work has run first.
 */
package io.github.velrinex.dlsitesoundfloat.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.velrinex.dlsitesoundfloat.config.FullscreenScalePrefs;
import io.github.velrinex.dlsitesoundfloat.config.SubtitleConfig;
import io.github.velrinex.dlsitesoundfloat.data.SubtitleRepository;
import io.github.velrinex.dlsitesoundfloat.start.HostApplication;
import io.github.velrinex.dlsitesoundfloat.start.HostPlay;
import io.github.velrinex.dlsitesoundfloat.view.AmbientCoverBackdrop;
import io.github.velrinex.dlsitesoundfloat.view.FullscreenSubtitleView;
import io.github.velrinex.dlsitesoundfloat.window.FullscreenSubtitleManager;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The capsule opens the fullscreen subtitles; back, and 5 s of no subtitles, close them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class HostFullscreenTest {

    /**
     * Depth-first search that checks the root first and returns the first view of the type, or
     * null. The instanceof test in the loop condition keeps views that are not groups out of the
     * child loop.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    @Test
    public void capsuleOpensFullscreenWhichClosesByBackAndAfterNoSubtitles() throws Throwable {
        SubtitleConfig settings = new SubtitleConfig();
        settings.experimentalEnabled = true;
        settings.fullscreenSubtitleEnabled = true;
        try (HostPlay host = new HostPlay(settings)) {
            host.startHost();
            View decor = host.player.get().getWindow().getDecorView();
            assertEquals(null, decor.findViewWithTag("dlsitefloat_capsule"));
            host.queueWork();
            host.fetchSubtitle(0);
            // Starts track 0 at 10.5 s, so a cue is current when the capsule is looked up by its
            // tag.
            host.play(0, 10_500);
            View capsule = decor.findViewWithTag("dlsitefloat_capsule");
            assertEquals(View.VISIBLE, capsule.getVisibility());

            capsule.performClick();
            // Runs the posted UI work so the fullscreen view is attached before the checks.
            host.idle();
            assertTrue(FullscreenSubtitleManager.getInstance().isShowing());
            assertEquals(View.GONE, capsule.getVisibility());
            FullscreenSubtitleView fs = find(decor, FullscreenSubtitleView.class);
            assertNotNull(fs);
            // cue #2 (10-14 s) is the highlighted block: full alpha, others dimmed
            LinearLayout lines = (LinearLayout) find(fs, android.widget.ScrollView.class).getChildAt(0);
            // Each cue is a LinearLayout inside the ScrollView's first child. Its first TextView
            // holds the main line and its second holds the other line.
            TextView active = (TextView) ((LinearLayout) lines.getChildAt(2)).getChildAt(0);
            TextView other = (TextView) ((LinearLayout) lines.getChildAt(1)).getChildAt(0);
            assertEquals("Track 1, line 3", active.getText().toString());
            assertTrue(active.getAlpha() > other.getAlpha());
            // new texts with the same cue count and times replace the shown ones
            SubtitleRepository.getInstance().onSubtitleJson(host.base() + "optimized/" + HostPlay.NAMES[0] + ".json",
                    HostPlay.subtitleJson(0).replace("トラック1", "Track one"));
            host.idle();
            assertEquals("Track one", ((TextView) ((LinearLayout) lines.getChildAt(2)).getChildAt(1)).getText().toString());
            // Nothing in this test sets the alignment, so "left" is the value read back without
            // any change.
            assertEquals("left", FullscreenScalePrefs.textAlign(host.app));

            // the cover backdrop: a worker's refresh is set on the UI thread, and no recycled art
            // is left to draw once it is detached
            AmbientCoverBackdrop backdrop = find(fs, AmbientCoverBackdrop.class);
            ImageView art = find(backdrop, ImageView.class);
            // A lambda cannot assign a local variable, so a one-slot array carries any throwable
            // out of the worker.
            Throwable[] failure = new Throwable[1];
            Thread worker = new Thread(() -> {
                try {
                    backdrop.refreshSync();
                } catch (Throwable t) {
                    failure[0] = t;
                }
            });
            worker.start();
            // The main looper keeps running while the worker is alive, so anything the worker
            // posts to the UI thread gets run.
            while (worker.isAlive()) {
                host.idle();
                Thread.sleep(10);
            }
            host.idle();
            assertNull(failure[0]);
            assertNotNull(art.getDrawable());
            // Removing and re-adding the backdrop detaches and reattaches it. Afterwards the art
            // is either cleared or a bitmap that is not recycled.
            fs.removeView(backdrop);
            fs.addView(backdrop, 0);
            assertTrue(art.getDrawable() == null || !((BitmapDrawable) art.getDrawable()).getBitmap().isRecycled());

            ArrayList<View> back = new ArrayList<>();
            // The Back control is found by its content description.
            fs.findViewsWithText(back, "Back", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            back.get(0).performClick();
            host.idle();
            assertFalse(FullscreenSubtitleManager.getInstance().isShowing());
            assertEquals(View.VISIBLE, capsule.getVisibility());

            capsule.performClick();
            host.advance(5_000);
            host.play(2, 0);
            // Track 2 has no subtitles. Within 3.1 s of switching to it the 5 s without subtitles
            // has not passed, so the view is still showing; by 8.1 s it has passed and the view
            // closes.
            host.advance(3_100);
            assertTrue(FullscreenSubtitleManager.getInstance().isShowing());
            host.advance(5_000);
            assertFalse(FullscreenSubtitleManager.getInstance().isShowing());
        }
    }
}
