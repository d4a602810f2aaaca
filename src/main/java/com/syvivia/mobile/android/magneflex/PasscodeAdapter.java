package com.syvivia.mobile.android.magneflex;

/**
 * Receives the results of the passcode keypad: a code to check, a check that passed, a new code
 * that was entered twice, or a cancel.
 */
public interface PasscodeAdapter {
    public abstract boolean onPasscodeVerify(String passcode);
    public abstract void onPasscodeVerified();
    public abstract void onPasscodeUpdate(String passcode);
    public abstract void onPasscodeCancelled();
}
