/*
 * Checks an imported settings JSON before it is applied, then turns it into a draft. Key presence
 * decides whether the JSON looks like a subtitle config. preflight combines that with the schema
 * number, and prepareImportedDraft normalizes the result. The alignment helpers map between
 * spinner indexes and stored align strings.
 */
package io.github.velrinex.dlsitesoundfloat.ui;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import io.github.velrinex.dlsitesoundfloat.config.SubtitleConfig;

import java.util.Set;

import org.json.JSONObject;

public final class SettingsImportLogic {
    /**
     * A JSON object or key set counts as a subtitle config if it contains any one of these keys.
     */
    @VisibleForTesting
    public static final String[] KNOWN_KEYS = {
            "subtitle_color",
            "shadow_color",
            "text_align",
            "line_spacing_dp",
            "float_window_color",
            "ui_language",
    };

    private SettingsImportLogic() {
    }

    public static boolean looksLikeSubtitleConfig(@Nullable Set<String> keyNames) {
        if (keyNames == null || keyNames.isEmpty()) {
            return false;
        }
        for (String k : KNOWN_KEYS) {
            if (keyNames.contains(k)) {
                return true;
            }
        }
        return false;
    }

    public static boolean looksLikeSubtitleConfig(@Nullable JSONObject o) {
        if (o == null) {
            return false;
        }
        for (String k : KNOWN_KEYS) {
            if (o.has(k)) {
                return true;
            }
        }
        return false;
    }

    public enum Preflight {
        OK,
        TOO_NEW,
        BROKEN_SHELL
    }

    /**
     * The too-new check runs first, so a newer schema is rejected even when the keys look right. A
     * schema of 0 or below is accepted only if a known key is present. For example, schema 0 with
     * "subtitle_color" gives OK, and schema 0 with no known keys gives BROKEN_SHELL.
     */
    public static Preflight preflight(int schema, boolean looksLikeSubtitleConfig, int supportedSchema) {
        if (schema > supportedSchema) {
            return Preflight.TOO_NEW;
        }
        if (schema <= 0 && !looksLikeSubtitleConfig) {
            return Preflight.BROKEN_SHELL;
        }
        return Preflight.OK;
    }

    /**
     * The imported UI language is always replaced: by the current language if one is given,
     * otherwise by "system". The draft is then quantized to the same steps the settings UI uses.
     */
    public static void prepareImportedDraft(@Nullable SubtitleConfig imported, @Nullable String keepUiLanguage) {
        if (imported == null) {
            return;
        }
        imported.uiLanguage = keepUiLanguage != null ? keepUiLanguage : "system";
        SettingsDraftPolicy.quantize(imported);
    }

    @NonNull
    public static String alignValueOf(int index) {
        // Index 0 is left and 2 is right. Every other index, including negatives, maps to center.
        switch (index) {
            case 0:
                return "left";
            case 2:
                return "right";
            default:
                return "center";
        }
    }

    /**
     * Inverse of alignValueOf. Null or any unrecognized value maps to index 1, which is center.
     */
    public static int alignIndex(@Nullable String v) {
        if ("left".equals(v)) {
            return 0;
        }
        if ("right".equals(v)) {
            return 2;
        }
        return 1;
    }
}
