package io.github.velrinex.dlsitesoundfloat.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Reads the host app's font setting from Mori's {@code RemoteConfig} by reflection, and can read a user font file's
 * raw bytes from the {@code morimod_assets} dir in the app's files dir.
 *
 * <p>Callers must check {@link #describe} != "" before creating a face.</p>
 */
public final class HostFont {

    private static final String TAG = "[DLsiteSoundFloat:HostFont]";
    private static final String MORI_CONFIG_CLASS = "io.github.velrinex.morimod.config.RemoteConfig";
    private static final String MORI_ASSET_DIR = "morimod_assets";
    /** Upper bound for a font file read. */
    public static final int MAX_BYTES = 32 * 1024 * 1024;
    /** Streaming copy chunk size. */
    public static final int CHUNK = 200 * 1024;

    private HostFont() {}

    /**
     * @return {@code "user:<rel>"} for a user font file, {@code "file:<abs>"} for an existing absolute file path,
     *         {@code "family:<name>"} for a font family, or {@code ""} when no Mori font is configured.
     */
    public static String describe(Context ctx) {
        try {
            Object cfg = moriConfig(ctx);
            if (cfg == null) return "";
            // A missing or non-Boolean field reads as null and counts as disabled.
            Boolean enabled = boolOf(cfg, "f4Enabled");
            if (enabled == null || !enabled) return "";
            String file = strOf(cfg, "f4FontFile");
            // A non-empty file setting takes precedence, so a configured family is only used when
            // no file is set.
            if (file != null && !file.isEmpty()) {
                // Absolute path to an existing file: use it directly.
                if (file.startsWith("/") && new File(file).isFile()) return "file:" + file;
                // Otherwise reduce it to the relative name Mori stores the file under.
                String name = relativeName(file);
                // A file value that reduces to no name ends here with "", and the family setting
                // is not consulted.
                return name != null ? "user:" + name : "";
            }
            String fam = strOf(cfg, "f4FontFamily");
            if (fam != null && !fam.isEmpty()) return "family:" + fam;
            return "";
        } catch (Throwable t) {
            LogGate.debug(TAG + " describe failed: " + t);
            return "";
        }
    }

    /** The bare file name for a describe() string, or "host_font.ttf" when it has none. */
    public static String baseNameOf(String desc) {
        // Null gives "", not the "host_font.ttf" default.
        if (desc == null) return "";
        // Only user: and file: are stripped, e.g. "file:/sdcard/a.ttf" -> "a.ttf", while
        // "family:serif" has no slash and comes back whole.
        String v = desc.startsWith("user:") ? desc.substring(5)
                : desc.startsWith("file:") ? desc.substring(5) : desc;
        int s = Math.max(v.lastIndexOf('/'), v.lastIndexOf('\\'));
        String name = s >= 0 ? v.substring(s + 1) : v;
        return name.isEmpty() ? "host_font.ttf" : name;
    }

    /** The relative name of a {@code user:} entry, or null if it is not one or is empty, too long or contains "..". */
    public static String userRelOf(String desc) {
        if (desc == null || !desc.startsWith("user:")) return null;
        String rel = desc.substring(5).trim();
        // Names over 200 chars or containing ".." are refused, so the name cannot climb out of the
        // asset dir once resolved.
        return rel.isEmpty() || rel.length() > 200 || rel.indexOf("..") >= 0 ? null : rel;
    }

    /** Reduce a font path to {@code fonts/<name>} / {@code media/<name>}, or just the file name for other dirs. */
    private static String relativeName(String path) {
        if (path == null) return null;
        // Examples: "/sdcard/Download/fonts/a.ttf" -> "fonts/a.ttf", "/x/y/a.ttf" -> "a.ttf",
        // "a.ttf" -> "a.ttf", and a trailing slash gives null.
        String p = path.replace('\\', '/');
        while (p.startsWith("/")) p = p.substring(1);
        if (p.isEmpty()) return null;
        int slash = p.lastIndexOf('/');
        if (slash <= 0) return p;
        String parent = p.substring(0, slash);
        int ps = parent.lastIndexOf('/');
        String dir = ps >= 0 ? parent.substring(ps + 1) : parent;
        String name = p.substring(slash + 1);
        if (name.isEmpty()) return null;
        return "fonts".equals(dir) || "media".equals(dir) ? dir + "/" + name : name;
    }

    /**
     * Streaming, size-bounded read of a user font's raw bytes from the {@code morimod_assets} dir.
     * @return the font bytes, or null if there is no such file, it is over the byte cap, or the read fails.
     */
    public static byte[] readUserFont(Context ctx, String rel) {
        if (ctx == null || rel == null) return null;
        try {
            Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
            File dir = new File(app.getFilesDir(), MORI_ASSET_DIR);
            // Files are stored flat, with '/' in the relative name replaced by '_'.
            File f = new File(dir, rel.replace('/', '_'));
            // Checked before reading so an empty or oversized file never gets a buffer.
            if (!f.isFile() || f.length() <= 0 || f.length() > MAX_BYTES) {
                LogGate.debug(TAG + " font not readable: " + f.getPath() + " len=" + (f.isFile() ? f.length() : -1L));
                return null;
            }
            try (InputStream in = new FileInputStream(f)) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream(256 * 1024);
                byte[] buf = new byte[32 * 1024];
                long total = 0;
                int r;
                // read() returns -1 at end of stream, and 0 cannot occur with a non-empty buffer.
                while ((r = in.read(buf)) > 0) {
                    total += r;
                    // The size is checked again while reading, because the file can grow after the
                    // length check.
                    if (total > MAX_BYTES) return null;
                    bos.write(buf, 0, r);
                }
                byte[] all = bos.toByteArray();
                LogGate.debug(TAG + " font read ok: " + rel + " bytes=" + all.length);
                // An empty result is still reported as null.
                return all.length == 0 ? null : all;
            }
        } catch (Throwable t) {
            LogGate.debug(TAG + " readUserFont failed: " + t);
            return null;
        }
    }

    /** Reflectively read Mori's {@code RemoteConfig} via Mori's classloader. Returns the config object, or null. */
    private static Object moriConfig(Context ctx) throws Throwable {
        // Null when morimod is not loaded in this process, and then there is no config.
        ClassLoader cl = MoriAccent.moriClassLoader(ctx);
        if (cl == null) {
            return null;
        }
        // RemoteConfig is expected to expose a static no-arg get() that returns the instance.
        Class<?> c = Class.forName(MORI_CONFIG_CLASS, true, cl);
        return c.getMethod("get").invoke(null);
    }

    /**
     * Only public fields are seen (getField), and a missing field or wrong type reads as null.
     */
    private static Boolean boolOf(Object cfg, String name) {
        try {
            Object v = cfg.getClass().getField(name).get(cfg);
            return v instanceof Boolean ? (Boolean) v : null;
        } catch (Throwable e) {
            return null;
        }
    }

    private static String strOf(Object cfg, String name) {
        try {
            Object v = cfg.getClass().getField(name).get(cfg);
            return v instanceof String ? (String) v : null;
        } catch (Throwable e) {
            return null;
        }
    }
}
