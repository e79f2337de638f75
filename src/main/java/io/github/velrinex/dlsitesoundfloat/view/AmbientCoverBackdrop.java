package io.github.velrinex.dlsitesoundfloat.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import io.github.velrinex.dlsitesoundfloat.ui.SettingsPreviewBackdropLogic;
import io.github.velrinex.dlsitesoundfloat.util.CoverAmbientLogic;
import io.github.velrinex.dlsitesoundfloat.util.CoverArtSampler;
import io.github.velrinex.dlsitesoundfloat.util.MoriAccent;
import io.github.velrinex.dlsitesoundfloat.util.XposedCompat;

/**
 * Fills its bounds with a blurred copy of the cover art sampled from the
 * player page, falling back to accent-derived colours when no art is available.
 *
 * Layering:
 * <ol>
 *   <li>A full-bleed ImageView holding the 64×64 blurred cover.</li>
 *   <li>On API 31+, a {@link RenderEffect} blurs the bitmap a second
 *       time; on older APIs only the pre-blurred bitmap is shown.</li>
 *   <li>A top-to-bottom translucent wash tinted from the dominant colours.</li>
 * </ol>
 *
 * Lifetime: each refresh bumps a generation token so a stale result
 * cannot overwrite the backdrop after a newer request. The prior bitmap is
 * recycled when it is replaced or the view is detached.
 */
public class AmbientCoverBackdrop extends FrameLayout {
    private static final String TAG = "[DLsiteSoundFloat:Ambient]";

    private static final int SAMPLE_SIZE = 64;
    private static final int BLUR_RADIUS = 12;

    // Posts async results back to the UI thread.
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ImageView artView;
    private final View washView;
    private Bitmap lastArt;
    private int gen;
    private int accentColor = CoverAmbientLogic.FALLBACK_TOP;

    public AmbientCoverBackdrop(Context ctx) { this(ctx, null); }

    public AmbientCoverBackdrop(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        setWillNotDraw(false);

        artView = new ImageView(ctx);
        artView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(artView, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        washView = new View(ctx);
        addView(washView, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        applyFallback(ctx);
    }

    /** Synchronous sample+blur for callers with a worker thread; the result is applied on UI. */
    public void refreshSync() {
        final int g = ++gen;
        Bitmap raw = null;
        try {
            raw = CoverArtSampler.sampleFromPlayerPage();
        } catch (Throwable t) {
            XposedCompat.log(TAG + " sync sample: " + t.getMessage());
        }
        Prepared prep = prepare(raw, getContext());
        // Views are touched only on the UI thread, so a worker caller hands the result over there.
        Runnable apply = () -> {
            if (g == gen) applyPrepared(prep, getContext());
            else if (prep != null && prep.blurred != null) {
                // A superseded result was never shown, so its bitmap is recycled here rather than
                // left for the collector.
                try { prep.blurred.recycle(); } catch (Throwable ignored) {}
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) apply.run();
        else main.post(apply);
    }

    /** Samples and blurs on a short-lived worker thread and applies on UI. */
    public void refreshAsync() {
        final int g = ++gen;
        // The context is read on the calling thread so the worker never touches the view.
        final Context ctx = getContext();
        new Thread(() -> {
            Bitmap raw = null;
            try {
                raw = CoverArtSampler.sampleFromPlayerPage();
            } catch (Throwable t) {
                XposedCompat.log(TAG + " sample: " + t.getMessage());
            }
            final Prepared prep = prepare(raw, ctx);
            main.post(() -> {
                if (g != gen) {
                    // Another refresh started or the view detached while this one ran; the stale
                    // bitmap is dropped and recycled so it cannot replace newer art.
                    if (prep != null && prep.blurred != null) {
                        try { prep.blurred.recycle(); } catch (Throwable ignored) {}
                    }
                    return;
                }
                applyPrepared(prep, ctx);
            });
        }, "fs-cover").start();
    }

    /** Shows accent-derived colours without cover art. */
    private void applyFallback(Context ctx) {
        int accent;
        try { accent = MoriAccent.accentOr(ctx, 0); }
        catch (Throwable ignored) { accent = 0; }
        int[] pair = CoverAmbientLogic.fallbackPair(accent);
        // Alpha is forced opaque so the accent is always a solid colour. For example, 0x336699
        // becomes 0xFF336699.
        accentColor = 0xFF000000 | pair[0];
        setWash(pair[0], pair[1]);
        artView.setImageDrawable(null);
        artView.setBackgroundColor(pair[1]);
    }

    private void applyPrepared(Prepared prep, Context ctx) {
        // With no art, the previous bitmap stays in lastArt until the next replacement or detach.
        if (prep == null || prep.blurred == null) {
            applyFallback(ctx);
            return;
        }
        // The old bitmap is recycled and its render effect cleared before the new one is
        // installed; the blur is then reapplied below.
        recycleLast();
        lastArt = prep.blurred;
        accentColor = 0xFF000000 | prep.top;
        artView.setImageDrawable(new BitmapDrawable(getResources(), lastArt));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                artView.setRenderEffect(RenderEffect.createBlurEffect(
                        28.0f, 28.0f, Shader.TileMode.CLAMP));
            } catch (Throwable ignored) {}
        }
        setWash(prep.top, prep.bottom);
    }

    public int getAccentColor() {
        return accentColor != 0 ? accentColor : CoverAmbientLogic.FALLBACK_TOP;
    }

    private void setWash(int top, int bottom) {
        washView.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { (top & 0xFFFFFF) | 0x99000000, (bottom & 0xFFFFFF) | 0xCC000000 }));
    }

    private void recycleLast() {
        if (lastArt != null) {
            // The image view lets go of the bitmap first, so it never draws a recycled one.
            artView.setImageDrawable(null);
            try { lastArt.recycle(); } catch (Throwable ignored) {}
            lastArt = null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try { artView.setRenderEffect(null); } catch (Throwable ignored) {}
        }
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        gen++; // invalidate any in-flight apply
        recycleLast();
    }

    /** Off-thread: blur + dominant pair. Fallback derives from accent. */
    private static Prepared prepare(Bitmap src, Context ctx) {
        // A missing or already recycled source yields null, and applyPrepared then shows the
        // accent fallback.
        if (src == null || src.isRecycled()) return null;
        try {
            Bitmap small = Bitmap.createScaledBitmap(src, SAMPLE_SIZE, SAMPLE_SIZE, true);
            // createScaledBitmap can hand back the source itself when it is already 64×64, so the
            // source is recycled only when a distinct copy was made.
            if (src != small) {
                try { src.recycle(); } catch (Throwable ignored) {}
            }
            // The pixel buffer holds 64 × 64 = 4096 ARGB ints.
            int[] px = new int[SAMPLE_SIZE * SAMPLE_SIZE];
            small.getPixels(px, 0, SAMPLE_SIZE, 0, 0, SAMPLE_SIZE, SAMPLE_SIZE);
            int[] blurred = SettingsPreviewBackdropLogic.blurTile(px, SAMPLE_SIZE, BLUR_RADIUS);
            int[] pair = CoverAmbientLogic.dominantPair(blurred);
            // If no dominant pair is found in the blurred pixels, the colours come from the
            // accent, but the blurred art is still used.
            if (pair == null) {
                int accent;
                try { accent = MoriAccent.accentOr(ctx, 0); }
                catch (Throwable ignored) { accent = 0; }
                pair = CoverAmbientLogic.fallbackPair(accent);
            }
            // This bitmap belongs to the returned Prepared until applyPrepared stores it in
            // lastArt or a stale path recycles it.
            Bitmap out = Bitmap.createBitmap(SAMPLE_SIZE, SAMPLE_SIZE, Bitmap.Config.ARGB_8888);
            out.setPixels(blurred, 0, SAMPLE_SIZE, 0, 0, SAMPLE_SIZE, SAMPLE_SIZE);
            // The pixels were already copied into px, so the scaled bitmap is no longer needed.
            try { small.recycle(); } catch (Throwable ignored) {}
            Prepared p = new Prepared();
            p.blurred = out;
            p.top = pair[0];
            p.bottom = pair[1];
            return p;
        } catch (Throwable t) {
            XposedCompat.log(TAG + " prepare: " + t.getMessage());
            return null;
        }
    }

    private static final class Prepared {
        Bitmap blurred;
        int top;
        int bottom;
    }
}
