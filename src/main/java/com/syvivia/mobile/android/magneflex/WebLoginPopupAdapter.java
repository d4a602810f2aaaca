/*
 * Callbacks through which the login popup hands back entered credentials or a cancel.
 */
package com.syvivia.mobile.android.magneflex;

public interface WebLoginPopupAdapter
{
    public void onLogin(String userName, String password);

    public void onCancelLogin();
}
