package com.syvivia.mobile.android.magneflex;

/**
 * Called when one of the buttons of the options popup is tapped.
 */
public interface OptionsPopupAdapter {
    public abstract void onOptionsButton1();
    public abstract void onOptionsButton2();
    public abstract void onOptionsButton3();
    public abstract void onOptionsButton4();
    public abstract void onOptionsCancelButton();
}
