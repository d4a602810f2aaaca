/*
 * Callbacks a message screen makes when its button or view is released.
 */
package com.syvivia.mobile.android.magneflex;

public interface MessageAdapter
{
    void onButton();
    void onViewTouched();
}
