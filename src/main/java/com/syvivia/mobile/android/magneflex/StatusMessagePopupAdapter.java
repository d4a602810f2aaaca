/*
 * Callback through which a status popup reports a press of its cancel button.
 */
package com.syvivia.mobile.android.magneflex;

public interface StatusMessagePopupAdapter {
    public void onStatusMessageCancelButton();
}
