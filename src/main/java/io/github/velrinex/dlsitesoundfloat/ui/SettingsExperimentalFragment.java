/*
 * Fragment that holds the experimental settings container. rebuild clears the container and has
 * the host refill it. If bindContainer has not been called first, rebuild does nothing.
 */
package io.github.velrinex.dlsitesoundfloat.ui;

import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

public final class SettingsExperimentalFragment extends Fragment {
    public static final String TAG = "settings_experimental";

    private LinearLayout mGroup;

    public SettingsExperimentalFragment() {
    }

    public void bindContainer(LinearLayout group) {
        mGroup = group;
    }

    public void rebuild(SettingsHost host) {
        if (host == null || mGroup == null) {
            return;
        }
        mGroup.removeAllViews();
        host.buildExperimentalGroup(mGroup);
    }
}
