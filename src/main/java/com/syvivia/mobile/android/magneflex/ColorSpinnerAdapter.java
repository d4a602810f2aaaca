/*
 * One shared method builds the view for the spinner's closed field and for its drop-down, reusing
 * a recycled view or inflating the given layout, and paints its background with the colour string
 * at that position.
 */
package com.syvivia.mobile.android.magneflex;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Tile colour choices: each row, closed and dropped down, is a swatch of its colour string.
 */
public class ColorSpinnerAdapter extends ArrayAdapter<String>
{
    /**
     * This layout is kept because getSwatchView inflates it itself rather than using the
     * ArrayAdapter default.
     */
    private int mResource;

    public ColorSpinnerAdapter(Context context, int resource, ArrayList<String> colors)
    {
        super(context, resource, colors);
        mResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        return getSwatchView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        return getSwatchView(position, convertView, parent);
    }

    private View getSwatchView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        // A recycled view still carries the old colour, which the repaint below replaces.
        if (view == null)
        {
            view = LayoutInflater.from(getContext()).inflate(mResource, parent, false);
        }
        // Color.parseColor takes strings such as "#RRGGBB" or a colour name, and throws
        // IllegalArgumentException for any other string.
        view.setBackgroundColor(Color.parseColor(getItem(position)));
        return view;
    }
}
