/*
 * Checks that XposedEntry does nothing for a foreign package. Once HostPlay starts the host, it
 * must set up the app environment, the host version check, the subtitle cache, the remote config
 * and tracking of the player activity. New settings saved later in the same run must be returned
 * by RemoteConfig.get().
 */
package io.github.velrinex.dlsitesoundfloat.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;
import io.github.velrinex.dlsitesoundfloat.config.RemoteConfig;
import io.github.velrinex.dlsitesoundfloat.config.SubtitleConfig;
import io.github.velrinex.dlsitesoundfloat.data.SubtitleCache;
import io.github.velrinex.dlsitesoundfloat.start.HostApplication;
import io.github.velrinex.dlsitesoundfloat.start.HostPlay;
import io.github.velrinex.dlsitesoundfloat.util.AppEnv;
import io.github.velrinex.dlsitesoundfloat.util.HostInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The entry starts the module in the host, and only there. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class HostStartTest {

    @Test
    public void entryStartsTheModuleInTheHostOnly() throws Throwable {
        SubtitleConfig settings = new SubtitleConfig();
        // Turned on so the test can see RemoteConfig.get() carry these settings into the host.
        settings.experimentalEnabled = true;
        try (HostPlay host = new HostPlay(settings)) {
            XC_LoadPackage.LoadPackageParam other = new XC_LoadPackage.LoadPackageParam();
            other.packageName = "com.example.other";
            // Loading another package and then running the hooked onCreate of the host's
            // application object must not install an app in AppEnv.
            new XposedEntry().handleLoadPackage(other);
            XposedBridge.invokeHooked(Application.class.getMethod("onCreate"), host.app);
            assertNull(AppEnv.app());

            host.startHost();
            assertSame(host.app, AppEnv.app());
            assertTrue(HostInfo.verified());
            // The test host reports the same version that the settings screen shows as verified.
            assertEquals("2.25.0", HostInfo.versionName());
            assertTrue(SubtitleCache.get().isReady());
            assertTrue(RemoteConfig.get().experimentalEnabled);
            // The button hook must hold the very player activity that the host created.
            assertSame(host.player.get(), ActivityButtonHook.currentPlayerActivity());

            // hot reload: a newly saved setting reaches the host side
            settings.debugLog = true;
            RemoteConfig.save(host.app, settings);
            assertTrue(RemoteConfig.get().debugLog);
        }
    }
}
