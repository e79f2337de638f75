package io.github.velrinex.dlsitesoundfloat.ui;

import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings rows by key, so that a rebuild or a state change (enabled, visible) reaches the
 * row that stands for a field.
 */
public final class SettingsRowRegistry {
    private final Map<String, View> rows = new LinkedHashMap<>();

    public void register(String key, View row) {
        rows.put(key, row);
    }

    public View get(String key) {
        return rows.get(key);
    }

    public void clear() {
        rows.clear();
    }
}
