/*
 * Checks that SubtitleLineView puts its stored shadow back onto its paint on every draw.
 * Robolectric's native graphics mode makes draw run for real: the test wipes the paint's shadow,
 * draws into a 10×10 bitmap, expects radius 6 and dy 2 again, and then expects radius 0 to clear
 * it.
 */
package io.github.velrinex.dlsitesoundfloat.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SubtitleLineViewTest {

    @Test
    public void shadowIsSetAgainOnEveryDraw() {
        SubtitleLineView v = new SubtitleLineView(RuntimeEnvironment.getApplication());
        v.setSubtitleShadow(6f, 2f, 0xFF000000);
        assertEquals(6f, v.getPaint().getShadowLayerRadius(), 0);
        v.getPaint().clearShadowLayer();
        v.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertEquals(6f, v.getPaint().getShadowLayerRadius(), 0);
        assertEquals(2f, v.getPaint().getShadowLayerDy(), 0);
        v.setSubtitleShadow(0f, 0f, 0);
        assertEquals(0f, v.getPaint().getShadowLayerRadius(), 0);
    }
}
