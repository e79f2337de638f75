package io.github.velrinex.dlsitesoundfloat.view;

import android.graphics.Paint;

/** Text drawn in the device's own font, with weight given by fake bold. */
public final class SystemFont {

    private SystemFont() {}

    public static void clearTypeface(Paint paint) {
        if (paint != null) paint.setTypeface(null);
    }

    public static void applyBold(Paint paint, boolean bold) {
        if (paint != null) paint.setFakeBoldText(bold);
    }
}
