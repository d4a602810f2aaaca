/*
 * Named option with a mutable enabled flag; the name is fixed at construction, while the flag can
 * change later through setEnabled.
 */
package com.syvivia.mobile.android.magneflex;

public class SelectionItem
{
    protected String mName;
    protected boolean mEnabled;

    public SelectionItem(String name, boolean enabled)
    {
        mName = name;
        mEnabled = enabled;
    }

    public String getName()
    {
        return mName;
    }

    public boolean getEnabled()
    {
        return mEnabled;
    }

    public void setEnabled(boolean enabled)
    {
        mEnabled = enabled;
    }
}
