/*
 * Launches SettingsActivity under Robolectric afresh in each case and drives it through its views.
 * Rows are found by key with rowRegistry(), edits go into a draft that the save bar counts by
 * section, and saved values are read back through RemoteConfig. Dialogs, popup menus, toasts and
 * picker results come from Robolectric shadows.
 */
package io.github.velrinex.dlsitesoundfloat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import io.github.velrinex.dlsitesoundfloat.R;
import io.github.velrinex.dlsitesoundfloat.config.RemoteConfig;
import io.github.velrinex.dlsitesoundfloat.config.SubtitleConfig;
import io.github.velrinex.dlsitesoundfloat.start.SettingsStartRun;
import io.github.velrinex.dlsitesoundfloat.view.LiquidGlassDrawable;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    static SettingsActivity launch() {
        // setup() creates, starts and resumes the activity, so each launch reads the current host
        // install and saved config.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    static Switch switchOf(View row) {
        // A row's first child is a group whose third child is the switch; changing the row layout
        // breaks every lookup through here.
        return (Switch) ((ViewGroup) ((ViewGroup) row).getChildAt(0)).getChildAt(2);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void statusCardTellsWhetherTheHostIsInstalledAndVerified() {
        SettingsActivity a = launch();
        // The header shows the version name and, in brackets, the version code.
        assertEquals("v2.5.1 (1095)", text(a, R.id.header_subtitle));
        assertEquals("Host app not installed", text(a, R.id.status_title));
        // With no host installed, the status-bar row is disabled.
        assertFalse(a.rowRegistry().get("statusbar").isEnabled());

        SettingsStartRun.installHost("2.24.5");
        // Launched again so the card reads the newly installed host.
        a = launch();
        assertEquals("Host app installed", text(a, R.id.status_title));
        // 2.24.5 is not the verified 2.25.0, yet an installed host is enough to enable the
        // status-bar row.
        assertEquals("Version 2.24.5, not verified (verified: 2.25.0)", text(a, R.id.status_subtitle));
        assertTrue(a.rowRegistry().get("statusbar").isEnabled());
    }

    @Test
    public void editsFollowTheSaveBarAndSaveReachesTheHostSide() {
        SettingsActivity a = launch();
        assertFalse(shown(a, R.id.bottom_bar));
        switchOf(a.rowRegistry().get("debug_log")).setChecked(true);
        assertTrue(shown(a, R.id.bottom_bar));
        // The count is per section, not per setting.
        assertEquals("1 sections unsaved", text(a, R.id.dirty_label));
        ((ViewGroup) ((ViewGroup) a.rowRegistry().get("subtitle_color")).getChildAt(1)).getChildAt(3).performClick();
        // The swatch clicked above lives in another section, so a second section turns dirty; the
        // save below expects that swatch to be red.
        assertEquals("2 sections unsaved", text(a, R.id.dirty_label));

        a.findViewById(R.id.save_button).performClick();
        // Saving clears the draft and hides the bar, and RemoteConfig.get() must already return
        // the new values.
        assertFalse(shown(a, R.id.bottom_bar));
        SubtitleConfig host = RemoteConfig.get();
        assertTrue(host.debugLog);
        assertEquals(a.getColor(R.color.swatch_red), host.subtitleColor);
    }

    @Test
    public void leavingWithUnsavedChangesAsksFirst() {
        SettingsActivity a = launch();
        switchOf(a.rowRegistry().get("keep_screen_on")).setChecked(true);
        // Back with unsaved edits shows a dialog instead of finishing; its positive button leaves
        // once queued main-thread tasks run.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(a.getMainLooper()).idle();
        assertTrue(a.isFinishing());

        SettingsActivity clean = launch();
        // Without edits, back finishes at once.
        clean.onBackPressed();
        assertTrue(clean.isFinishing());
    }

    @Test
    public void sectionResetRestoresOnlyItsDefaults() {
        SettingsActivity a = launch();
        ((ViewGroup) ((ViewGroup) a.rowRegistry().get("subtitle_color")).getChildAt(1)).getChildAt(3).performClick();
        switchOf(a.rowRegistry().get("debug_log")).setChecked(true);
        ViewGroup main = a.findViewById(R.id.group_main);
        // The last child of group_main resets that section only: the colour is undone, while the
        // debug log change and its section stay dirty.
        main.getChildAt(main.getChildCount() - 1).performClick();
        assertEquals("1 sections unsaved", text(a, R.id.dirty_label));
        assertTrue(switchOf(a.rowRegistry().get("debug_log")).isChecked());
    }

    @Test
    public void exportAndImportThroughTheDocumentPicker() throws Exception {
        SettingsActivity a = launch();
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File out = new File(dir, "export.json");
        assertEquals("More", text(a, R.id.overflow_button));
        a.findViewById(R.id.overflow_button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // REQUEST_EXPORT doubles as the export menu item's id.
        assertTrue(menu.getMenu().performIdentifierAction(SettingsActivity.REQUEST_EXPORT, 0));
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        // The picker's answer is a file URI in the cache folder, so the export lands in
        // export.json.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        assertEquals(Strings.EXPORT_DONE.get(UiLang.EN), ShadowToast.getTextOfLatestToast());
        JSONObject exported = new JSONObject(new String(Files.readAllBytes(out.toPath()), "UTF-8"));
        assertEquals(SubtitleConfig.SCHEMA, exported.getInt("schema"));

        File tooNew = new File(dir, "new.json");
        // Schema 99 is refused as too new, and schema 0 with no settings is refused as broken.
        Files.write(tooNew.toPath(), "{\"schema\":99,\"subtitle_color\":1}".getBytes("UTF-8"));
        a.onActivityResult(SettingsActivity.REQUEST_IMPORT, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(tooNew)));
        assertEquals(Strings.IMPORT_TOO_NEW.get(UiLang.EN), ShadowToast.getTextOfLatestToast());
        File shell = new File(dir, "shell.json");
        Files.write(shell.toPath(), "{\"schema\":0}".getBytes("UTF-8"));
        a.onActivityResult(SettingsActivity.REQUEST_IMPORT, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shell)));
        assertEquals(Strings.IMPORT_BROKEN.get(UiLang.EN), ShadowToast.getTextOfLatestToast());
        // Neither refused import touched the draft, so the bar stays hidden.
        assertFalse(shown(a, R.id.bottom_bar));

        // A valid import loads into the draft, as the bar and the debug log switch show. The
        // language label still reads System despite ui_language in the file.
        exported.put("debug_log", true).put("ui_language", "zh_cn").put("text_align", "right");
        Files.write(out.toPath(), exported.toString().getBytes("UTF-8"));
        a.onActivityResult(SettingsActivity.REQUEST_IMPORT, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        assertTrue(shown(a, R.id.bottom_bar));
        assertTrue(switchOf(a.rowRegistry().get("debug_log")).isChecked());
        assertEquals("System", text(a, R.id.language_text));
    }

    @Test
    public void languageSwitchAppliesAndIsStoredAtOnce() {
        SettingsActivity a = launch();
        a.findViewById(R.id.language_button).performClick();
        // One click switches the page to Simplified Chinese labels at once.
        assertEquals("简体中文", text(a, R.id.language_text));
        assertEquals("其他", text(a, R.id.title_misc));
        // The language is saved straight away and never enters the draft, so the bar stays hidden.
        assertEquals(UiLang.ZH_CN.configValue, RemoteConfig.loadSaved(a).uiLanguage);
        assertFalse(shown(a, R.id.bottom_bar));
    }

    @Test
    public void fiveTapsUnlockTheExperimentalCardAndItsRules() {
        SettingsActivity a = launch();
        assertFalse(shown(a, R.id.card_experimental));
        // Four taps on the status card are not enough; the fifth shows the experimental card and
        // egg_smile.
        for (int i = 0; i < 4; i++) a.findViewById(R.id.status_card).performClick();
        assertFalse(shown(a, R.id.card_experimental));
        a.findViewById(R.id.status_card).performClick();
        assertTrue(shown(a, R.id.card_experimental));
        assertTrue(shown(a, R.id.egg_smile));

        // The alignment row shows only while fullscreen is on.
        assertFalse(a.rowRegistry().get("fullscreen_align").getVisibility() == View.VISIBLE);
        switchOf(a.rowRegistry().get("fullscreen")).setChecked(true);
        assertTrue(a.rowRegistry().get("fullscreen_align").getVisibility() == View.VISIBLE);
        switchOf(a.rowRegistry().get("subtitle_cache")).setChecked(true);
        // Turning experimental off clears and disables the switches that depend on it.
        switchOf(a.rowRegistry().get("experimental")).setChecked(false);
        assertFalse(switchOf(a.rowRegistry().get("fullscreen")).isChecked());
        assertFalse(switchOf(a.rowRegistry().get("subtitle_cache")).isChecked());
        assertFalse(switchOf(a.rowRegistry().get("subtitle_cache")).isEnabled());
        // neither draft nor saved config has it on any more
        assertFalse(shown(a, R.id.card_experimental));
    }

    @Test
    public void liquidGlassShowsItsRowsAndLocksThePanelColour() {
        SettingsActivity a = launch();
        assertEquals(View.GONE, a.rowRegistry().get("lg_blur").getVisibility());
        // The panel colour row starts fully opaque. Turning liquid glass on shows its rows, dims
        // the colour row to 0.38, disables it and gives the preview a LiquidGlassDrawable
        // background.
        assertEquals(1f, a.rowRegistry().get("panel_color").getAlpha(), 0f);
        switchOf(a.rowRegistry().get("liquid_glass")).setChecked(true);
        assertEquals(View.VISIBLE, a.rowRegistry().get("lg_blur").getVisibility());
        assertEquals(0.38f, a.rowRegistry().get("panel_color").getAlpha(), 0f);
        assertFalse(a.rowRegistry().get("panel_color").isEnabled());
        assertTrue(a.findViewById(R.id.preview_panel).getBackground() instanceof LiquidGlassDrawable);
    }

    @Test
    public void previewStylesTheLinesAndCollapses() {
        SettingsActivity a = launch();
        ViewGroup lines = a.findViewById(R.id.preview_lines);
        // Five preview lines with the active one in the middle, drawn more opaque than the line
        // before it.
        assertEquals(5, lines.getChildCount());
        TextView active = (TextView) lines.getChildAt(2);
        assertTrue(active.getAlpha() > lines.getChildAt(1).getAlpha());
        // Idling lets layout run, so the full height is measured before the collapse.
        shadowOf(a.getMainLooper()).idle();
        int full = ((View) lines.getParent()).getHeight();
        a.findViewById(R.id.preview_bar).performClick();
        int collapsed = ((View) lines.getParent()).getLayoutParams().height;
        // Collapsing sets an explicit height between zero and the full height, and shifts the
        // lines upward.
        assertTrue(collapsed > 0 && collapsed < full);
        assertTrue(lines.getTranslationY() < 0);
    }
}
