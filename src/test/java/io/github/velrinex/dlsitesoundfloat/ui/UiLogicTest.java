/*
 * Checks the pure rule classes behind the settings screen, with Robolectric supplying Android
 * types such as JSONObject and LinearLayout. The classes covered are draft dirtiness and
 * quantising, the five-tap experimental unlock, import preflight, per-section resets, liquid-glass
 * rows, preview backdrop math and preview collapse geometry. Each test feeds fixed inputs to
 * static helpers and asserts exact outputs, so the numbers here pin those helpers' contracts. Only
 * the liquid-glass test builds real views, through a recording Ops implementation.
 */
package io.github.velrinex.dlsitesoundfloat.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;

import io.github.velrinex.dlsitesoundfloat.config.SubtitleConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings screen's rules. */
@RunWith(RobolectricTestRunner.class)
public class UiLogicTest {

    @Test
    public void draftPolicyCountsDirtySectionsAndIgnoresTheLanguage() {
        SubtitleConfig saved = new SubtitleConfig();
        SubtitleConfig d = saved.copy();
        // Only uiLanguage differs from saved here, and the draft must still count as clean, so the
        // language stays out of the dirty comparison.
        d.uiLanguage = "en";
        assertFalse(SettingsDraftPolicy.isDirty(d, saved));
        // A null draft against a saved config is dirty, while null against null is clean.
        assertTrue(SettingsDraftPolicy.isDirty(null, saved));
        assertFalse(SettingsDraftPolicy.isDirty(null, null));
        // An activeScale change of 0.00005 must count as no dirty section.
        d.activeScale = 1.00005f;
        assertEquals(0, SettingsDraftPolicy.dirtySectionCount(d, saved));
        // Five fields, each expected to sit in a different section, must give a count of exactly
        // 5. Moving two of them into one section would change the expected count.
        d.shadowRadius = 3;
        d.inactiveBlurSteps = 1;
        d.textAlign = "left";
        d.liquidGlassBlurPct = 1;
        d.fullscreenTextAlign = "right";
        assertEquals(5, SettingsDraftPolicy.dirtySectionCount(d, saved));
        // A null draft yields 0 sections even though isDirty(null, saved) is true.
        assertEquals(0, SettingsDraftPolicy.dirtySectionCount(null, saved));
        SettingsDraftPolicy.SaveBarState bar = SettingsDraftPolicy.saveBarState(d, saved);
        assertTrue(bar.dirty);
        assertEquals(5, bar.sectionDisplayCount);
        // A fresh copy of saved shows 0 unsaved sections.
        assertEquals(0, SettingsDraftPolicy.unsavedSectionDisplayCount(saved.copy(), saved));
        SubtitleConfig q = new SubtitleConfig();
        q.activeScale = 1.26f;
        q.lineSpacingDp = 2.3f;
        q.wrapExtraSpacingDp = 0.2f;
        // The expected results fit a 0.1 step for activeScale and a 0.5 step for both spacings:
        // 1.26 becomes 1.3, 2.3 becomes 2.5, and 0.2 becomes 0.
        SettingsDraftPolicy.quantize(q);
        assertEquals(1.3f, q.activeScale, 1e-6);
        assertEquals(2.5f, q.lineSpacingDp, 0);
        assertEquals(0f, q.wrapExtraSpacingDp, 0);
    }

    @Test
    public void experimentalUnlockNeedsFiveTapsWithin3sGaps() {
        SettingsExperimentalLogic.TapState s = null;
        // Taps at 1000, 4000, 7000 and 10000 ms are exactly 3000 ms apart and must all stay
        // PROGRESS, so a 3 s gap still continues the streak.
        for (int i = 0; i < 4; i++) {
            SettingsExperimentalLogic.UnlockResult r = SettingsExperimentalLogic.onStatusTap(false, s, 1000 + i * 3000L);
            assertEquals(SettingsExperimentalLogic.UnlockOutcome.PROGRESS, r.outcome);
            s = r.next;
        }
        // The fifth tap at 13000 ms, again 3000 ms later, unlocks.
        assertEquals(SettingsExperimentalLogic.UnlockOutcome.UNLOCKED,
                SettingsExperimentalLogic.onStatusTap(false, s, 13_000).outcome);
        // At 13001 ms the gap is 3001 ms, so the streak restarts with count 1.
        assertEquals(1, SettingsExperimentalLogic.onStatusTap(false, s, 13_001).next.count);
        // When the feature is already on, a tap reports ALREADY_ON and resets the count to 0.
        SettingsExperimentalLogic.UnlockResult on = SettingsExperimentalLogic.onStatusTap(true, s, 13_000);
        assertEquals(SettingsExperimentalLogic.UnlockOutcome.ALREADY_ON, on.outcome);
        assertEquals(0, on.next.count);
        // The card shows when the second flag is set even if the first is not. Fullscreen survives
        // a master toggle only when both flags are true.
        assertTrue(SettingsExperimentalLogic.shouldShowCard(false, true));
        assertFalse(SettingsExperimentalLogic.cacheEnabledAfterMasterToggle(false, true));
        assertFalse(SettingsExperimentalLogic.fullscreenEnabledAfterMasterToggle(true, false));
        assertTrue(SettingsExperimentalLogic.fullscreenEnabledAfterMasterToggle(true, true));
        assertFalse(SettingsExperimentalLogic.shouldShowFullscreenAlign(true, false));
        assertFalse(SettingsExperimentalLogic.childControlsEnabled(false));
    }

    @Test
    public void importPreflightAndMappings() throws Exception {
        // The key-set check accepts a set holding ui_language and rejects an empty set. The JSON
        // form rejects null and accepts text_align even with a numeric value.
        assertTrue(SettingsImportLogic.looksLikeSubtitleConfig(new HashSet<>(Arrays.asList("ui_language"))));
        assertFalse(SettingsImportLogic.looksLikeSubtitleConfig(new HashSet<String>()));
        assertFalse(SettingsImportLogic.looksLikeSubtitleConfig((JSONObject) null));
        assertTrue(SettingsImportLogic.looksLikeSubtitleConfig(new JSONObject("{\"text_align\":1}")));
        // With supported version 2, version 3 is TOO_NEW. Version 0 without the second flag is
        // BROKEN_SHELL, yet version 2 without it is OK.
        assertEquals(SettingsImportLogic.Preflight.TOO_NEW, SettingsImportLogic.preflight(3, true, 2));
        assertEquals(SettingsImportLogic.Preflight.BROKEN_SHELL, SettingsImportLogic.preflight(0, false, 2));
        assertEquals(SettingsImportLogic.Preflight.OK, SettingsImportLogic.preflight(0, true, 2));
        assertEquals(SettingsImportLogic.Preflight.OK, SettingsImportLogic.preflight(2, false, 2));
        SubtitleConfig c = new SubtitleConfig();
        c.uiLanguage = "en";
        c.activeScale = 1.04f;
        // A null second argument is accepted. The import resets uiLanguage to "system" and snaps
        // activeScale from 1.04 to 1.0.
        SettingsImportLogic.prepareImportedDraft(c, null);
        assertEquals("system", c.uiLanguage);
        assertEquals(1.0f, c.activeScale, 1e-6);
        // alignValueOf and alignIndex round-trip for indexes 0 to 2. A null value maps to index 1,
        // and the out-of-range index 7 maps to "center".
        for (int i = 0; i < 3; i++) assertEquals(i, SettingsImportLogic.alignIndex(SettingsImportLogic.alignValueOf(i)));
        assertEquals(1, SettingsImportLogic.alignIndex(null));
        assertEquals("center", SettingsImportLogic.alignValueOf(7));
    }

    @Test
    public void resetsTouchOnlyTheirSection() {
        SubtitleConfig c = new SubtitleConfig();
        c.subtitleColor = 1;
        c.inactiveBlurSteps = 1;
        c.fontWeight = "serif";
        c.floatWindowColor = 2;
        c.debugLog = true;
        // resetMain restores subtitleColor to opaque white but must leave inactiveBlurSteps, which
        // belongs to another section, at 1.
        SettingsResetLogic.resetMain(c);
        assertEquals(0xFFFFFFFF, c.subtitleColor);
        assertEquals(1, c.inactiveBlurSteps);
        // Together with resetMain, these resets must return every field sameParametersAs compares
        // to its default, apart from debugLog, which the test clears by hand.
        SettingsResetLogic.resetInactive(c);
        SettingsResetLogic.resetTypo(c);
        // A null config must not throw.
        SettingsResetLogic.resetTypo(null);
        c.debugLog = false;
        assertTrue(c.sameParametersAs(new SubtitleConfig()));
    }

    @Test
    public void liquidGlassRowsAndLock() {
        // In the locked state the panel colour row shows at alpha 0.38 and cannot be used;
        // otherwise it shows at alpha 1.
        assertEquals(0.38f, SettingsLiquidGlassLogic.panelColorAlpha(true), 0);
        assertEquals(1f, SettingsLiquidGlassLogic.panelColorAlpha(false), 0);
        assertFalse(SettingsLiquidGlassLogic.panelColorInteractive(true));
        assertTrue(SettingsLiquidGlassLogic.childrenVisible(true));
        List<String> calls = new ArrayList<>();
        LinearLayout parent = new LinearLayout(RuntimeEnvironment.getApplication());
        SettingsLiquidGlassRows.Ops ops = new SettingsLiquidGlassRows.Ops() {
            // Records each row name and adds one child view per row except blur. That makes the
            // child indexes checkable through pinCardLastBottom.
            void add(LinearLayout p, String n) { calls.add(n); if (!n.equals("blur")) p.addView(new View(p.getContext())); }
            @Override public void addMasterSwitch(LinearLayout p) { add(p, "master"); }
            @Override public void addBackdropLum(LinearLayout p) { add(p, "backdrop"); }
            @Override public void addTransparency(LinearLayout p) { add(p, "transparency"); }
            @Override public void addPanelLum(LinearLayout p) { add(p, "panel"); }
            @Override public void addBlur(LinearLayout p) { add(p, "blur"); }
            @Override public void addReset(LinearLayout p) { add(p, "reset"); }
            @Override public void pinCardLastBottom(LinearLayout p, View last) { calls.add("pin" + p.indexOfChild(last)); }
            @Override public void applyChildrenVisibility() { calls.add("visibility"); }
        };
        SettingsLiquidGlassRows.build(parent, ops);
        // "pin4" means build pins the child at index 4: master, backdrop, transparency, panel and
        // reset fill indexes 0 to 4, and blur adds none. Visibility is applied last.
        assertEquals(Arrays.asList("master", "backdrop", "transparency", "panel", "blur", "reset", "pin4", "visibility"), calls);
        calls.clear();
        // A null parent makes build call no Ops method at all.
        SettingsLiquidGlassRows.build(null, ops);
        assertTrue(calls.isEmpty());
    }

    @Test
    public void previewBackdropMath() {
        // A value of 50 gives a 4.5 px radius and 300 gives 9 px.
        assertEquals(4.5f, SettingsPreviewBackdropLogic.blurRadiusPx(50), 1e-6);
        assertEquals(9f, SettingsPreviewBackdropLogic.blurRadiusPx(300), 1e-6);
        int[] floor = new int[1];
        // blurRadiusFrac returns the fraction 0.5 of 4.5 and writes the whole part 4 into
        // floor[0].
        assertEquals(0.5f, SettingsPreviewBackdropLogic.blurRadiusFrac(4.5f, floor), 1e-6);
        assertEquals(4, floor[0]);
        assertFalse(SettingsPreviewBackdropLogic.shouldInterpolateBlur(0.005f));
        assertEquals(91, SettingsPreviewBackdropLogic.panelPreviewBottomAlpha(146));
        // For 0xFF102030 the gradient keeps the RGB and runs from alpha 0x92 (146) down to 0x5B
        // (91), which is panelPreviewBottomAlpha(146) from the line above.
        assertArrayEquals(new int[]{0x92102030, 0x5B102030}, SettingsPreviewBackdropLogic.panelPreviewGradientColors(0xFF102030));
        // A factor of 2 saturates at full alpha 0xFF instead of overflowing.
        assertEquals(0xFF102030, SettingsPreviewBackdropLogic.withAlpha(0x00102030, 2f));
        // The seed mixes the four inputs as (a*31) ^ b ^ (c*131) ^ (d*3571); here that is 62 ^ 1 ^
        // 393 ^ 14284.
        assertEquals((2 * 31) ^ 1 ^ (3 * 131) ^ (4 * 3571), SettingsPreviewBackdropLogic.backdropSeed(1, 2, 3, 4));
        assertEquals(1f, SettingsPreviewBackdropLogic.backdropLumFromArgb(new int[]{0xFFFFFFFF}), 1e-6);
        assertEquals(0f, SettingsPreviewBackdropLogic.backdropLumFromArgb(null), 0);
        // Indexes are clamped to the range 0 to n-1: -3 becomes 0 and 9 becomes 3 for n = 4.
        assertEquals(0, SettingsPreviewBackdropLogic.clampIndex(-3, 4));
        assertEquals(3, SettingsPreviewBackdropLogic.clampIndex(9, 4));
        assertEquals(0xFF000000, SettingsPreviewBackdropLogic.lerpArgb(0xFF000000, 0xFFFFFFFF, 0f));
        assertEquals(0xFFFFFFFF, SettingsPreviewBackdropLogic.lerpArgb(0xFF000000, 0xFFFFFFFF, 1f));
        // Halfway between 0 and 255 each channel lands on 0x80 (128), so 127.5 rounds up.
        assertEquals(0xFF808080, SettingsPreviewBackdropLogic.lerpArgb(0xFF000000, 0xFFFFFFFF, 0.5f));
        // A 4×4 tile with one white pixel at index 5, that is row 1, column 1. Radius 0 must
        // return the tile unchanged.
        int[] tile = new int[16];
        tile[5] = 0xFFFFFFFF;
        assertArrayEquals(tile, SettingsPreviewBackdropLogic.blurTile(tile, 4, 0));
        int[] blurred = SettingsPreviewBackdropLogic.blurTile(tile, 4, 1);
        // Radius 1 spreads the white pixel, so it dims at index 5 and the corner at index 0 picks
        // some up.
        assertTrue(blurred[5] != 0xFFFFFFFF && blurred[0] != 0 && (blurred[15] >>> 24) < 0xFF);
        // A radius of 2.004 has a fraction below the interpolation threshold, as 0.005 already is,
        // so it must match plain radius 2.
        assertArrayEquals(SettingsPreviewBackdropLogic.blurTile(tile, 4, 2),
                SettingsPreviewBackdropLogic.blurTileInterpolated(tile, 4, 2.004f));
    }

    @Test
    public void previewCollapseGeometry() {
        // Progress 0 leaves the card wrap-sized and progress 1 gives the collapsed 100. At 0.5 the
        // height is 300 + (100 - 300) * 0.5 = 200.
        assertEquals(SettingsPreviewCollapseLogic.HEIGHT_WRAP, SettingsPreviewCollapseLogic.cardHeightPx(300, 100, 0));
        assertEquals(100, SettingsPreviewCollapseLogic.cardHeightPx(300, 100, 1));
        assertEquals(200, SettingsPreviewCollapseLogic.cardHeightPx(300, 100, 0.5f));
        // Content moves up by collapsed height times progress: 100 * 0.5 = 50.
        assertEquals(-50f, SettingsPreviewCollapseLogic.contentTranslationY(100, 0.5f), 0);
        assertNull(SettingsPreviewCollapseLogic.clipBoundsOrNull(0, 10, 50, 100, 100));
        assertNull(SettingsPreviewCollapseLogic.clipBoundsOrNull(1, 10, 10, 100, 100));
        // At half progress, top is 5, half of 10, and bottom is 75, midway between 100 and 50.
        // Progress 0 and progress 1 give no clip.
        SettingsPreviewCollapseLogic.ClipBounds cb = SettingsPreviewCollapseLogic.clipBoundsOrNull(0.5f, 10, 50, 100, 100);
        assertEquals(5, cb.top);
        assertEquals(75, cb.bottom);
        SettingsPreviewCollapseLogic.CollapsedMetrics m =
                SettingsPreviewCollapseLogic.fromChildHeights(10, new int[]{20, 30, 40, 50}, 1, 3, 200);
        assertEquals(30, m.winDy);
        assertEquals(120, m.winH);
        assertEquals(150, m.clipBottom);
        assertTrue(m.valid);
        // The same children with a limit of 120 are invalid, since clipBottom 150 exceeds it. An
        // array without index 3 gives null.
        assertFalse(SettingsPreviewCollapseLogic.fromChildHeights(10, new int[]{20, 30, 40, 50}, 1, 3, 120).valid);
        assertNull(SettingsPreviewCollapseLogic.fromChildHeights(10, new int[]{20, 30, 40}, 1, 3, 200));
        assertEquals(300, SettingsPreviewCollapseLogic.inferContentWidth(300, 1080, 32, 8, 8));
        // A width of 0 falls back to 1080 - 32 - 8 - 8 = 1032; a given width of 300 is kept.
        assertEquals(1032, SettingsPreviewCollapseLogic.inferContentWidth(0, 1080, 32, 8, 8));
    }
}
