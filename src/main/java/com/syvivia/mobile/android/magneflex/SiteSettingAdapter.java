/*
 * Callback through which another screen asks a site editor to refresh.
 */
package com.syvivia.mobile.android.magneflex;

public interface SiteSettingAdapter {
    void onUpdate();
}
