package com.syvivia.mobile.android.magneflex;

import java.util.Arrays;
import java.util.Locale;

/**
 * A language a chip card offers for the reader's prompts, given by its EMV language code: two ISO
 * 639-1 letters such as "en" or "fr".
 */
public class EMVLanguage
{
    private String mName;

    private EMVLanguage(String name)
    {
        mName = name;
    }

    /**
     * Returns the language of a two-letter code, in either case, or null for an unknown code.
     */
    public static EMVLanguage GetLanguage(byte[] code)
    {
        if ((code != null) && (code.length == 2))
        {
            String language = new String(code).toLowerCase(Locale.ROOT);

            if (Arrays.asList(Locale.getISOLanguages()).contains(language))
            {
                return new EMVLanguage(new Locale(language).getDisplayLanguage(Locale.ENGLISH));
            }
        }

        return null;
    }

    public String getName()
    {
        return mName;
    }
}
