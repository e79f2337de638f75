/*
 * Finds the cover image on the current player Activity and returns an owned Bitmap copy of it.
 * sampleFromPlayerPage makes sure sampleOnMain runs on the main thread. sampleOnMain walks the
 * decor view tree depth-first; each tagged or image-like view is turned into a Bitmap by
 * captureView and scored by considerBitmap. A single Holder keeps the best candidate, and
 * considerBitmap recycles every candidate that loses, so at most one sampled bitmap survives a
 * walk.
 */
package io.github.velrinex.dlsitesoundfloat.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import io.github.velrinex.dlsitesoundfloat.hook.ActivityButtonHook;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 播放页封面抓图：在当前播放页 Activity 的视图树里查找 tag/testID 含
 * PLAYER_THUMBNAIL 的 View 或图片类 View，抓取其 Bitmap，按得分取最佳。
 *
 * <p>来源依次为：ImageView.drawable、反射 getDrawable()、背景 Drawable，
 * 最后直接 {@code View.draw} 到缩小的 Bitmap。
 *
 * <p>后台线程调用时借 {@link #MAIN} 切回主线程读取 View 树，超时 1.2s。
 */
public final class CoverArtSampler {

    private static final String TAG = "[DLsiteSoundFloat:Cover]";
    /** 单次遍历的 View 数量上限。 */
    private static final int MAX_WALK = 1200;
    /**
     * Minimum side in pixels: smaller views are not drawn, and candidates are dropped only when
     * both the bitmap and its view are below it.
     */
    private static final int MIN_SIDE_PX = 64;

    /** 播放页封面 View 的 testID 标记。 */
    private static final String THUMB_HINT = "PLAYER_THUMBNAIL";

    /** 主线程 Handler。 */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private CoverArtSampler() {}

    /**
     * 抓取当前播放页封面；取不到时返回 null。
     * 非主线程调用时切到主线程执行并等待。
     */
    public static Bitmap sampleFromPlayerPage() {
        // Already on the main thread it samples directly; posting and then waiting here would
        // block until the timeout, because the posted task cannot run while this thread waits.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return sampleOnMain();
        }
        AtomicReference<Bitmap> out = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);
        MAIN.post(() -> {
            try {
                out.set(sampleOnMain());
            } finally {
                // Counting down in finally wakes the waiting thread even when sampling throws.
                latch.countDown();
            }
        });
        try {
            // After a timeout the result is whatever has been set so far, normally null, and the
            // posted task may still finish later.
            if (!latch.await(1200, TimeUnit.MILLISECONDS)) {
                XposedCompat.log(TAG + " sample timed out on main");
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers further up can still see it.
            Thread.currentThread().interrupt();
        }
        return out.get();
    }

    /**
     * 主线程采样：
     * 1. `ActivityButtonHook.currentPlayerActivity()` 拿当前播放页 Activity
     * 2. 走 view 树收集候选 Bitmap
     * 3. 返回 score 最高的那个
     */
    private static Bitmap sampleOnMain() {
        Activity activity = ActivityButtonHook.currentPlayerActivity();
        if (activity == null || activity.isFinishing()) {
            XposedCompat.log(TAG + " no player activity");
            return null;
        }
        try {
            View root = null;
            if (activity.getWindow() != null) {
                root = activity.getWindow().getDecorView();
            }
            if (root == null) return null;
            Holder best = new Holder();
            // The one-element array is a node counter shared across every recursive call.
            walk(root, best, 0, new int[]{0});
            if (best.bmp != null && !best.bmp.isRecycled()) {
                XposedCompat.log(TAG + " HIT score=" + best.score
                        + " " + best.bmp.getWidth() + "x" + best.bmp.getHeight()
                        + " thumb=" + best.thumbHit);
                return best.bmp;
            }
            XposedCompat.log(TAG + " MISS (walked views, no bitmap)");
        } catch (Throwable t) {
            XposedCompat.log(TAG + " sample failed: " + t.getMessage());
        }
        return null;
    }

    /**
     * 深度优先遍历（深度 ≤ 56，节点数 < MAX_WALK），把缩略图标记或图片类 View
     * 抓出的 Bitmap 交给 considerBitmap 评分。
     */
    private static void walk(View v, Holder best, int depth, int[] count) {
        // Both limits stop deep or huge trees; the counter is global, so a wide subtree visited
        // early can use up the budget before later siblings are reached.
        if (v == null || depth > 56 || count[0] >= MAX_WALK) return;
        // 跳过字幕层与环境封面层及其子树
        try {
            String cn = v.getClass().getName();
            // Skipping these class names keeps the subtitle and ambient cover layers, and their
            // whole subtrees, out of the candidates.
            if (cn.contains("FullscreenSubtitle") || cn.contains("AmbientCover")) return;
        } catch (Throwable _ignore) {}
        count[0]++;
        try {
            // An invisible view is not captured, but its children are still walked below.
            if (v.getVisibility() == View.VISIBLE) {
                String tag = tagOf(v);
                boolean thumb = isThumbTag(tag);
                boolean imageLike = isImageLike(v);
                if (thumb || imageLike) {
                    Bitmap b = captureView(v);
                    if (b != null) considerBitmap(b, thumb, v.getWidth(), v.getHeight(), best);
                }
            }
        } catch (Throwable ignored) {}
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            int n = g.getChildCount();
            for (int i = 0; i < n; i++) walk(g.getChildAt(i), best, depth + 1, count);
        }
    }

    private static boolean isThumbTag(String tag) {
        if (tag == null || tag.isEmpty()) return false;
        // Upper-casing and turning '-' into '_' lets "player-thumbnail" match the hint too.
        String up = tag.toUpperCase(java.util.Locale.ROOT).replace('-', '_');
        return up.contains(THUMB_HINT);
    }

    private static boolean isImageLike(View v) {
        if (v instanceof android.widget.ImageView) return true;
        try {
            String cn = v.getClass().getName();
            return cn.contains("ExpoImage")
                    || cn.contains("ReactImage")
                    || cn.contains("Drawee")
                    || cn.contains("Fresco");
        } catch (Throwable e) {
            return false;
        }
    }

    private static Bitmap captureView(View v) {
        // Sources are tried in order: the ImageView drawable, a reflected getDrawable(), the
        // background, and then drawing the view itself.
        if (v instanceof android.widget.ImageView) {
            try {
                android.graphics.drawable.Drawable d =
                        ((android.widget.ImageView) v).getDrawable();
                Bitmap b = drawableBitmap(d);
                if (b != null) return b;
            } catch (Throwable ignored) {}
        }
        // 通过反射调用 getDrawable()
        Bitmap b = reflectDrawableBitmap(v);
        if (b != null) return b;
        // 退而取背景 Drawable
        b = drawableBitmap(v.getBackground());
        if (b != null) return b;
        // 最后把 View 直接绘制到边长不超过 512 的 Bitmap
        int w = v.getWidth(), h = v.getHeight();
        // The draw fallback needs both sides to be at least 64 px.
        if (w < MIN_SIDE_PX || h < MIN_SIDE_PX) return null;
        int max = 512;
        float scale = 1f;
        if (w > max || h > max) {
            // Example: a 1024x768 view gives scale min(0.5, 0.667) = 0.5 and a 512x384 bitmap.
            scale = Math.min((float) max / w, (float) max / h);
        }
        int bw = Math.max(1, Math.round(w * scale));
        int bh = Math.max(1, Math.round(h * scale));
        try {
            Bitmap out = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(out);
            if (scale != 1f) c.scale(scale, scale);
            v.draw(c);
            return out;
        } catch (Throwable e) {
            return null;
        }
    }

    private static void considerBitmap(Bitmap src, boolean thumbHint, int w, int h, Holder best) {
        if (src == null || src.isRecycled()) return;
        int side = Math.max(src.getWidth(), src.getHeight());
        // Every bitmap from captureView is a fresh copy or newly drawn, so the sampler owns src
        // and may recycle it.
        if (side < MIN_SIDE_PX && Math.max(w, h) < MIN_SIDE_PX) return;
        float aspect = (float) src.getWidth() / Math.max(1, src.getHeight());
        // 带 PLAYER_THUMBNAIL 标记的远优先于其他；其次近正方形、尺寸更大
        int score = side;
        // Example: a tagged 300x300 bitmap in a 300x300 view scores 300+200000+5000+300 = 205600,
        // while an untagged 1000x1000 scores 7000, so the tag always dominates.
        if (thumbHint) score += 200_000;
        if (aspect > 0.7f && aspect < 1.4f) score += 5000;
        score += Math.max(w, h);
        // On a tie the earlier candidate is kept; the loser is recycled unless it is the bitmap
        // already held.
        if (score <= best.score) {
            try { if (src != best.bmp) src.recycle(); } catch (Throwable ignored) {}
            return;
        }
        Bitmap copy = safeCopy(src);
        if (src != copy) {
            try { src.recycle(); } catch (Throwable ignored) {}
        }
        // If copying fails, the previous best stays in place.
        if (copy == null) return;
        if (best.bmp != null) {
            try { best.bmp.recycle(); } catch (Throwable ignored) {}
        }
        best.bmp = copy;
        best.score = score;
        best.thumbHit = thumbHint;
    }

    /** 拷贝 Bitmap；HARDWARE 或未知配置改用 ARGB_8888。 */
    private static Bitmap safeCopy(Bitmap src) {
        try {
            Bitmap.Config cfg = src.getConfig();
            // A HARDWARE copy would still not allow pixel reads, so ARGB_8888 is used; a null
            // config also falls back to it.
            if (cfg == null || cfg == Bitmap.Config.HARDWARE) {
                cfg = Bitmap.Config.ARGB_8888;
            }
            return src.copy(cfg, false);
        } catch (Throwable e) {
            // If the first copy throws, it is retried once as ARGB_8888 before giving up with
            // null.
            try { return src.copy(Bitmap.Config.ARGB_8888, false); }
            catch (Throwable ignored) { return null; }
        }
    }

    private static Bitmap drawableBitmap(android.graphics.drawable.Drawable d) {
        if (d == null) return null;
        if (d instanceof android.graphics.drawable.BitmapDrawable) {
            Bitmap bm = ((android.graphics.drawable.BitmapDrawable) d).getBitmap();
            // The drawable's own bitmap is copied so that later recycling never touches it.
            return bm != null ? safeCopy(bm) : null;
        }
        // 其他 Drawable：按 intrinsic 尺寸（上限 512）绘制
        try {
            int w = d.getIntrinsicWidth();
            int h = d.getIntrinsicHeight();
            if (w <= 0 || h <= 0) return null;
            int max = 512;
            // Each side is clamped on its own, so 1024x256 becomes 512x256 and the drawable is
            // squeezed into the bounds set below.
            int bw = Math.min(w, max);
            int bh = Math.min(h, max);
            Bitmap b = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            d.setBounds(0, 0, bw, bh);
            d.draw(c);
            return b;
        } catch (Throwable e) {
            return null;
        }
    }

    /** 通过反射调用 View 的 getDrawable() 取 Bitmap。 */
    private static Bitmap reflectDrawableBitmap(View v) {
        try {
            // getMethod finds only public methods, inherited ones included; a missing method is
            // absorbed by the catch.
            java.lang.reflect.Method m = v.getClass().getMethod("getDrawable");
            Object o = m.invoke(v);
            if (o instanceof android.graphics.drawable.Drawable) {
                return drawableBitmap((android.graphics.drawable.Drawable) o);
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /** 取 View 的字符串 tag 或 react_test_id 标签；都没有时返回 null。 */
    private static String tagOf(View v) {
        try {
            Object raw = v.getTag();
            if (raw instanceof String && ((String) raw).length() > 0) return (String) raw;
        } catch (Throwable ignored) {}
        // RN 的 testID 存在 react_test_id 这个 key 的 tag 里
        try {
            android.content.res.Resources res = v.getResources();
            // getIdentifier returns 0 when the app defines no such id, and then the lookup is
            // skipped.
            int rid = res.getIdentifier("react_test_id", "id", v.getContext().getPackageName());
            if (rid != 0) {
                Object alt = v.getTag(rid);
                if (alt instanceof String && ((String) alt).length() > 0) return (String) alt;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * score starts at -1 so the first valid candidate, whose score is at least 0, always wins.
     */
    private static final class Holder { Bitmap bmp; int score = -1; boolean thumbHit; }
}
