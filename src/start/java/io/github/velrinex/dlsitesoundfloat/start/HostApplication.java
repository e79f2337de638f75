// Stand-in for the host audio-player app (which cannot be had here), played under Robolectric by the start runs and host-side tests.
package io.github.velrinex.dlsitesoundfloat.start;

import android.app.Application;

import io.github.velrinex.dlsitesoundfloat.hook.XposedEntry;

/** Plays the host app's Application: the host package, in the process the module is loaded into. */
public class HostApplication extends Application {
    @Override
    public String getPackageName() {
        return XposedEntry.HOST_PACKAGE;
    }
}
