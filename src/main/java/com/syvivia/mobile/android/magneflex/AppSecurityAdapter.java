/*
 * Callback that receives notice of a successful app security check.
 */
package com.syvivia.mobile.android.magneflex;

public interface AppSecurityAdapter {
    public abstract void onAppSecuritySuccess();
}
