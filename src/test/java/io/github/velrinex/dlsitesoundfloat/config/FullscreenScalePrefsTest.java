/*
 * Checks that FullscreenScalePrefs clamps and rounds the two scale settings. It also checks that a
 * null context or an unreadable stored value falls back to the defaults. Finally, it checks that
 * the text alignment is copied from the saved config the first time it is read and not again.
 */
package io.github.velrinex.dlsitesoundfloat.config;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FullscreenScalePrefsTest {

    @Test
    public void scalesAreClampedAndRoundedAndAlignSeedsFromTheSavedConfigOnce() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals(FullscreenScalePrefs.ACTIVE_DEF, FullscreenScalePrefs.activeScale(ctx), 0);
        assertEquals(FullscreenScalePrefs.ACTIVE_DEF, FullscreenScalePrefs.activeScale(null), 0);
        // 1.26 is stored as 1.3, so scales are kept to one decimal, and 9 is clamped to the 1.8
        // ceiling. A raw 0.1 written past the setter reads back as the 0.8 floor, so the clamp
        // also applies on read.
        FullscreenScalePrefs.setActiveScale(ctx, 1.26f);
        assertEquals(1.3f, FullscreenScalePrefs.activeScale(ctx), 1e-6);
        FullscreenScalePrefs.setActiveScale(ctx, 9f);
        assertEquals(1.8f, FullscreenScalePrefs.activeScale(ctx), 1e-6);
        ctx.getSharedPreferences("dlsitefloat_fullscreen_ui", 0).edit().putFloat("fullscreen_active_scale", 0.1f).commit();
        assertEquals(0.8f, FullscreenScalePrefs.activeScale(ctx), 1e-6);
        // The percentage is clamped to a floor of 50. A string stored under the same key reads
        // back as the default instead of throwing.
        FullscreenScalePrefs.setInactiveScalePct(ctx, 10);
        assertEquals(50, FullscreenScalePrefs.inactiveScalePct(ctx));
        ctx.getSharedPreferences("dlsitefloat_fullscreen_ui", 0).edit().putString("fullscreen_inactive_scale_pct", "x").commit();
        assertEquals(FullscreenScalePrefs.INACTIVE_PCT_DEF, FullscreenScalePrefs.inactiveScalePct(ctx));

        SubtitleConfig saved = new SubtitleConfig();
        saved.fullscreenTextAlign = "right";
        RemoteConfig.save(ctx, saved);
        assertEquals("right", FullscreenScalePrefs.textAlign(ctx));
        // The second save is not picked up because the first read already seeded the alignment. An
        // unrecognised value such as justify reads back as left.
        saved.fullscreenTextAlign = "center";
        RemoteConfig.save(ctx, saved);
        assertEquals("right", FullscreenScalePrefs.textAlign(ctx));
        FullscreenScalePrefs.setTextAlign(ctx, "justify");
        assertEquals("left", FullscreenScalePrefs.textAlign(ctx));
    }
}
