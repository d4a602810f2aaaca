package com.syvivia.mobile.android.magneflex;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class ColorSpinnerAdapter extends ArrayAdapter<String>
{
    public ColorSpinnerAdapter(Context context, int resource, ArrayList<String> colors)
    {
        super(context, resource, colors);
    }
}
