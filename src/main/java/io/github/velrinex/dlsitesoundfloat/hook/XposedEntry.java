/*
 * Runs inside the host app's process under Xposed and wires it to the module. handleLoadPackage
 * places all hooks, and only for the host package. When the host's Application finishes onCreate,
 * the module's shared services start. Each OkHttp response the host builds is checked by URL, and
 * ziptree or subtitle JSON bodies are peeked and passed on to ZiptreePrefetch or
 * SubtitleRepository. MediaSession state, metadata and queue calls are forwarded to
 * SubtitleRepository. The only state kept here is the last-peeked response, used to drop repeated
 * builds.
 */
package io.github.velrinex.dlsitesoundfloat.hook;

import android.app.Application;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.SystemClock;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;
import io.github.velrinex.dlsitesoundfloat.config.RemoteConfig;
import io.github.velrinex.dlsitesoundfloat.data.SubtitleCache;
import io.github.velrinex.dlsitesoundfloat.data.SubtitleRepository;
import io.github.velrinex.dlsitesoundfloat.util.AppEnv;
import io.github.velrinex.dlsitesoundfloat.util.DiagDump;
import io.github.velrinex.dlsitesoundfloat.util.HostInfo;
import io.github.velrinex.dlsitesoundfloat.util.LogGate;
import io.github.velrinex.dlsitesoundfloat.util.NetLogFile;
import io.github.velrinex.dlsitesoundfloat.util.XposedCompat;
import io.github.velrinex.dlsitesoundfloat.window.FullscreenSubtitleManager;

import java.util.List;
import java.util.Locale;

/**
 * The module's entry, named in assets/xposed_init. In the host app only, it starts the module when
 * the host's Application is created, peeks the host's OkHttp responses (ziptree and subtitle JSON)
 * and follows the host's MediaSession.
 */
public final class XposedEntry implements IXposedHookLoadPackage {

    /** The host audio-player app. */
    public static final String HOST_PACKAGE = "com.dlsite.play";

    private static final String TAG = "[DLsiteSoundFloat:Entry]";
    /**
     * Cap handed to peekBody: 4 × 1024 × 1024 = 4,194,304 bytes, so a longer body is read only up
     * to this many bytes.
     */
    private static final long PEEK_MAX_BYTES = 4L * 1024 * 1024;
    /** The host builds a response more than once; the same body within this time is one response. */
    private static final long SAME_RESPONSE_MS = 2000L;

    /**
     * Last peeked response for isRepeat; a length of -1 means none yet, since a text length is
     * never negative.
     */
    private static String sLastUrl;
    private static int sLastLen = -1;
    private static long sLastMs;

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) {
        // Every other package returns before any hook is placed.
        if (!HOST_PACKAGE.equals(lpparam.packageName)) return;
        // The after-callback runs once Application.onCreate returns and gives onHostCreate the
        // Application as its Context.
        XposedHelpers.findAndHookMethod(Application.class, "onCreate", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                onHostCreate((Application) param.thisObject);
            }
        });
        try {
            // Resolved through the host's class loader because OkHttp lives in the host APK. If
            // the class or method is missing, only response peeking is lost: the miss is recorded
            // and the MediaSession hooks below still go in.
            XposedHelpers.findAndHookMethod("okhttp3.Response$Builder", lpparam.classLoader, "build",
                    new XC_MethodHook() {
                        @Override
                        protected void afterHookedMethod(MethodHookParam param) {
                            // getResult is the Response that build just produced.
                            onResponse(param.getResult());
                        }
                    });
        } catch (Throwable t) {
            AdapterHealth.miss(AdapterHealth.Item.NET_BUILD, "no okhttp3.Response$Builder#build: " + t);
        }
        hookMediaSession();
    }

    private static void onHostCreate(Application app) {
        // Sets up the module's services with the host Application. The listener added last makes
        // every SubtitleRepository change resync the fullscreen subtitle window and refresh the
        // button capsule.
        AppEnv.install(app);
        HostInfo.init(app, HOST_PACKAGE);
        SubtitleCache.get().init(app);
        XposedCompat.log(TAG + " started in " + HostInfo.summary() + ", debugLog=" + RemoteConfig.get().debugLog);
        ActivityButtonHook.install(app);
        SubtitleRepository.getInstance().addListener(() -> {
            FullscreenSubtitleManager.getInstance().sync(app);
            ActivityButtonHook.refreshCapsule();
        });
    }

    private static void hookMediaSession() {
        // These hooks sit on the framework MediaSession, so every session in the host process
        // reports here. Arguments are passed on unchecked, so a null state, metadata or queue
        // reaches SubtitleRepository as is.
        XposedHelpers.findAndHookMethod(MediaSession.class, "setPlaybackState", PlaybackState.class,
                new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam param) {
                        PlaybackState st = (PlaybackState) param.args[0];
                        AdapterHealth.hit(AdapterHealth.Item.AUDIO_STATUS, "MediaSession state");
                        SubtitleRepository.getInstance().onPlaybackState(st);
                    }
                });
        XposedHelpers.findAndHookMethod(MediaSession.class, "setMetadata", MediaMetadata.class,
                new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam param) {
                        SubtitleRepository.getInstance().onMetadata((MediaMetadata) param.args[0]);
                    }
                });
        XposedHelpers.findAndHookMethod(MediaSession.class, "setQueue", List.class,
                new XC_MethodHook() {
                    @Override
                    @SuppressWarnings("unchecked")
                    protected void afterHookedMethod(MethodHookParam param) {
                        SubtitleRepository.getInstance().onQueue((List<MediaSession.QueueItem>) param.args[0]);
                    }
                });
    }

    /** A response the host's OkHttp built: hands ziptree and subtitle JSON bodies on. */
    static void onResponse(Object response) {
        if (response == null) return;
        try {
            // Everything goes through reflection because OkHttp types exist only in the host's
            // class loader. The query is cut off before the subtitle test and the log line, so
            // ".../optimized/a.json?k=1" counts as subtitle JSON and is logged without "?k=1".
            Object request = call(response, "request");
            String url = String.valueOf(call(call(request, "url"), "toString"));
            String lower = url.toLowerCase(Locale.US);
            int q = lower.indexOf('?');
            String path = q >= 0 ? lower.substring(0, q) : lower;
            // The ziptree test sees the whole lowercased URL, query included.
            boolean ziptree = ZiptreePrefetch.isZiptree(lower);
            boolean subtitle = path.contains("/optimized/") && path.endsWith(".json");
            NetLogFile.log("RESP " + call(response, "code") + " " + (q >= 0 ? url.substring(0, q) : url));
            // Any other response is only logged; its body is never touched.
            if (!ziptree && !subtitle) return;
            // peekBody copies up to the cap without consuming the body, so the host still reads
            // its full response.
            Object body = response.getClass().getMethod("peekBody", long.class).invoke(response, PEEK_MAX_BYTES);
            String text = String.valueOf(call(body, "string"));
            // Repeated builds of the same response stop here, before any health hit or hand-off.
            if (isRepeat(url, text)) return;
            AdapterHealth.hit(AdapterHealth.Item.NET_BUILD, "okhttp response peeked");
            if (ziptree) {
                // The body is saved for diagnosis only when logging is on and the URL is a dump
                // target.
                if (LogGate.enabled() && DiagDump.isTarget(lower)) {
                    DiagDump.save("ziptree", url, text);
                } else {
                    DiagDump.logSkippedOnce();
                }
                ZiptreePrefetch.offer(url, text);
            } else {
                int n = SubtitleRepository.getInstance().onSubtitleJson(url, text);
                // The returned cue count decides the health entry: 0 or less counts as a miss.
                if (n > 0) {
                    AdapterHealth.hit(AdapterHealth.Item.SUB_TEXT, n + " cues");
                } else {
                    AdapterHealth.miss(AdapterHealth.Item.SUB_TEXT, "no cues in subtitle JSON");
                }
            }
        } catch (Throwable t) {
            // Any failure during the peek is recorded as degraded rather than thrown into the
            // host's build call.
            AdapterHealth.degraded(AdapterHealth.Item.NET_BUILD, "peek failed: " + t);
        }
    }

    /**
     * Synchronized because responses can be built on several threads. The last-seen fields are
     * updated even on a repeat, so a run of identical builds keeps extending the window. Example:
     * same URL and same length at 0, 1500 and 3200 ms makes the second and third repeats, each
     * within 2000 ms of the one before.
     */
    private static synchronized boolean isRepeat(String url, String text) {
        long now = SystemClock.uptimeMillis();
        boolean repeat = url.equals(sLastUrl) && text.length() == sLastLen && now - sLastMs < SAME_RESPONSE_MS;
        sLastUrl = url;
        sLastLen = text.length();
        sLastMs = now;
        return repeat;
    }

    private static Object call(Object target, String method) throws ReflectiveOperationException {
        // getMethod finds only public methods, inherited ones included, and this invokes them with
        // no arguments.
        return target.getClass().getMethod(method).invoke(target);
    }
}
