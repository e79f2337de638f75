/*
 * Pins the util helpers with exact values: cover ambient colour pairs, component-wise host version
 * checks, font path names, and MoriAccent's contrast guard, dimming and morimod toggle. The last
 * test writes MoriAccent's private static sLoaderRef by reflection and points it at the loader of
 * the test AccentColor class. That makes accentOr read that class's enabled flag and fixed ACCENT.
 */
package io.github.velrinex.dlsitesoundfloat.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;

import io.github.velrinex.morimod.hook.AccentColor;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Cover colours, host version checks, font names, the morimod accent and its contrast guard. */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    @Test
    public void coverAmbientColours() {
        // Null input and a pixel with alpha 0x0F both give null, so low-alpha pixels are ignored.
        assertNull(CoverAmbientLogic.dominantPair(null));
        assertNull(CoverAmbientLogic.dominantPair(new int[]{0x0FFFFFFF}));
        int[] pair = CoverAmbientLogic.dominantPair(new int[]{0xFF000000, 0xFFFFFFFF, 0x00FF0000});
        // The transparent red pixel is left out. Black and white average to 0x7F grey, which
        // becomes the first colour after darkening by 0.72; the darkest pixel, black, is the
        // second.
        assertArrayEquals(new int[]{CoverAmbientLogic.darken(0xFF7F7F7F, 0.72f), 0xFF000000}, pair);
        // no dark pixel: the accent is the average at 45 %
        assertEquals(CoverAmbientLogic.darken(CoverAmbientLogic.darken(0xFFFFFFFF, 0.45f), 0.55f),
                CoverAmbientLogic.dominantPair(new int[]{0xFFFFFFFF})[1]);
        assertArrayEquals(new int[]{CoverAmbientLogic.FALLBACK_TOP, CoverAmbientLogic.FALLBACK_BOTTOM},
                CoverAmbientLogic.fallbackPair(0));
        // Colour 0 selects the fixed fallback pair; any other colour gets full alpha and is
        // darkened by 0.55.
        assertEquals(CoverAmbientLogic.darken(0xFF102030, 0.55f), CoverAmbientLogic.fallbackPair(0x102030)[0]);
        // darken forces alpha to 0xFF and scales each channel: 0xFF * 0.5 = 127.5 becomes 0x80. A
        // factor of 3 leaves the colour unchanged, so factors above 1 act as 1.
        assertEquals(0xFF804020, CoverAmbientLogic.darken(0x80FF8040, 0.5f));
        assertEquals(0xFFFF8040, CoverAmbientLogic.darken(0x00FF8040, 3f));
    }

    @Test
    public void hostVersionComparesComponentWise() {
        assertTrue(HostInfo.versionAtLeast("2.25.0", 2, 25, 0));
        // A missing patch part counts as 0. A non-numeric part or a null string fails the check.
        assertTrue(HostInfo.versionAtLeast("2.25", 2, 25, 0));
        assertTrue(HostInfo.versionAtLeast("3.0.0", 2, 99, 99));
        assertFalse(HostInfo.versionAtLeast("2.24.1", 2, 25, 0));
        assertFalse(HostInfo.versionAtLeast("2.x.0", 1, 0, 0));
        assertFalse(HostInfo.versionAtLeast(null, 0, 0, 0));
    }

    @Test
    public void hostFontNames() {
        // Takes the text after the last slash. A name without a slash is returned whole, a
        // trailing slash gives host_font.ttf, and null gives "".
        assertEquals("a.ttf", HostFont.baseNameOf("file:/sdcard/a.ttf"));
        assertEquals("b.otf", HostFont.baseNameOf("user:fonts/b.otf"));
        assertEquals("family:serif", HostFont.baseNameOf("family:serif"));
        assertEquals("host_font.ttf", HostFont.baseNameOf("user:dir/"));
        assertEquals("", HostFont.baseNameOf(null));
        // Only the user: form yields a path, trimmed. A path containing .. or an empty remainder
        // gives null.
        assertEquals("fonts/a.ttf", HostFont.userRelOf("user: fonts/a.ttf "));
        assertNull(HostFont.userRelOf("user:../x.ttf"));
        assertNull(HostFont.userRelOf("file:/a.ttf"));
        assertNull(HostFont.userRelOf("user:"));
    }

    @Test
    public void accentIsOnlyEverDimmedUntilLegible() {
        // White is dimmed to 0xB2 grey, while the already legible purple is kept, and dimmed
        // yellow must end with luma at most 0.75.
        assertEquals(0xFFB2B2B2, MoriAccent.contrastSafe(0xFFFFFFFF));
        assertEquals(0xFFC387E8, MoriAccent.contrastSafe(0xFFC387E8));
        assertTrue(MoriAccent.luma(MoriAccent.contrastSafe(0xFFFFFF00)) <= 0.75f);
        assertEquals(0xFF6E4C83, MoriAccent.offState(0xFFC387E8));
        // Unlike darken, dim keeps the alpha 0x80 and clamps the brightened channels at 0xFF.
        assertEquals(0x80FFFFFF, MoriAccent.dim(0x80808080, 3f));
    }

    @Test
    public void accentFollowsTheMorimodToggle() throws Exception {
        Field loader = MoriAccent.class.getDeclaredField("sLoaderRef");
        loader.setAccessible(true);
        loader.set(null, new WeakReference<>(AccentColor.class.getClassLoader()));
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals(AccentColor.ACCENT, MoriAccent.accentOr(ctx, 1));
        // switched off: back to the caller's default once the cached accent is due again
        AccentColor.enabled = false;
        // Waits just past 2 s so the cached accent expires and the disabled toggle is read.
        SystemClock.sleep(2_001);
        assertEquals(1, MoriAccent.accentOr(ctx, 1));
    }
}
