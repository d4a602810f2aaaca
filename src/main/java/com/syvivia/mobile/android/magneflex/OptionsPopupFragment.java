package com.syvivia.mobile.android.magneflex;

public class OptionsPopupFragment extends BaseFragment
{
    public void initialize(String title, String message, String button1Title, String button2Title, String button3Title, String button4Title, String button5Title, OptionsPopupAdapter optionsPopupAdapter)
    {
    }
}
