/*
 * Saves the response bodies of requests whose URL matches isTarget as JSON files for later
 * inspection. save needs AppEnv to be installed first, or it writes nothing. It encodes the text
 * as UTF-8, truncates the bytes, and names the file from the tag, a second-resolution timestamp
 * and any RJ work id in the URL. It then writes the file, deletes the oldest files beyond the
 * limit, and logs to both XposedCompat and NetLogFile. logSkippedOnce uses a static flag so its
 * notice is printed at most once per process.
 */
package io.github.velrinex.dlsitesoundfloat.util;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * 诊断样本落盘：把命中 {@code ziptree} 的 directory-tree API 响应体原样写到
 * {@code getExternalFilesDir(null)/subtitle_cache/_diag/}（不可用时退到
 * {@code getFilesDir()}），供离线取证。≤1MiB 截断，滚动保留最近 5 个文件。
 *
 * <p>{@link #isTarget} 仅做 url 匹配。落盘是 best-effort，失败不抛出。
 */
public final class DiagDump {

    private static final String TAG = "[DLsiteSoundFloat:Diag]";
    private static final String DIR = "subtitle_cache/_diag";
    /**
     * The limit counts UTF-8 bytes, not characters.
     */
    public static final int MAX_BYTES = 1024 * 1024;
    private static final int MAX_FILES = 5;
    private static final SimpleDateFormat SDF =
            new SimpleDateFormat("MMdd-HHmmss", Locale.US);
    private static volatile boolean sSkipLogged = false;

    private DiagDump() {}

    /** url（已小写）是否为 directory-tree API（路径含 ziptree）。 */
    public static boolean isTarget(String urlLower) {
        return urlLower != null && urlLower.contains("ziptree");
    }

    /**
     * 仅首次调用打一句说明：调试日志关闭时 ziptree 样本不会落盘。
     * 之后的调用不再输出。
     */
    public static void logSkippedOnce() {
        if (sSkipLogged) return;
        sSkipLogged = true;
        XposedCompat.log(TAG + " ziptree 取证样本未保存（调试日志开关关闭）；"
                + "需要取证时请在设置页打开「调试日志」后重新下载一次作品");
    }

    /** 落盘 directory-tree 响应体。failure 不抛出。 */
    public static void save(String tag, String url, String text) {
        // Null or empty text is never written.
        if (text == null || text.length() == 0) return;
        try {
            android.content.Context ctx = AppEnv.app();
            java.io.File base = ctx == null ? null : ctx.getExternalFilesDir(null);
            // With no context (AppEnv not installed) base stays null and nothing is saved;
            // otherwise internal storage is used when the external directory is unavailable.
            if (base == null) base = ctx != null ? ctx.getFilesDir() : null;
            if (base == null) return;
            java.io.File dir = new java.io.File(base, DIR);
            if (!dir.exists() && !dir.mkdirs()) {
                XposedCompat.log(TAG + " mkdirs failed: " + dir);
                return;
            }
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            if (bytes.length > MAX_BYTES) bytes = Arrays.copyOf(bytes, MAX_BYTES);
            String work = workOf(url);
            String stamp;
            // SimpleDateFormat is not thread-safe and saves can come from several network threads.
            synchronized (SDF) { stamp = SDF.format(new Date()); }
            // The name has the form tag_stamp_RJnnnnnn.json, so two saves with the same tag and
            // work within the same second share a name and the later one overwrites the earlier.
            String name = tag + "_" + stamp
                    + (work.isEmpty() ? "" : "_" + work) + ".json";
            java.io.File out = new java.io.File(dir, name);
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(out)) {
                fos.write(bytes);
            }
            // Pruning runs after the write, so the new file is counted among those kept.
            prune(dir);
            XposedCompat.log(TAG + " saved " + out.getName() + " ("
                    + bytes.length + " B) url=" + url);
            NetLogFile.log("DIAG saved " + out.getName() + " bytes=" + bytes.length
                    + " url=" + url);
        } catch (Throwable e) {
            XposedCompat.log(TAG + " save failed: " + e);
        }
    }

    private static String workOf(String url) {
        if (url == null) return "";
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(RJ\\d{6,10})").matcher(url.toUpperCase(Locale.US));
        return m.find() ? m.group(1) : "";
    }

    private static void prune(java.io.File dir) {
        java.io.File[] files = dir.listFiles();
        // Nothing is deleted until the directory holds more than five files.
        if (files == null || files.length <= MAX_FILES) return;
        Arrays.sort(files, new Comparator<java.io.File>() {
            @Override public int compare(java.io.File a, java.io.File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        // Files are sorted oldest first, so 7 files delete the first 2; a failed delete is
        // ignored.
        for (int i = 0; i < files.length - MAX_FILES; i++) files[i].delete();
    }
}
