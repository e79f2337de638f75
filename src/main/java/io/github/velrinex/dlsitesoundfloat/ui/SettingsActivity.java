/*
 * Builds the module's settings screen entirely in code. onCreate loads the saved SubtitleConfig,
 * copies it into a draft and attaches three fragments that build the liquid-glass, misc and
 * experimental cards into this activity's group views. rebuildAll then recreates every row from
 * the draft. Each row reads and writes the draft through a getter/setter pair. Switches, swatches,
 * choices and resets rebuild the whole screen, while sliders only refresh the preview and save
 * bar. Rows register under string keys in a SettingsRowRegistry so later passes can find, hide or
 * disable them. Save, export and import go through RemoteConfig and SubtitleConfig JSON, and
 * language changes bypass the draft.
 */
package io.github.velrinex.dlsitesoundfloat.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import io.github.velrinex.dlsitesoundfloat.BuildConfig;
import io.github.velrinex.dlsitesoundfloat.R;
import io.github.velrinex.dlsitesoundfloat.config.RemoteConfig;
import io.github.velrinex.dlsitesoundfloat.config.SubtitleConfig;
import io.github.velrinex.dlsitesoundfloat.hook.XposedEntry;
import io.github.velrinex.dlsitesoundfloat.util.HostInfo;
import io.github.velrinex.dlsitesoundfloat.util.Utils;
import io.github.velrinex.dlsitesoundfloat.view.LiquidGlassDrawable;
import io.github.velrinex.dlsitesoundfloat.view.SubtitleStyle;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.function.BiConsumer;
import java.util.function.IntConsumer;
import java.util.function.ObjDoubleConsumer;
import java.util.function.ObjIntConsumer;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;

import org.json.JSONObject;

/**
 * The module app's settings screen. Rows edit a draft of the saved {@link SubtitleConfig}; the save
 * bar saves it for the host side. Language changes are saved at once.
 */
public class SettingsActivity extends FragmentActivity implements SettingsHost {

    /**
     * Used both as overflow menu item ids and as activity request codes, so onActivityResult tells
     * export from import by the item id alone.
     */
    static final int REQUEST_EXPORT = 1;
    static final int REQUEST_IMPORT = 2;
    /**
     * Sample lines for the preview; refreshPreview styles the one at index 2 as the active line.
     */
    private static final String[] PREVIEW_SAMPLE = {
            "静かな夜ですね", "少しだけ、お話ししましょう", "今夜は月がきれいです", "ゆっくり休んでください", "おやすみなさい"};
    /**
     * Stored font values, in the same order as the four font labels in addTypoRows; indexOf maps a
     * stored value back to its position.
     */
    private static final String[] FONTS = {"system", "sans-serif", "serif", "monospace"};
    /**
     * Colour resources offered by every swatch row, in display order.
     */
    private static final int[] SWATCHES = {R.color.swatch_white, R.color.swatch_black, R.color.swatch_gray,
            R.color.swatch_red, R.color.swatch_orange, R.color.swatch_brown, R.color.swatch_green,
            R.color.swatch_cyan, R.color.swatch_blue, R.color.swatch_purple, R.color.swatch_deep_blue_black};

    /**
     * Maps row keys to row views. It is cleared and refilled on each rebuildAll, so a key only
     * ever refers to views of the current build.
     */
    private final SettingsRowRegistry registry = new SettingsRowRegistry();
    /**
     * saved mirrors what RemoteConfig stored, and draft is a separate copy that the rows edit.
     * Comparing the two drives the save bar and the unsaved-changes prompt.
     */
    private SubtitleConfig saved;
    private SubtitleConfig draft;
    private UiLang lang;
    /**
     * Selected appearance tab, kept across rebuilds so that editing a row does not jump back to
     * the first tab.
     */
    private int appearancePage = SettingsAppearanceRows.PAGE_MAIN;
    /**
     * Tap history for the status-card unlock, replaced by SettingsExperimentalLogic on each tap.
     */
    private SettingsExperimentalLogic.TapState taps = SettingsExperimentalLogic.TapState.zero();
    private boolean previewCollapsed;
    /** Read once: the host's version does not change while the screen is open. */
    private HostInfo.Info host;
    /**
     * Set by bindStatusCard and read later in the same rebuildAll to enable or disable the
     * status-bar row.
     */
    private boolean hostInstalled;

    /**
     * Found by tag after the activity is recreated; otherwise they are created in onCreate.
     */
    private SettingsLiquidGlassFragment liquidGlassFragment;
    private SettingsMiscFragment miscFragment;
    private SettingsExperimentalFragment experimentalFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        saved = RemoteConfig.loadSaved(this);
        // Starting the draft as a copy means edits never touch saved until save() copies back.
        draft = saved.copy();
        lang = UiLang.fromConfigValue(saved.uiLanguage);
        host = HostInfo.readInCurrentProcess(this, XposedEntry.HOST_PACKAGE);

        FragmentManager fm = getSupportFragmentManager();
        liquidGlassFragment = (SettingsLiquidGlassFragment) fm.findFragmentByTag(SettingsLiquidGlassFragment.TAG);
        miscFragment = (SettingsMiscFragment) fm.findFragmentByTag(SettingsMiscFragment.TAG);
        experimentalFragment = (SettingsExperimentalFragment) fm.findFragmentByTag(SettingsExperimentalFragment.TAG);
        // The three fragments are always added together, so checking one decides for all.
        // commitNow attaches them at once, before bindContainer and rebuildAll use them.
        if (liquidGlassFragment == null) {
            liquidGlassFragment = new SettingsLiquidGlassFragment();
            miscFragment = new SettingsMiscFragment();
            experimentalFragment = new SettingsExperimentalFragment();
            fm.beginTransaction()
                    .add(liquidGlassFragment, SettingsLiquidGlassFragment.TAG)
                    .add(miscFragment, SettingsMiscFragment.TAG)
                    .add(experimentalFragment, SettingsExperimentalFragment.TAG)
                    .commitNow();
        }
        // Each fragment fills its own group view from this activity's layout.
        liquidGlassFragment.bindContainer(findViewById(R.id.group_liquidglass));
        miscFragment.bindContainer(findViewById(R.id.group_misc));
        experimentalFragment.bindContainer(findViewById(R.id.group_experimental));

        findViewById(R.id.language_button).setOnClickListener(v -> switchLanguage());
        findViewById(R.id.overflow_button).setOnClickListener(this::showOverflow);
        findViewById(R.id.status_card).setOnClickListener(v -> onStatusTap());
        findViewById(R.id.preview_bar).setOnClickListener(v -> togglePreview());
        findViewById(R.id.save_button).setOnClickListener(v -> save());
        // First full build, derived from the saved, draft and lang values set above.
        rebuildAll();
    }

    // ===================== whole screen =====================

    private String t(Strings s) {
        // Text for the current UI language. Every label passes through here, so changing lang and
        // rebuilding relabels the whole screen.
        return s.get(lang);
    }

    private void rebuildAll() {
        ((TextView) findViewById(R.id.header_title)).setText(R.string.app_name);
        ((TextView) findViewById(R.id.header_subtitle)).setText(
                "v" + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");
        ((TextView) findViewById(R.id.language_text)).setText(t(languageLabel(saved.uiLanguage)));
        ((TextView) findViewById(R.id.overflow_button)).setText(t(Strings.MORE));
        ((TextView) findViewById(R.id.title_preview)).setText(t(Strings.PREVIEW));
        ((TextView) findViewById(R.id.title_main)).setText(t(Strings.CARD_APPEARANCE));
        ((TextView) findViewById(R.id.title_liquidglass)).setText(t(Strings.CARD_LIQUID_GLASS));
        ((TextView) findViewById(R.id.title_misc)).setText(t(Strings.CARD_MISC));
        ((TextView) findViewById(R.id.title_experimental)).setText(t(Strings.CARD_EXPERIMENTAL));
        ((TextView) findViewById(R.id.title_hint)).setText(t(Strings.HINT));
        ((TextView) findViewById(R.id.save_button)).setText(t(Strings.SAVE));
        // Must run before applyStatusbarSwitchEnabled below, since it sets hostInstalled.
        bindStatusCard();
        // Cleared before any row is built because each rowHeader registers its key again.
        registry.clear();
        // Tabs must exist before selectAppearancePage, which styles them by child index.
        buildAppearanceTabs();
        buildMainGroup(cleared(R.id.group_main));
        buildInactiveGroup(cleared(R.id.group_inactive));
        buildTypoGroup(cleared(R.id.group_typo));
        selectAppearancePage(appearancePage);
        // The fragments build their cards through this activity's SettingsHost methods, so they
        // share the same draft and registry.
        liquidGlassFragment.rebuild(this);
        miscFragment.rebuild(this);
        experimentalFragment.rebuild(this);
        // Visibility and enabling passes come after all rows exist because they look rows up in
        // the registry.
        applyExperimentalVisibility();
        applyStatusbarSwitchEnabled(hostInstalled);
        // Last, so the preview and save bar reflect the rows just built.
        onDraftChanged();
    }

    /**
     * Removing the old rows first keeps rebuilds from stacking duplicates in the group.
     */
    private LinearLayout cleared(int id) {
        LinearLayout group = findViewById(id);
        group.removeAllViews();
        return group;
    }

    /** After any change of the draft: preview and save bar follow. */
    private void onDraftChanged() {
        refreshPreview();
        // The bar collapses (GONE) when clean, while the dot only hides (INVISIBLE) and keeps its
        // space. The label fills sectionDisplayCount into the UNSAVED format string.
        SettingsDraftPolicy.SaveBarState bar = SettingsDraftPolicy.saveBarState(draft, saved);
        findViewById(R.id.bottom_bar).setVisibility(bar.dirty ? View.VISIBLE : View.GONE);
        findViewById(R.id.dirty_dot).setVisibility(bar.dirty ? View.VISIBLE : View.INVISIBLE);
        ((TextView) findViewById(R.id.dirty_label)).setText(String.format(t(Strings.UNSAVED), bar.sectionDisplayCount));
    }

    private void save() {
        // The draft is quantized in place before storing, so both the stored config and the new
        // saved copy hold the quantized values.
        SettingsDraftPolicy.quantize(draft);
        RemoteConfig.save(this, draft);
        // A fresh copy, so later draft edits cannot also change saved. The rebuild then hides the
        // save bar when nothing differs.
        saved = draft.copy();
        rebuildAll();
    }

    @Override
    public void onBackPressed() {
        // With nothing pending, the normal back handling runs. Otherwise a dialog offers discard,
        // which finishes, or keep editing, whose null listener just closes the dialog.
        if (!SettingsDraftPolicy.shouldConfirmUnsaved(draft, saved)) {
            super.onBackPressed();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(t(Strings.CONFIRM_TITLE))
                .setPositiveButton(t(Strings.DISCARD), (d, w) -> finish())
                .setNegativeButton(t(Strings.KEEP_EDITING), null)
                .show();
    }

    // ===================== header =====================

    private static Strings languageLabel(String value) {
        // "system" and any unrecognised value fall back to the system label.
        if (UiLang.ZH_CN.configValue.equals(value)) return Strings.LANG_ZH_CN;
        if (UiLang.EN.configValue.equals(value)) return Strings.LANG_EN;
        return Strings.LANG_SYSTEM;
    }

    /** system, then Chinese, then English; saved at once and never part of the draft's changes. */
    private void switchLanguage() {
        // Cycle: "system" goes to ZH_CN, ZH_CN goes to EN, and any other value, EN included, goes
        // back to "system".
        String next = "system".equals(saved.uiLanguage) ? UiLang.ZH_CN.configValue
                : UiLang.ZH_CN.configValue.equals(saved.uiLanguage) ? UiLang.EN.configValue : "system";
        // Written to both saved and draft so the language never counts as a draft change. Only
        // saved is stored, so other unsaved edits stay pending.
        saved.uiLanguage = next;
        draft.uiLanguage = next;
        RemoteConfig.save(this, saved);
        lang = UiLang.fromConfigValue(next);
        rebuildAll();
    }

    private void showOverflow(View anchor) {
        PopupMenu menu = new PopupMenu(this, anchor);
        menu.getMenu().add(0, REQUEST_EXPORT, 0, t(Strings.EXPORT));
        menu.getMenu().add(0, REQUEST_IMPORT, 1, t(Strings.IMPORT));
        menu.setOnMenuItemClickListener(item -> {
            // Export asks for a new document and import for an existing one; the item id doubles
            // as the request code.
            Intent i = new Intent(item.getItemId() == REQUEST_EXPORT
                    ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("application/json");
            // Suggested file name for the created document.
            i.putExtra(Intent.EXTRA_TITLE, "subtitle-settings.json");
            startActivityForResult(i, item.getItemId());
            return true;
        });
        menu.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers and results without a Uri are ignored without any message.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        try {
            if (requestCode == REQUEST_EXPORT) {
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    // Exports saved rather than draft, so unsaved edits are not written. The JSON
                    // is indented by 2 and encoded in UTF-8.
                    out.write(saved.toJson().toString(2).getBytes(StandardCharsets.UTF_8));
                }
                toast(Strings.EXPORT_DONE);
            } else if (requestCode == REQUEST_IMPORT) {
                importFrom(uri);
            }
        } catch (Exception e) {
            // Any exception, such as a stream that will not open or JSON that will not parse, ends
            // in a toast chosen by request code.
            toast(requestCode == REQUEST_EXPORT ? Strings.EXPORT_FAILED : Strings.IMPORT_BROKEN);
        }
    }

    private void importFrom(Uri uri) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Reads the whole document into memory in 8 KiB chunks before parsing.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) bos.write(buf, 0, n);
        }
        JSONObject o = new JSONObject(new String(bos.toByteArray(), StandardCharsets.UTF_8));
        // Checked on the raw JSON before any config is built, using the schema found in the file,
        // whether its keys look like a SubtitleConfig, and this build's SCHEMA.
        SettingsImportLogic.Preflight p = SettingsImportLogic.preflight(SubtitleConfig.schemaOf(o),
                SettingsImportLogic.looksLikeSubtitleConfig(o), SubtitleConfig.SCHEMA);
        if (p != SettingsImportLogic.Preflight.OK) {
            // A newer schema gets its own message; every other non-OK result is reported as
            // broken.
            toast(p == SettingsImportLogic.Preflight.TOO_NEW ? Strings.IMPORT_TOO_NEW : Strings.IMPORT_BROKEN);
            return;
        }
        SubtitleConfig imported = SubtitleConfig.fromJson(o);
        // The current saved UI language is handed in before the imported config becomes the draft.
        SettingsImportLogic.prepareImportedDraft(imported, saved.uiLanguage);
        // Only the draft is replaced. Nothing is stored until the user saves, and the rebuild
        // shows the save bar if the import differs.
        draft = imported;
        rebuildAll();
        toast(Strings.IMPORT_DONE);
    }

    private void toast(Strings s) {
        Toast.makeText(this, t(s), Toast.LENGTH_SHORT).show();
    }

    // ===================== status card =====================

    private void bindStatusCard() {
        // Three states. Not installed shows the off icon and an empty subtitle. Installed and
        // verified shows the on icon and the host version. Installed but unverified shows the
        // unknown icon with the host version and HostInfo.VERIFIED_VERSION.
        hostInstalled = host.known();
        ((ImageView) findViewById(R.id.status_icon)).setImageResource(!hostInstalled
                ? R.drawable.ic_settings_status_off
                : host.verified ? R.drawable.ic_settings_status_on : R.drawable.ic_settings_status_unknown);
        ((TextView) findViewById(R.id.status_title)).setText(
                t(hostInstalled ? Strings.STATUS_INSTALLED : Strings.STATUS_NOT_INSTALLED));
        ((TextView) findViewById(R.id.status_subtitle)).setText(!hostInstalled ? ""
                : host.verified ? String.format(t(Strings.STATUS_VERIFIED), host.versionName)
                : String.format(t(Strings.STATUS_UNVERIFIED), host.versionName, HostInfo.VERIFIED_VERSION));
        ((TextView) findViewById(R.id.status_guide)).setText(t(Strings.STATUS_GUIDE));
    }

    private void onStatusTap() {
        // The uptime clock lets SettingsExperimentalLogic judge tap timing. taps is replaced on
        // every tap, but only UNLOCKED changes anything on screen.
        SettingsExperimentalLogic.UnlockResult r = SettingsExperimentalLogic.onStatusTap(
                draft.experimentalEnabled, taps, android.os.SystemClock.uptimeMillis());
        taps = r.next;
        if (r.outcome == SettingsExperimentalLogic.UnlockOutcome.UNLOCKED) {
            // Unlocking is a draft change like any other, so it sticks only after save. Only the
            // experimental card is rebuilt here, not the whole screen.
            draft.experimentalEnabled = true;
            findViewById(R.id.egg_smile).setVisibility(View.VISIBLE);
            toast(Strings.EXPERIMENTAL_UNLOCKED);
            experimentalFragment.rebuild(this);
            applyExperimentalVisibility();
            onDraftChanged();
        }
    }

    // ===================== preview =====================

    private void refreshPreview() {
        // Styled from the draft, so the preview shows unsaved edits.
        SubtitleStyle st = SubtitleStyle.of(draft, getResources().getDisplayMetrics());
        LinearLayout lines = findViewById(R.id.preview_lines);
        lines.removeAllViews();
        for (int i = 0; i < PREVIEW_SAMPLE.length; i++) {
            // Index 2 is the active line; the other lines take the inactive size, colour, alpha
            // and typeface.
            boolean active = i == 2;
            TextView tv = new TextView(this);
            tv.setText(PREVIEW_SAMPLE[i]);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, active ? st.activeSizeSp : st.inactiveSizeSp);
            tv.setTextColor(active ? st.activeColor : st.inactiveColor);
            tv.setAlpha(active ? st.activeAlpha : st.inactiveAlpha);
            tv.setGravity(st.gravity);
            tv.setTypeface(active ? st.activeTypeface : st.inactiveTypeface);
            tv.setShadowLayer(st.shadowRadiusPx, 0f, st.shadowDyPx, st.shadowColor);
            tv.setPadding(0, Utils.dip2px(this, st.linePadV), 0, 0);
            // Width -1 is MATCH_PARENT and height -2 is WRAP_CONTENT, so the style's gravity can
            // align the text across the full width.
            lines.addView(tv, new LinearLayout.LayoutParams(-1, -2));
        }
        View panel = findViewById(R.id.preview_panel);
        if (draft.liquidGlass) {
            LiquidGlassDrawable glass = LiquidGlassDrawable.frostChip(Utils.dip2px(this, 16),
                    getResources().getDisplayMetrics().density);
            glass.setBlurPct(draft.liquidGlassBlurPct);
            // Alpha is 255 − transparency × 2: 0 gives 255, 50 gives 155 and 100 gives 55.
            glass.setAlpha(255 - draft.liquidGlassTransparency * 2);
            panel.setBackground(glass);
        } else {
            // Without liquid glass, the panel is a top-to-bottom gradient whose colours are
            // derived from floatWindowColor.
            GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    SettingsPreviewBackdropLogic.panelPreviewGradientColors(draft.floatWindowColor));
            g.setCornerRadius(Utils.dip2px(this, 16));
            panel.setBackground(g);
        }
        ((ImageView) findViewById(R.id.preview_backdrop)).setImageDrawable(new BitmapDrawable(getResources(), backdrop()));
        // Posted because the new lines' heights are known only after layout; before that getHeight
        // returns 0.
        lines.post(this::applyPreviewCollapse);
    }

    /** A small tile of soft colour patches, blurred by the liquid-glass blur setting. */
    private Bitmap backdrop() {
        // The tile is 24 × 24 pixels in 6-pixel blocks. A pixel's colour index is (x/6 + y/6 + a
        // random 0 or 1) mod 4, so blocks alternate and their edges are ragged. Example: pixel
        // (13, 7) lies in block (2, 1) and takes index (3 + r) mod 4.
        int n = 24;
        int[] px = new int[n * n];
        // Seeded from fixed arguments rather than from a clock.
        Random r = new Random(SettingsPreviewBackdropLogic.backdropSeed(n / 2, n / 2, n, n));
        int[] palette = {0xFFE0457B, 0xFF3A2C8F, 0xFF2F9E8F, 0xFFF2B33D};
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) px[y * n + x] = palette[((x / 6) + (y / 6) + r.nextInt(2)) % palette.length];
        }
        float lumGoal = draft.liquidGlassBackdropLum / 100f;
        float lum = SettingsPreviewBackdropLogic.backdropLumFromArgb(px);
        // If the target luminance (setting / 100) is below the tile's, pixels blend toward black,
        // otherwise toward white, by the gap capped at 1. Example: target 0.30 against a tile at
        // 0.50 blends toward black by 0.20.
        int veil = lumGoal < lum ? 0xFF000000 : 0xFFFFFFFF;
        for (int i = 0; i < px.length; i++) {
            px[i] = SettingsPreviewBackdropLogic.lerpArgb(px[i], veil, Math.min(1f, Math.abs(lumGoal - lum)));
        }
        // The blur radius follows the same liquid-glass blur percentage as the panel.
        int[] blurred = SettingsPreviewBackdropLogic.blurTileInterpolated(px, n,
                SettingsPreviewBackdropLogic.blurRadiusPx(draft.liquidGlassBlurPct));
        return Bitmap.createBitmap(blurred, n, n, Bitmap.Config.ARGB_8888);
    }

    private void togglePreview() {
        previewCollapsed = !previewCollapsed;
        // The chevron turns 180° when collapsed, and the collapse applies at once using heights
        // from the last layout.
        findViewById(R.id.preview_chevron).setRotation(previewCollapsed ? 180f : 0f);
        applyPreviewCollapse();
    }

    /** Collapsed, the preview keeps only the window of lines around the active one. */
    private void applyPreviewCollapse() {
        LinearLayout lines = findViewById(R.id.preview_lines);
        int[] heights = new int[lines.getChildCount()];
        // Heights come from the last layout; fullH is their sum plus the container's top and
        // bottom padding.
        for (int i = 0; i < heights.length; i++) heights[i] = lines.getChildAt(i).getHeight();
        int fullH = lines.getPaddingTop() + lines.getPaddingBottom();
        for (int h : heights) fullH += h;
        // Metrics for the window of lines from WINDOW_FIRST to WINDOW_LAST; a null or invalid
        // result keeps the full preview.
        SettingsPreviewCollapseLogic.CollapsedMetrics m = SettingsPreviewCollapseLogic.fromChildHeights(
                lines.getPaddingTop(), heights, SettingsPreviewCollapseLogic.WINDOW_FIRST,
                SettingsPreviewCollapseLogic.WINDOW_LAST, fullH);
        // f is 1 only when collapsed with valid metrics, otherwise 0, and it is passed to both the
        // height and the offset helpers.
        float f = previewCollapsed && m != null && m.valid ? 1f : 0f;
        View frame = (View) lines.getParent();
        ViewGroup.LayoutParams lp = frame.getLayoutParams();
        // The parent frame's height is set, not the lines' own height, and the lines are shifted
        // by winDy so that the window shows inside the frame. Without metrics, the frame wraps its
        // content and the shift is 0.
        lp.height = m == null ? SettingsPreviewCollapseLogic.HEIGHT_WRAP
                : SettingsPreviewCollapseLogic.cardHeightPx(m.fullH, m.winH, f);
        frame.setLayoutParams(lp);
        lines.setTranslationY(m == null ? 0f : SettingsPreviewCollapseLogic.contentTranslationY(m.winDy, f));
    }

    // ===================== groups (SettingsHost) =====================

    @Override
    public SettingsRowRegistry rowRegistry() {
        return registry;
    }

    @Override
    public void buildAppearanceTabs() {
        // Three equal-weight tabs; each tab's index is passed as its page.
        LinearLayout tabs = findViewById(R.id.appearance_tabs);
        tabs.removeAllViews();
        Strings[] labels = {Strings.TAB_MAIN, Strings.TAB_INACTIVE, Strings.TAB_TYPO};
        for (int i = 0; i < labels.length; i++) {
            final int page = i;
            TextView tab = new TextView(this);
            tab.setText(t(labels[i]));
            tab.setGravity(Gravity.CENTER);
            int pad = Utils.dip2px(this, 8);
            tab.setPadding(pad, pad, pad, pad);
            tab.setOnClickListener(v -> selectAppearancePage(page));
            tabs.addView(tab, new LinearLayout.LayoutParams(0, -2, 1f));
        }
    }

    @Override
    public void selectAppearancePage(int page) {
        // page indexes both the group array and the tab children, so the tabs from
        // buildAppearanceTabs must already exist.
        appearancePage = page;
        int[] groups = {R.id.group_main, R.id.group_inactive, R.id.group_typo};
        LinearLayout tabs = findViewById(R.id.appearance_tabs);
        for (int i = 0; i < groups.length; i++) {
            findViewById(groups[i]).setVisibility(i == page ? View.VISIBLE : View.GONE);
            TextView tab = (TextView) tabs.getChildAt(i);
            // The selected tab gets primary-coloured text on a pill, and the others lose their
            // background.
            tab.setTextColor(getColor(i == page ? R.color.settings_on_primary : R.color.settings_on_surface_variant));
            tab.setBackground(i == page ? pill(getColor(R.color.settings_primary)) : null);
        }
    }

    @Override
    public void buildMainGroup(LinearLayout parent) {
        // All three pages go through SettingsAppearanceRows.build, which calls back into the Ops
        // from appearanceRowOps.
        SettingsAppearanceRows.build(parent, SettingsAppearanceRows.PAGE_MAIN, appearanceRowOps());
    }

    @Override
    public void buildInactiveGroup(LinearLayout parent) {
        SettingsAppearanceRows.build(parent, SettingsAppearanceRows.PAGE_INACTIVE, appearanceRowOps());
    }

    @Override
    public void buildTypoGroup(LinearLayout parent) {
        SettingsAppearanceRows.build(parent, SettingsAppearanceRows.PAGE_TYPO, appearanceRowOps());
    }

    @Override
    public SettingsAppearanceRows.Ops appearanceRowOps() {
        // Each row gets a key, icon, label and a getter/setter pair on SubtitleConfig; the row
        // helpers always apply these to the current draft.
        return new SettingsAppearanceRows.Ops() {
            @Override
            public void addMainRows(LinearLayout p) {
                swatchRow(p, "subtitle_color", R.drawable.ic_ui_palette, Strings.SUBTITLE_COLOR,
                        c -> c.subtitleColor, (c, v) -> c.subtitleColor = v);
                swatchRow(p, "shadow_color", R.drawable.ic_ui_palette, Strings.SHADOW_COLOR,
                        c -> c.shadowColor, (c, v) -> c.shadowColor = v);
                // Slider values arrive as doubles and are cast back to the field's own type, int
                // or float.
                slider(p, "shadow_strength", R.drawable.ic_ui_opacity, Strings.SHADOW_STRENGTH, 0, 100, 1,
                        c -> c.shadowStrength, (c, v) -> c.shadowStrength = (int) v);
                slider(p, "shadow_radius", R.drawable.ic_ui_radius, Strings.SHADOW_RADIUS, 0, 25, 1,
                        c -> c.shadowRadius, (c, v) -> c.shadowRadius = (int) v);
                slider(p, "active_highlight", R.drawable.ic_ui_highlight, Strings.ACTIVE_HIGHLIGHT, 0, 100, 1,
                        c -> c.activeHighlight, (c, v) -> c.activeHighlight = (int) v);
                // 0.8 to 1.8 in steps of 0.1 gives 10 slider steps.
                slider(p, "active_scale", R.drawable.ic_ui_scale, Strings.ACTIVE_SCALE, 0.8, 1.8, 0.1,
                        c -> c.activeScale, (c, v) -> c.activeScale = (float) v);
            }

            @Override
            public void addInactiveRows(LinearLayout p) {
                switchRow(p, "inactive_blur", R.drawable.ic_ui_blur, Strings.INACTIVE_BLUR,
                        c -> c.inactiveBlurEnabled, (c, v) -> c.inactiveBlurEnabled = v);
                slider(p, "inactive_blur_steps", R.drawable.ic_ui_blur, Strings.INACTIVE_BLUR_STEPS, 0, 12, 1,
                        c -> c.inactiveBlurSteps, (c, v) -> c.inactiveBlurSteps = (int) v);
                slider(p, "inactive_highlight", R.drawable.ic_ui_highlight, Strings.INACTIVE_HIGHLIGHT, 0, 100, 1,
                        c -> c.inactiveHighlight, (c, v) -> c.inactiveHighlight = (int) v);
                switchRow(p, "inactive_scale", R.drawable.ic_ui_scale, Strings.INACTIVE_SCALE,
                        c -> c.inactiveScaleEnabled, (c, v) -> c.inactiveScaleEnabled = v);
                slider(p, "inactive_scale_pct", R.drawable.ic_ui_scale, Strings.INACTIVE_SCALE_PCT, 50, 100, 1,
                        c -> c.inactiveScalePct, (c, v) -> c.inactiveScalePct = (int) v);
            }

            @Override
            public void addTypoRows(LinearLayout p) {
                // A stored font not in FONTS falls back to index 0, the first entry. Picking an
                // option writes the matching FONTS value.
                choiceRow(p, "font", R.drawable.ic_ui_font, Strings.FONT,
                        new Strings[]{Strings.FONT_DEFAULT, Strings.FONT_SANS, Strings.FONT_SERIF, Strings.FONT_MONO},
                        indexOf(FONTS, draft.fontWeight), i -> draft.fontWeight = FONTS[i]);
                choiceRow(p, "text_align", R.drawable.ic_ui_align, Strings.TEXT_ALIGN,
                        new Strings[]{Strings.ALIGN_LEFT, Strings.ALIGN_CENTER, Strings.ALIGN_RIGHT},
                        SettingsImportLogic.alignIndex(draft.textAlign),
                        i -> draft.textAlign = SettingsImportLogic.alignValueOf(i));
                // 0 to 10 in 0.5 steps gives 20 slider steps, shown with one decimal.
                slider(p, "line_spacing", R.drawable.ic_ui_line_spacing, Strings.LINE_SPACING, 0, 10, 0.5,
                        c -> c.lineSpacingDp, (c, v) -> c.lineSpacingDp = (float) v);
                slider(p, "wrap_spacing", R.drawable.ic_ui_wrap, Strings.WRAP_SPACING, 0, 10, 0.5,
                        c -> c.wrapExtraSpacingDp, (c, v) -> c.wrapExtraSpacingDp = (float) v);
                View panelColor = swatchRow(p, "panel_color", R.drawable.ic_ui_panel, Strings.PANEL_COLOR,
                        c -> c.floatWindowColor, (c, v) -> c.floatWindowColor = v);
                // The panel-colour row is dimmed and disabled according to the liquid-glass
                // switch; the preview ignores floatWindowColor while liquid glass is on.
                panelColor.setAlpha(SettingsLiquidGlassLogic.panelColorAlpha(draft.liquidGlass));
                setEnabledDeep(panelColor, SettingsLiquidGlassLogic.panelColorInteractive(draft.liquidGlass));
                switchRow(p, "follow_system_font", R.drawable.ic_ui_font, Strings.FOLLOW_SYSTEM_FONT,
                        c -> c.subtitleFontFollowSystem, (c, v) -> c.subtitleFontFollowSystem = v);
                switchRow(p, "bold", R.drawable.ic_ui_font, Strings.BOLD, c -> c.subtitleBold, (c, v) -> c.subtitleBold = v);
            }

            @Override
            public void addReset(LinearLayout p, int page) {
                // page is fixed when the row is built; any page other than MAIN and INACTIVE
                // resets the typography fields.
                resetRow(p, () -> {
                    if (page == SettingsAppearanceRows.PAGE_MAIN) {
                        SettingsResetLogic.resetMain(draft);
                    } else if (page == SettingsAppearanceRows.PAGE_INACTIVE) {
                        SettingsResetLogic.resetInactive(draft);
                    } else {
                        SettingsResetLogic.resetTypo(draft);
                    }
                });
            }

            @Override
            public void pinCardLastBottom(LinearLayout p, View last) {
                pinLast(last);
            }
        };
    }

    @Override
    public SettingsLiquidGlassRows.Ops liquidGlassRowOps() {
        return new SettingsLiquidGlassRows.Ops() {
            @Override
            public void addMasterSwitch(LinearLayout p) {
                switchRow(p, "liquid_glass", R.drawable.ic_ui_panel, Strings.LIQUID_GLASS_ON,
                        c -> c.liquidGlass, (c, v) -> c.liquidGlass = v);
            }

            @Override
            public void addBackdropLum(LinearLayout p) {
                slider(p, "lg_backdrop_lum", R.drawable.ic_ui_highlight, Strings.LIQUID_GLASS_BACKDROP_LUM, 0, 100, 1,
                        c -> c.liquidGlassBackdropLum, (c, v) -> c.liquidGlassBackdropLum = (int) v);
            }

            @Override
            public void addTransparency(LinearLayout p) {
                slider(p, "lg_transparency", R.drawable.ic_ui_opacity, Strings.LIQUID_GLASS_TRANSPARENCY, 0, 100, 1,
                        c -> c.liquidGlassTransparency, (c, v) -> c.liquidGlassTransparency = (int) v);
            }

            @Override
            public void addPanelLum(LinearLayout p) {
                slider(p, "lg_panel_lum", R.drawable.ic_ui_highlight, Strings.LIQUID_GLASS_PANEL_LUM, 0, 100, 1,
                        c -> c.liquidGlassPanelLum, (c, v) -> c.liquidGlassPanelLum = (int) v);
            }

            @Override
            public void addBlur(LinearLayout p) {
                slider(p, "lg_blur", R.drawable.ic_ui_blur, Strings.LIQUID_GLASS_BLUR, 0, 100, 1,
                        c -> c.liquidGlassBlurPct, (c, v) -> c.liquidGlassBlurPct = (int) v);
            }

            @Override
            public void addReset(LinearLayout p) {
                resetRow(p, () -> {
                    // A new SubtitleConfig supplies the defaults. Only the five liquid-glass
                    // fields are copied, and the rest of the draft is kept.
                    SubtitleConfig d = new SubtitleConfig();
                    draft.liquidGlass = d.liquidGlass;
                    draft.liquidGlassBlurPct = d.liquidGlassBlurPct;
                    draft.liquidGlassPanelLum = d.liquidGlassPanelLum;
                    draft.liquidGlassTransparency = d.liquidGlassTransparency;
                    draft.liquidGlassBackdropLum = d.liquidGlassBackdropLum;
                });
            }

            @Override
            public void pinCardLastBottom(LinearLayout p, View last) {
                pinLast(last);
            }

            @Override
            public void applyChildrenVisibility() {
                boolean show = SettingsLiquidGlassLogic.childrenVisible(draft.liquidGlass);
                // Expects all four child rows to be registered already, so this must run after
                // they are built.
                for (String k : new String[]{"lg_backdrop_lum", "lg_transparency", "lg_panel_lum", "lg_blur"}) {
                    registry.get(k).setVisibility(show ? View.VISIBLE : View.GONE);
                }
            }
        };
    }

    @Override
    public void buildMiscGroup(LinearLayout parent) {
        // The "statusbar" key is looked up later by applyStatusbarSwitchEnabled.
        switchRow(parent, "statusbar", R.drawable.ic_ui_statusbar, Strings.STATUSBAR_SUBTITLES,
                c -> c.statusbarSubtitleEnabled, (c, v) -> c.statusbarSubtitleEnabled = v);
        switchRow(parent, "keep_screen_on", R.drawable.ic_ui_launcher, Strings.KEEP_SCREEN_ON,
                c -> c.keepScreenOn, (c, v) -> c.keepScreenOn = v);
        switchRow(parent, "hot_reload", R.drawable.ic_ui_launcher, Strings.HOT_RELOAD,
                c -> c.hotReload, (c, v) -> c.hotReload = v);
        switchRow(parent, "debug_log", R.drawable.ic_ui_log, Strings.DEBUG_LOG, c -> c.debugLog, (c, v) -> c.debugLog = v);
    }

    @Override
    public void buildExperimentalGroup(LinearLayout parent) {
        switchRow(parent, "experimental", R.drawable.ic_ui_flask, Strings.EXPERIMENTAL_ON,
                c -> c.experimentalEnabled, (c, v) -> {
                    c.experimentalEnabled = v;
                    // The master switch also recomputes the cache and fullscreen flags in the same
                    // setter, so the rebuild after it sees all three updated together.
                    c.subtitleCacheEnabled = SettingsExperimentalLogic.cacheEnabledAfterMasterToggle(v, c.subtitleCacheEnabled);
                    c.fullscreenSubtitleEnabled = SettingsExperimentalLogic.fullscreenEnabledAfterMasterToggle(
                            v, c.fullscreenSubtitleEnabled);
                });
        // Computed from the draft at build time; switchRow rebuilds after every change, so this
        // stays current.
        boolean children = SettingsExperimentalLogic.childControlsEnabled(draft.experimentalEnabled);
        setEnabledDeep(switchRow(parent, "subtitle_cache", R.drawable.ic_ui_cache, Strings.SUBTITLE_CACHE,
                c -> c.subtitleCacheEnabled, (c, v) -> c.subtitleCacheEnabled = v), children);
        setEnabledDeep(switchRow(parent, "fullscreen", R.drawable.ic_ui_fullscreen, Strings.FULLSCREEN_SUBTITLES,
                c -> c.fullscreenSubtitleEnabled, (c, v) -> c.fullscreenSubtitleEnabled = v), children);
        View align = choiceRow(parent, "fullscreen_align", R.drawable.ic_ui_fullscreen_align, Strings.FULLSCREEN_ALIGN,
                new Strings[]{Strings.ALIGN_LEFT, Strings.ALIGN_CENTER, Strings.ALIGN_RIGHT},
                SettingsImportLogic.alignIndex(draft.fullscreenTextAlign),
                i -> draft.fullscreenTextAlign = SettingsImportLogic.alignValueOf(i));
        setEnabledDeep(align, children);
        // The alignment row shows only for the master and fullscreen combination that
        // SettingsExperimentalLogic accepts.
        align.setVisibility(SettingsExperimentalLogic.shouldShowFullscreenAlign(
                draft.experimentalEnabled, draft.fullscreenSubtitleEnabled) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void applyExperimentalVisibility() {
        // Both the draft and saved flags are passed, so the card's visibility can depend on
        // unsaved and stored state together.
        findViewById(R.id.card_experimental).setVisibility(SettingsExperimentalLogic.shouldShowCard(
                draft.experimentalEnabled, saved.experimentalEnabled) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void applyStatusbarSwitchEnabled(boolean enabled) {
        View row = registry.get("statusbar");
        // Returns without change while no row is registered under "statusbar".
        if (row == null) return;
        setEnabledDeep(row, enabled);
        // A disabled row is also faded to 0.38 alpha.
        row.setAlpha(enabled ? 1f : 0.38f);
    }

    // ===================== rows =====================

    private LinearLayout rowHeader(LinearLayout parent, String key, int icon, Strings label) {
        // Builds a vertical row whose first child is the header line: a 20 dp icon and a label
        // that takes the remaining width. Switches and value labels go into that header, and other
        // controls go below it as later children. The row is registered under key and returned.
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        int pad = Utils.dip2px(this, 8);
        row.setPadding(0, pad, 0, pad);
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        ImageView iv = new ImageView(this);
        iv.setImageResource(icon);
        head.addView(iv, new LinearLayout.LayoutParams(Utils.dip2px(this, 20), Utils.dip2px(this, 20)));
        TextView tv = new TextView(this);
        tv.setText(t(label));
        tv.setTextAppearance(R.style.TextAppearance_DLsiteFloat_RowLabel);
        tv.setPadding(Utils.dip2px(this, 12), 0, 0, 0);
        head.addView(tv, new LinearLayout.LayoutParams(0, -2, 1f));
        row.addView(head);
        parent.addView(row);
        registry.register(key, row);
        return row;
    }

    private View switchRow(LinearLayout parent, String key, int icon, Strings label,
                           Predicate<SubtitleConfig> get, BiConsumer<SubtitleConfig, Boolean> set) {
        LinearLayout row = rowHeader(parent, key, icon, label);
        Switch sw = new Switch(this);
        // Checked before the listener is attached, so building never writes back into the draft.
        sw.setChecked(get.test(draft));
        sw.setOnCheckedChangeListener((b, on) -> {
            set.accept(draft, on);
            // A switch can change other rows' visibility or enabled state, so the whole screen is
            // rebuilt from the draft.
            rebuildAll();
        });
        ((LinearLayout) row.getChildAt(0)).addView(sw);
        return row;
    }

    private View slider(LinearLayout parent, String key, int icon, Strings label, double min, double max,
                        double step, ToDoubleFunction<SubtitleConfig> get, ObjDoubleConsumer<SubtitleConfig> set) {
        LinearLayout row = rowHeader(parent, key, icon, label);
        TextView value = new TextView(this);
        ((LinearLayout) row.getChildAt(0)).addView(value);
        SeekBar bar = new SeekBar(this);
        // Progress counts steps. Example: active_scale over 0.8–1.8 in 0.1 steps gives a max of
        // 10, and a draft of 1.2 gives progress 4.
        bar.setMax((int) Math.round((max - min) / step));
        bar.setProgress((int) Math.round((get.applyAsDouble(draft) - min) / step));
        value.setText(format(get.applyAsDouble(draft), step));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                // Skips changes not made by the user, such as setProgress during building.
                if (!fromUser) return;
                // Converts steps back to a value: progress 4 gives 0.8 + 4 × 0.1 ≈ 1.2. Only the
                // preview and save bar refresh, so the SeekBar being dragged stays in place.
                double v = min + progress * step;
                set.accept(draft, v);
                value.setText(format(v, step));
                onDraftChanged();
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar s) {
            }
        });
        row.addView(bar);
        return row;
    }

    private static String format(double v, double step) {
        // Whole steps print as rounded integers. Fractional steps print one decimal under
        // Locale.US, so the separator is always a dot.
        return step >= 1 ? String.valueOf(Math.round(v)) : String.format(java.util.Locale.US, "%.1f", v);
    }

    private View swatchRow(LinearLayout parent, String key, int icon, Strings label,
                           ToIntFunction<SubtitleConfig> get, ObjIntConsumer<SubtitleConfig> set) {
        LinearLayout row = rowHeader(parent, key, icon, label);
        LinearLayout swatches = new LinearLayout(this);
        int size = Utils.dip2px(this, 24);
        for (int res : SWATCHES) {
            int color = getColor(res);
            View sw = new View(this);
            GradientDrawable d = new GradientDrawable();
            d.setShape(GradientDrawable.OVAL);
            d.setColor(color);
            // Only the RGB bits are compared, so a stored colour with a different alpha still
            // marks its swatch. The marked swatch gets a 3 dp primary ring and the others a 1 dp
            // outline.
            boolean on = (get.applyAsInt(draft) & 0xFFFFFF) == (color & 0xFFFFFF);
            d.setStroke(Utils.dip2px(this, on ? 3 : 1), getColor(on ? R.color.settings_primary : R.color.settings_outline_variant));
            sw.setBackground(d);
            sw.setOnClickListener(v -> {
                // Stores the resource colour with its alpha, then rebuilds so the ring moves to
                // this swatch.
                set.accept(draft, color);
                rebuildAll();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMarginEnd(Utils.dip2px(this, 6));
            swatches.addView(sw, lp);
        }
        row.addView(swatches);
        return row;
    }

    private View choiceRow(LinearLayout parent, String key, int icon, Strings label, Strings[] options,
                           int selected, IntConsumer pick) {
        LinearLayout row = rowHeader(parent, key, icon, label);
        LinearLayout seg = new LinearLayout(this);
        for (int i = 0; i < options.length; i++) {
            final int idx = i;
            TextView tv = new TextView(this);
            tv.setText(t(options[i]));
            tv.setGravity(Gravity.CENTER);
            int pad = Utils.dip2px(this, 6);
            tv.setPadding(pad, pad, pad, pad);
            // selected is fixed at build time; a click runs pick and rebuilds, which redraws the
            // highlight.
            tv.setTextColor(getColor(i == selected ? R.color.settings_on_primary : R.color.settings_on_surface));
            tv.setBackground(pill(getColor(i == selected ? R.color.settings_primary : R.color.settings_surface_container_high)));
            tv.setOnClickListener(v -> {
                pick.accept(idx);
                rebuildAll();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
            lp.setMarginEnd(Utils.dip2px(this, 4));
            seg.addView(tv, lp);
        }
        row.addView(seg);
        return row;
    }

    private void resetRow(LinearLayout parent, Runnable reset) {
        TextView tv = new TextView(this);
        tv.setText(t(Strings.RESET));
        tv.setTextColor(getColor(R.color.settings_primary));
        tv.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_restore_default, 0, 0, 0);
        tv.setCompoundDrawablePadding(Utils.dip2px(this, 8));
        tv.setGravity(Gravity.CENTER_VERTICAL);
        int pad = Utils.dip2px(this, 10);
        tv.setPadding(0, pad, 0, pad);
        tv.setOnClickListener(v -> {
            // The reset edits only the draft; the rebuild then shows the defaults and the save
            // bar.
            reset.run();
            rebuildAll();
        });
        parent.addView(tv);
    }

    private void pinLast(View last) {
        // Clears only the bottom padding of the card's last row and keeps the other three sides.
        last.setPadding(last.getPaddingLeft(), last.getPaddingTop(), last.getPaddingRight(), 0);
    }

    private GradientDrawable pill(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(Utils.dip2px(this, 16));
        return d;
    }

    /**
     * Recurses into every descendant, so switches, seek bars and swatches inside a row follow the
     * row's state.
     */
    private static void setEnabledDeep(View v, boolean enabled) {
        v.setEnabled(enabled);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) setEnabledDeep(((ViewGroup) v).getChildAt(i), enabled);
        }
    }

    private static int indexOf(String[] values, String v) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(v)) return i;
        }
        // Also reached for a null or unknown value, so such values select the first option.
        return 0;
    }
}
