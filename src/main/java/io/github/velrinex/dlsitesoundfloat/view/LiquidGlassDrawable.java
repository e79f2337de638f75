/*
 * Draws a rounded dark translucent fill and a thin light rim inside the drawable's bounds. The
 * fill's alpha is recomputed whenever the blur percentage or the system-blur flag changes. The rim
 * is fixed when the drawable is constructed. setAlpha and setColorFilter act on the paints
 * directly.
 */
package io.github.velrinex.dlsitesoundfloat.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Frosted-glass surface: a translucent rounded fill with a light rim. The fill grows denser with
 * the blur percentage, and denser still when no system blur lies behind it.
 */
public class LiquidGlassDrawable extends Drawable {

    private final float cornerPx;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int blurPct = 50;
    private boolean systemBlurActive = false;

    private LiquidGlassDrawable(float cornerPx, float density) {
        this.cornerPx = cornerPx;
        rim.setStyle(Paint.Style.STROKE);
        // The rim is at least one pixel wide, and one dp wide on denser screens.
        rim.setStrokeWidth(Math.max(1f, density));
        rim.setColor(0x40FFFFFF);
        updateFill();
    }

    /** The chip used for buttons and panels over the player page. */
    public static LiquidGlassDrawable frostChip(float cornerPx, float density) {
        return new LiquidGlassDrawable(cornerPx, density);
    }

    public void setBlurPct(int pct) {
        // The percentage is clamped to 0..100, so 150 is treated as 100.
        blurPct = Math.max(0, Math.min(100, pct));
        updateFill();
    }

    public void setSystemBlurActive(boolean active) {
        systemBlurActive = active;
        updateFill();
    }

    private void updateFill() {
        // Alpha runs from 48 up to 160. At the default 50 percent with no system blur it is 48 +
        // 32 + 48 = 128, or 0x80. The extra 48 thickens the fill when nothing blurs the background
        // behind it.
        int alpha = 0x30 + blurPct * 0x40 / 100 + (systemBlurActive ? 0 : 0x30);
        fill.setColor((alpha << 24) | 0x2A2F3A);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        rect.set(getBounds());
        // The radius is capped at half the shorter side, so a 40×20 px rect with cornerPx 30 uses
        // 10.
        float r = Math.min(cornerPx, Math.min(rect.width(), rect.height()) / 2f);
        canvas.drawRoundRect(rect, r, r, fill);
        float inset = rim.getStrokeWidth() / 2f;
        // The rect is inset by half the stroke so that the rim's outer edge stays inside the
        // bounds.
        rect.inset(inset, inset);
        canvas.drawRoundRect(rect, r, r, rim);
    }

    @Override
    public void setAlpha(int alpha) {
        fill.setAlpha(alpha);
        // The rim gets a quarter of the given alpha, so 255 becomes 63. Paint.setAlpha replaces
        // the fill's computed alpha until the next updateFill.
        rim.setAlpha(alpha / 4);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fill.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
