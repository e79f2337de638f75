// Stand-in for the Xposed framework's XSharedPreferences (the framework itself can't be had here):
// reads another app's named preferences. Here module app and host side share one process, so it
// reads the preferences of the one application that runs; hasFileChanged compares with the
// values last read.
package de.robv.android.xposed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public final class XSharedPreferences {
    private final String prefFileName;
    private Map<String, ?> values = new HashMap<>();

    public XSharedPreferences(String packageName, String prefFileName) {
        this.prefFileName = prefFileName;
        reload();
    }

    private Map<String, ?> read() {
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            SharedPreferences sp = app.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
            return new HashMap<>(sp.getAll());
        } catch (Throwable t) {
            return new HashMap<>();
        }
    }

    public synchronized void reload() {
        values = read();
    }

    public synchronized boolean hasFileChanged() {
        return !values.equals(read());
    }

    public synchronized String getString(String key, String defValue) {
        Object v = values.get(key);
        return v instanceof String ? (String) v : defValue;
    }
}
