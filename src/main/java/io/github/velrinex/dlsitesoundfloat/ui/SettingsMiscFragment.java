/*
 * Fragment that holds the miscellaneous settings container. rebuild clears it and has the host
 * refill it, and does nothing until bindContainer has been called.
 */
package io.github.velrinex.dlsitesoundfloat.ui;

import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

public final class SettingsMiscFragment extends Fragment {
    public static final String TAG = "settings_misc";

    private LinearLayout mGroup;

    public SettingsMiscFragment() {
    }

    public void bindContainer(LinearLayout group) {
        mGroup = group;
    }

    public void rebuild(SettingsHost host) {
        if (host == null || mGroup == null) {
            return;
        }
        mGroup.removeAllViews();
        host.buildMiscGroup(mGroup);
    }
}
