package io.github.velrinex.dlsitesoundfloat.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.velrinex.dlsitesoundfloat.config.FullscreenScalePrefs;
import io.github.velrinex.dlsitesoundfloat.config.SubtitleConfig;
import io.github.velrinex.dlsitesoundfloat.start.HostApplication;
import io.github.velrinex.dlsitesoundfloat.start.HostPlay;
import io.github.velrinex.dlsitesoundfloat.view.FullscreenSubtitleView;
import io.github.velrinex.dlsitesoundfloat.window.FullscreenSubtitleManager;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** H6: the capsule opens the fullscreen subtitles; back, and 5 s of no subtitles, close them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class HostFullscreenTest {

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
            host.play(0, 10_500);
            View capsule = decor.findViewWithTag("dlsitefloat_capsule");
            assertEquals(View.VISIBLE, capsule.getVisibility());

            capsule.performClick();
            host.idle();
            assertTrue(FullscreenSubtitleManager.getInstance().isShowing());
            assertEquals(View.GONE, capsule.getVisibility());
            FullscreenSubtitleView fs = find(decor, FullscreenSubtitleView.class);
            assertNotNull(fs);
            // cue #2 (10-14 s) is the highlighted block: full alpha, others dimmed
            LinearLayout lines = (LinearLayout) find(fs, android.widget.ScrollView.class).getChildAt(0);
            TextView active = (TextView) ((LinearLayout) lines.getChildAt(2)).getChildAt(0);
            TextView other = (TextView) ((LinearLayout) lines.getChildAt(1)).getChildAt(0);
            assertEquals("Track 1, line 3", active.getText().toString());
            assertTrue(active.getAlpha() > other.getAlpha());
            assertEquals("left", FullscreenScalePrefs.textAlign(host.app));

            ArrayList<View> back = new ArrayList<>();
            fs.findViewsWithText(back, "Back", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            back.get(0).performClick();
            host.idle();
            assertFalse(FullscreenSubtitleManager.getInstance().isShowing());
            assertEquals(View.VISIBLE, capsule.getVisibility());

            capsule.performClick();
            host.advance(5_000);
            host.play(2, 0);
            host.advance(3_100);
            assertTrue(FullscreenSubtitleManager.getInstance().isShowing());
            host.advance(5_000);
            assertFalse(FullscreenSubtitleManager.getInstance().isShowing());
        }
    }
}
