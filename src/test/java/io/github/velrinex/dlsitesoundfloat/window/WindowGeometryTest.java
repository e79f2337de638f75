/*
 * Checks WindowGeometry's clamping as plain arithmetic, with no Android runtime. clampPosition
 * moves a window inside the screen or a given area, and clampToScreen also enforces a minimum size
 * and a maximum height as a percentage of screen height. equalsValues compares x, y, width and
 * height.
 */
package io.github.velrinex.dlsitesoundfloat.window;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WindowGeometryTest {

    @Test
    public void positionIsPushedInsideTheUsableArea() {
        // x 1000 with width 300 on a 1080-wide screen is pulled back to 1080 - 300 = 780. A screen
        // width of 0 leaves the input untouched.
        assertTrue(WindowGeometry.clampPosition(1000, 10, 300, 100, 1080, 1920).equalsValues(780, 10, 300, 100));
        assertTrue(WindowGeometry.clampPosition(5, 5, 0, -4, 0, 1920).equalsValues(5, 5, 0, -4));
        assertTrue(WindowGeometry.clampPosition(0, 0, 500, 100, 1080, 1920, 100, 50, 2000, -10)
                .equalsValues(100, 50, 1, 100));
        // Width is capped at 1080 and x at 0. The area runs from 100 down to 1920 - 100, so y
        // becomes 100 and height 1720.
        assertTrue(WindowGeometry.clampPosition(-50, 5000, 2000, 3000, 1080, 1920, 0, 100, 0, 100)
                .equalsValues(0, 100, 1080, 1720));
    }

    @Test
    public void screenClampAppliesMinimumAndHeightRatio() {
        // Width rises to the minimum 200, and height 1900 is capped at 60 % of 2000, which is
        // 1200.
        assertTrue(WindowGeometry.clampToScreen(0, 0, 100, 1900, 1080, 2000, 200, 100, 60)
                .equalsValues(0, 0, 200, 1200));
        // The 30 % cap of 600 wins over the minimum height of 800. A percentage of 150 still caps
        // at the full 2000, and 0 leaves a height of 1.
        assertTrue(WindowGeometry.clampToScreen(0, 0, 100, 100, 1080, 2000, 200, 800, 30)
                .equalsValues(0, 0, 200, 600));
        assertTrue(WindowGeometry.clampToScreen(0, 0, 100, 5000, 1080, 2000, 50, 50, 150)
                .equalsValues(0, 0, 100, 2000));
        assertTrue(WindowGeometry.clampToScreen(0, 0, 100, 50, 1080, 2000, 50, 50, 0)
                .equalsValues(0, 0, 100, 1));
        // Width rises to 500, and the window is pushed back onto the 1000×1000 screen: x becomes
        // 1000 - 500 and y becomes 1000 - 300.
        assertTrue(WindowGeometry.clampToScreen(900, 1900, 300, 300, 1000, 1000, 500, 50, 100, 0, 0, 0, 0)
                .equalsValues(500, 700, 500, 300));
    }
}
