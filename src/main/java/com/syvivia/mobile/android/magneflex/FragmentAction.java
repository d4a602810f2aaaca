/*
 * Immutable record pairing a name and a fragment with an ActionType that says how the fragment is
 * to be shown. The constructor sets all three fields, and getters only read them afterwards.
 */
package com.syvivia.mobile.android.magneflex;

import android.app.Fragment;

public class FragmentAction {

    public enum ActionType {

        Add,
        Replace,
        Popup,
        New,
        Remove,
        TopMost
    }


    private String mName = "";
    private Fragment mFragment = null;
    private ActionType mActionType = ActionType.Add;

    public FragmentAction(String aName, Fragment aFragment, ActionType aActionType) {

        mName = aName;
        mFragment = aFragment;
        mActionType = aActionType;
    }

    public String getName() {
        return mName;
    }
    public Fragment getFragment() {
        return mFragment;
    }
    public ActionType getActionType(){
        return  mActionType;
    }
}
