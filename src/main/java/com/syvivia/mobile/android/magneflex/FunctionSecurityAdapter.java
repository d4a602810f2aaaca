/*
 * Callbacks reporting whether a guarded function's security check passed or was cancelled.
 */
package com.syvivia.mobile.android.magneflex;

public interface FunctionSecurityAdapter {
    public void onFunctionSecuritySuccess();
    public void onFunctionSecurityCancelled();
}
