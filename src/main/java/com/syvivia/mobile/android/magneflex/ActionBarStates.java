/*
 * Plain holder for an action bar's title and whether its back and drawer controls are allowed.
 */
package com.syvivia.mobile.android.magneflex;

public class ActionBarStates
{
    public String mTitle = "";
    public boolean mAllowBack = true;
    public boolean mAllowDrawer = true;

    public ActionBarStates(String title, boolean allowBack, boolean allowDrawer)
    {
        mTitle = title;
        mAllowBack = allowBack;
        mAllowDrawer = allowDrawer;
    }
}
