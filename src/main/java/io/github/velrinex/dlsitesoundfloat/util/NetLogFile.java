/*
 * Appends timestamped network diagnostics to a log file in the app's files area, but only while
 * debug logging is on. A full file is truncated before the next line is written. Any failure is
 * reported through XposedCompat instead of being thrown.
 */
package io.github.velrinex.dlsitesoundfloat.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Network diagnostics lines appended to {@code subtitle_cache/_diag/net.log}. The file is bounded:
 * past {@link #MAX_BYTES} it starts over. Written only while the "debug log" setting is on.
 */
public final class NetLogFile {

    private static final String DIR = "subtitle_cache/_diag";
    private static final String NAME = "net.log";
    /**
     * This is 256 KiB, or 262144 bytes.
     */
    public static final long MAX_BYTES = 256 * 1024;

    private NetLogFile() {}

    public static synchronized void log(String line) {
        if (line == null || !LogGate.enabled()) return;
        Context ctx = AppEnv.app();
        if (ctx == null) return;
        try {
            // The external files directory can be null when shared storage is unavailable, and
            // then the internal files directory is used instead.
            File base = ctx.getExternalFilesDir(null);
            if (base == null) base = ctx.getFilesDir();
            File dir = new File(base, DIR);
            if (!dir.exists() && !dir.mkdirs()) return;
            File f = new File(dir, NAME);
            // At 262144 bytes or more the stream is opened without append, which empties the file,
            // so the file can pass the limit by only one line.
            boolean append = f.length() < MAX_BYTES;
            String stamp = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            try (FileOutputStream out = new FileOutputStream(f, append)) {
                out.write((stamp + " " + line + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable t) {
            XposedCompat.log("[DLsiteSoundFloat:NetLog] write failed: " + t);
        }
    }
}
