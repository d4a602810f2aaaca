/*
 * Callbacks for the first and second buttons of a popup message.
 */
package com.syvivia.mobile.android.magneflex;

public interface MessagePopupAdapter
{
    void onMessageButton1();
    void onMessageButton2();
}
