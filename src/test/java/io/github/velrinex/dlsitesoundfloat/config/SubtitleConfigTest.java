/*
 * Tests SubtitleConfig's JSON form and comparison. A round trip through text keeps the schema and
 * every field, and sameParametersAs notices a change in a float, a string or a boolean field and
 * returns false for null. fromJson keeps defaults for absent keys and clamps percentages that are
 * out of range.
 */
package io.github.velrinex.dlsitesoundfloat.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubtitleConfigTest {

    @Test
    public void jsonRoundTripKeepsEveryFieldAndSchema() throws Exception {
        SubtitleConfig c = new SubtitleConfig();
        c.subtitleColor = 0xFF112233;
        c.activeScale = 1.3f;
        c.fullscreenTextAlign = "right";
        c.liquidGlass = true;
        c.uiLanguage = "en";
        // Parsing the serialised string, not reusing the object, checks what would actually be
        // written out. The colour is expected under subtitle_color as a plain int.
        JSONObject o = new JSONObject(c.toJson().toString());
        assertEquals(SubtitleConfig.SCHEMA, SubtitleConfig.schemaOf(o));
        assertEquals(0xFF112233, o.getInt("subtitle_color"));
        SubtitleConfig back = SubtitleConfig.fromJson(o);
        assertTrue(back.sameParametersAs(c));
        assertEquals("right", back.fullscreenTextAlign);
    }

    @Test
    public void sameParametersAsSeesEachKindOfField() {
        SubtitleConfig a = new SubtitleConfig();
        assertTrue(a.sameParametersAs(a.copy()));
        SubtitleConfig b = a.copy();
        b.lineSpacingDp = 0.5f;
        assertFalse(a.sameParametersAs(b));
        b = a.copy();
        b.uiLanguage = "en";
        assertFalse(a.sameParametersAs(b));
        b = a.copy();
        b.debugLog = true;
        assertFalse(a.sameParametersAs(b));
        assertFalse(a.sameParametersAs(null));
    }

    @Test
    public void fromJsonKeepsDefaultsForMissingKeysAndClampsPercentages() throws Exception {
        // A shadow_strength of 250 is clamped to 100, and text_align is read as given.
        // inactiveScalePct, absent from the input, must equal a new config's default.
        SubtitleConfig c = SubtitleConfig.fromJson(new JSONObject("{\"shadow_strength\":250,\"text_align\":\"left\"}"));
        assertEquals(100, c.shadowStrength);
        assertEquals("left", c.textAlign);
        assertEquals(new SubtitleConfig().inactiveScalePct, c.inactiveScalePct);
    }
}
