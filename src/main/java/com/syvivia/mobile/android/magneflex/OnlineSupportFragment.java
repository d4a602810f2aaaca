package com.syvivia.mobile.android.magneflex;

public class OnlineSupportFragment extends BaseFragment
{
}
