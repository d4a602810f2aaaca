package com.syvivia.mobile.android.magneflex;

public class EMVLanguage
{
    public static EMVLanguage GetLanguage(byte[] code)
    {
        return null;
    }

    public String getName()
    {
        return "";
    }
}
