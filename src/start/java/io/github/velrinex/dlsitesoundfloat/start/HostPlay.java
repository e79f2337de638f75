// Stand-in for the host audio-player app (which cannot be had here), played under Robolectric by the start runs and host-side tests.
package io.github.velrinex.dlsitesoundfloat.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;
import io.github.velrinex.dlsitesoundfloat.config.RemoteConfig;
import io.github.velrinex.dlsitesoundfloat.config.SubtitleConfig;
import io.github.velrinex.dlsitesoundfloat.hook.XposedEntry;
import io.github.velrinex.dlsitesoundfloat.hook.ZiptreePrefetch;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Plays the host app and its user for the host start run and the host-side tests: the module's
 * saved settings, the host package, a validated network, the module's entry loaded for the host,
 * a work served on 127.0.0.1 (a ziptree of two subtitled tracks and one without), the host's
 * OkHttp client (each response built through the hooked Response.Builder#build) and its
 * MediaSession (each call through its hooks).
 */
public final class HostPlay implements AutoCloseable {

    public static final String WORK = "RJ01000001";
    public static final String TOKEN = "?token=sig123";
    /** Durations of the three tracks; the third has no subtitles. */
    public static final long[] DURATIONS_MS = {95_000L, 180_000L, 60_000L};
    public static final String[] NAMES = {"01_opening", "02_story", "03_bgm"};

    public final Application app = RuntimeEnvironment.getApplication();
    public final AtomicInteger subtitleRequests = new AtomicInteger();
    private final HttpServer server;
    private final OkHttpClient http = new OkHttpClient();
    private MediaSession session;
    public ActivityController<PlayerActivity> player;

    /** Saves the module's settings, installs the host package and starts the local server. */
    public HostPlay(SubtitleConfig settings) throws Exception {
        RemoteConfig.save(app, settings);
        PackageInfo pi = new PackageInfo();
        pi.packageName = XposedEntry.HOST_PACKAGE;
        pi.versionName = "2.25.0";
        pi.versionCode = 22500;
        shadowOf(app.getPackageManager()).installPackage(pi);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String body = null;
            if (path.equals("/work/" + WORK + "/ziptree.json")) {
                body = ziptree();
            } else {
                for (int i = 0; i < 2; i++) {
                    if (path.equals("/work/" + WORK + "/optimized/" + NAMES[i] + ".json")) {
                        subtitleRequests.incrementAndGet();
                        body = subtitleJson(i);
                    }
                }
            }
            byte[] b = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(body == null ? 404 : 200, b.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(b);
            }
        });
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/work/" + WORK + "/";
    }

    static String ziptree() {
        StringBuilder sb = new StringBuilder("{\"playfile\":{");
        for (int i = 0; i < 3; i++) {
            if (i > 0) sb.append(',');
            sb.append('"').append(NAMES[i]).append(".mp3\":{\"type\":\"audio\",\"audio\":{\"optimized\":{\"duration\":")
                    .append(DURATIONS_MS[i] / 1000.0).append('}');
            if (i < 2) sb.append(",\"vtt\":\"").append(NAMES[i]).append(".vtt\"");
            sb.append("}}");
            if (i < 2) sb.append(",\"").append(NAMES[i]).append(".vtt\":{\"type\":\"vtt\",\"vtt\":{\"size\":1}}");
        }
        return sb.append("}}").toString();
    }

    /** A cue every 5 s: "Track N, line K". */
    public static String subtitleJson(int track) {
        StringBuilder sb = new StringBuilder("[");
        for (int k = 0; k * 5 < DURATIONS_MS[track] / 1000 - 5; k++) {
            if (k > 0) sb.append(',');
            sb.append("{\"startTime\":\"").append(time(k * 5)).append("\",\"endTime\":\"").append(time(k * 5 + 4))
                    .append("\",\"subtitles\":[\"Track ").append(track + 1).append(", line ").append(k + 1)
                    .append("\",\"トラック").append(track + 1).append("\"]}");
        }
        return sb.append(']').toString();
    }

    private static String time(int sec) {
        return String.format("00:%02d:%02d.000", sec / 60, sec % 60);
    }

    /** The framework loads the module's entry into the host, and the host's Application starts. */
    public void startHost() throws Throwable {
        XC_LoadPackage.LoadPackageParam lp = new XC_LoadPackage.LoadPackageParam();
        lp.packageName = XposedEntry.HOST_PACKAGE;
        lp.processName = XposedEntry.HOST_PACKAGE;
        lp.classLoader = HostPlay.class.getClassLoader();
        new XposedEntry().handleLoadPackage(lp);
        XposedBridge.invokeHooked(Application.class.getMethod("onCreate"), app);
        session = new MediaSession(app, "host-player");
        player = Robolectric.buildActivity(PlayerActivity.class).setup();
        advance(1_000);
    }

    /** The host fetches a URL with its OkHttp client; the response is built through the hooks. */
    public String fetch(String url) throws Throwable {
        try (Response r = http.newCall(new Request.Builder().url(url).build()).execute()) {
            Method build = Response.Builder.class.getMethod("build");
            Response hooked = (Response) XposedBridge.invokeHooked(build, r.newBuilder());
            String body = hooked.body().string();
            idle();
            return body;
        }
    }

    public void fetchZiptreeAndWaitForPrefetch() throws Throwable {
        fetch(base() + "ziptree.json" + TOKEN);
        for (int i = 0; i < 200 && !(ZiptreePrefetch.hasCandidate(DURATIONS_MS[0], null)
                && ZiptreePrefetch.hasCandidate(DURATIONS_MS[1], null)); i++) {
            Thread.sleep(50);
        }
    }

    public void fetchSubtitle(int track) throws Throwable {
        fetch(base() + "optimized/" + NAMES[track] + ".json" + TOKEN);
    }

    /** A call on the host's MediaSession; the host makes them on its main thread, one after another. */
    private void sessionCall(String name, Class<?> type, Object arg) throws Throwable {
        XposedBridge.invokeHooked(MediaSession.class.getMethod(name, type), session, arg);
    }

    /** The host puts the work's three tracks in its queue. */
    public void queueWork() throws Throwable {
        queue(NAMES);
    }

    public void queue(String... names) throws Throwable {
        List<MediaSession.QueueItem> q = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            q.add(new MediaSession.QueueItem(new MediaDescription.Builder().setMediaId(names[i])
                    .setTitle(names[i]).build(), i));
        }
        sessionCall("setQueue", List.class, q);
        idle();
    }

    /** The host starts playing track {@code i} of the work's queue from {@code positionMs}. */
    public void play(int i, long positionMs) throws Throwable {
        play(i, DURATIONS_MS[i], positionMs);
    }

    /** The host starts playing item {@code i} of its queue, {@code durMs} long. */
    public void play(int i, long durMs, long positionMs) throws Throwable {
        sessionCall("setMetadata", MediaMetadata.class, new MediaMetadata.Builder()
                .putLong(MediaMetadata.METADATA_KEY_DURATION, durMs).build());
        sessionCall("setPlaybackState", PlaybackState.class, new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PLAYING, positionMs, 1f).setActiveQueueItemId(i).build());
        idle();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets {@code ms} of time pass on the host's clock, running what falls due. */
    public void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
