package io.github.velrinex.dlsitesoundfloat.config;

import android.content.Context;

import de.robv.android.xposed.XSharedPreferences;
import io.github.velrinex.dlsitesoundfloat.BuildConfig;
import io.github.velrinex.dlsitesoundfloat.util.XposedCompat;

import org.json.JSONObject;

/**
 * The config in force. The settings screen saves it as JSON in the module app's preferences; the
 * host side reads them through {@link XSharedPreferences}, at start and, while {@code hotReload}
 * is on, again whenever the file has changed.
 */
public final class RemoteConfig {

    private static final String TAG = "[DLsiteSoundFloat:Config]";
    public static final String PREFS = "dlsitefloat_config";
    public static final String KEY_JSON = "config_json";

    private static XSharedPreferences sPrefs;
    private static SubtitleConfig sConfig;

    private RemoteConfig() {}

    public static synchronized SubtitleConfig get() {
        if (sPrefs == null) {
            sPrefs = new XSharedPreferences(BuildConfig.APPLICATION_ID, PREFS);
            sConfig = parse(sPrefs.getString(KEY_JSON, null));
        } else if (sConfig.hotReload && sPrefs.hasFileChanged()) {
            sPrefs.reload();
            sConfig = parse(sPrefs.getString(KEY_JSON, null));
            XposedCompat.log(TAG + " reloaded (hot reload)");
        }
        return sConfig;
    }

    private static SubtitleConfig parse(String json) {
        try {
            return json == null ? new SubtitleConfig() : SubtitleConfig.fromJson(new JSONObject(json));
        } catch (Throwable t) {
            XposedCompat.log(TAG + " unreadable, defaults used: " + t);
            return new SubtitleConfig();
        }
    }

    /** Module app: the saved settings. */
    public static SubtitleConfig loadSaved(Context ctx) {
        return parse(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_JSON, null));
    }

    /** Module app: persists the settings for the host side. */
    public static void save(Context ctx, SubtitleConfig c) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_JSON, c.toJson().toString()).commit();
    }
}
