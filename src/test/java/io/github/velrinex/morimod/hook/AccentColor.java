package io.github.velrinex.morimod.hook;

/** Test double of the morimod class that MoriAccent calls by reflection: its toggle and a fixed accent. */
public final class AccentColor {
    public static final int ACCENT = 0xFF336699;
    public static boolean enabled = true;

    public static boolean on() { return enabled; }

    public static int remap(int color) { return ACCENT; }
}
