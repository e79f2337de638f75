/*
 * A TextView that stores a caller-chosen shadow blur radius, vertical offset and color, and puts
 * them back on its text paint before every draw.
 */
package io.github.velrinex.dlsitesoundfloat.view;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.TextView;

public class SubtitleLineView extends TextView {

    private float shadowRadius;
    private float shadowDy;
    private int shadowColor;

    public SubtitleLineView(Context context) {
        super(context);
    }

    /**
     * Values are in pixels; the horizontal offset is always zero.
     */
    public void setSubtitleShadow(float radiusPx, float dyPx, int color) {
        shadowRadius = radiusPx;
        shadowDy = dyPx;
        shadowColor = color;
        applyShadow();
    }

    private void applyShadow() {
        // Any throwable from setting the shadow layer is swallowed, so drawing goes on.
        try {
            getPaint().setShadowLayer(shadowRadius, 0f, shadowDy, shadowColor);
        } catch (Throwable ignore) {
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Re-apply the shadow before each draw in case the paint was reset.
        applyShadow();
        super.onDraw(canvas);
    }
}
