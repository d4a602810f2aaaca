/*
 * Callback fired after a launch option changes; it passes no details.
 */
package com.syvivia.mobile.android.magneflex;

public interface LaunchSettingsAdapter {
    public void onLaunchOptionChanged();
}
