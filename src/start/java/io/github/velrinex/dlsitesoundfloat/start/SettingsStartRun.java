/*
 * Opens the settings screen under Robolectric after registering the host package with the shadow
 * package manager, then prints every visible text and switch state. It then unlocks the
 * experimental card, turns debug logging on, saves, and checks that RemoteConfig sees the change
 * before writing a screenshot. The host is installed before the activity is built, so the screen
 * is created with the host present. RemoteConfig is read only after the save click.
 */
package io.github.velrinex.dlsitesoundfloat.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import io.github.velrinex.dlsitesoundfloat.R;
import io.github.velrinex.dlsitesoundfloat.config.RemoteConfig;
import io.github.velrinex.dlsitesoundfloat.hook.XposedEntry;
import io.github.velrinex.dlsitesoundfloat.ui.SettingsActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Settings start run: launches the settings screen (with the host app installed), prints its
 * texts, unlocks the experimental card, makes and saves one change, shows that the host side reads it, and writes
 * target/settings.png. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1700dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsStartRun {

    /** The host package, installed at the given version. */
    public static void installHost(String versionName) {
        // Only the package name and version are set. The shadow package manager then reports the
        // host as installed at that version to any code that queries it.
        PackageInfo pi = new PackageInfo();
        pi.packageName = XposedEntry.HOST_PACKAGE;
        pi.versionName = versionName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
    }

    /**
     * Depth-first walk that skips any view that is not VISIBLE, together with all its children.
     * Non-empty TextViews print their text indented. Switches print [on] or [off] instead of a
     * label, because Switch is itself a TextView and is excluded from the text branch.
     */
    static void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && !(v instanceof Switch) && ((TextView) v).getText().length() > 0) {
            out.append("  ").append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof Switch) out.append("  [").append(((Switch) v).isChecked() ? "on" : "off").append("]\n");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so the screen is fully
        // built before it is read.
        installHost("2.25.0");
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity a = c.get();
        View root = a.findViewById(R.id.settings_root);
        StringBuilder sb = new StringBuilder();
        texts(root, sb);
        System.out.println("== settings screen:\n" + sb);

        // The tap count matters here. The experimental card is read right after exactly five
        // clicks on the status card.
        for (int i = 0; i < 5; i++) a.findViewById(R.id.status_card).performClick();
        sb.setLength(0);
        texts(a.findViewById(R.id.card_experimental), sb);
        System.out.println("== after five taps on the status card, the experimental card:\n" + sb);

        // a change: the debug log on, then saved
        ViewGroup row = (ViewGroup) ((ViewGroup) a.findViewById(R.id.group_misc)).getChildAt(3);
        ((Switch) ((ViewGroup) row.getChildAt(0)).getChildAt(2)).setChecked(true);
        // Flipping the switch alone is expected to show the bottom bar with its dirty label.
        // Nothing reaches RemoteConfig until save_button is clicked below.
        System.out.println("== after switching the debug log on: save bar "
                + (a.findViewById(R.id.bottom_bar).getVisibility() == View.VISIBLE ? "shown: " : "hidden")
                + ((TextView) a.findViewById(R.id.dirty_label)).getText());
        a.findViewById(R.id.save_button).performClick();
        System.out.println("== saved; the host side reads debugLog=" + RemoteConfig.get().debugLog);

        File out = new File("target/settings.png");
        // Reuses the host run's PNG writer on this activity's decor view, which is laid out at the
        // 400dp by 1700dp size set in the config qualifiers.
        HostStartRun.writePng(a.getWindow().getDecorView(), out);
        System.out.println("== wrote " + out);
    }
}
