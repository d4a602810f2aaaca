/*
 * Binds a list of DeviceSetting objects into rows of a given layout resource, showing each
 * device's display name and a "Default Device" label for the default entry. Disabled devices get
 * light grey name text. When swiping is enabled, each row's right panel becomes the drag target of
 * its SwipeLayout. The row's edit image and edit text are tagged with the row position, so one
 * shared click listener can find the matching setting and pass it to the DeviceSettingAdapter. The
 * ArrayAdapter base and this class read the same list object passed to the constructor.
 */
package com.syvivia.mobile.android.magneflex;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvivia.mobile.android.custom.swipe.SwipeLayout;

import java.util.ArrayList;

public class DeviceListViewAdapter  extends ArrayAdapter<DeviceSetting> {

    /**
     * May be null, in which case edit taps are ignored.
     */
    private DeviceSettingAdapter mDeviceSettingAdapter = null;
    private ArrayList<DeviceSetting> mDeviceSettings;
    private int mAdapterView;
    private boolean mEnableSwipe;
    /**
     * Stays null until the first row with a name view is bound.
     */
    private ColorStateList mTextColors = null;

    private View.OnClickListener mEditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The position comes from the tag set in getView, so every view given this listener
            // must first be tagged with an Integer, or this cast fails.
            int position = (Integer)v.getTag();
            if(mDeviceSettingAdapter != null) {
                DeviceSetting deviceSetting = mDeviceSettings.get(position);
                mDeviceSettingAdapter.onDeviceSettingEdit(deviceSetting);
            }
        }
    };

    /**
     * adapterView is the row layout resource id, used both by the base class and when inflating in
     * getView.
     */
    public DeviceListViewAdapter(Context context, int adapterView, boolean enableSwipe, ArrayList<DeviceSetting> settings, DeviceSettingAdapter settingAdapter) {
        super(context, adapterView, settings);
        mAdapterView = adapterView;
        mEnableSwipe = enableSwipe;
        mDeviceSettings = settings;
        mDeviceSettingAdapter = settingAdapter;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Check if an existing view is being reused, otherwise inflate the view
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(mAdapterView, parent, false);
        }
        // Tags are rewritten on every bind because a recycled view still carries the position of
        // the row it showed before; without this, an edit tap would open the wrong setting.
        if(mEnableSwipe) {
            LinearLayout rightPanel = (LinearLayout) view.findViewById(R.id.rightPanel);
            ImageView editImageView = (ImageView) view.findViewById(R.id.editImageView);
            TextView editTextView = (TextView)view.findViewById(R.id.editTextView);

            SwipeLayout swipeLayout = (SwipeLayout) (view.findViewById(R.id.swipe));
            swipeLayout.addDrag(SwipeLayout.DragEdge.Right, rightPanel);

            if(editImageView != null) {
                editImageView.setTag(position);
                editImageView.setOnClickListener(mEditClickListener);
            }

            if(editTextView != null) {
                editTextView.setTag(position);
                editTextView.setOnClickListener(mEditClickListener);
            }
        }

        // If the list entry is null, the name, colour and label binding is skipped.
        DeviceSetting deviceSetting = mDeviceSettings.get(position);

        if(deviceSetting != null) {

            LinearLayout layout = (LinearLayout) view.findViewById(R.id.deviceContainer);
            if(layout != null) {
                layout.setTag(position);
            }

            TextView textView = (TextView) view.findViewById(R.id.nameTextView);
            boolean enabled = deviceSetting.getEnabled();

            if (textView != null)
            {
                // The displayed name is looked up through ApplicationSettings rather than read
                // straight from the setting.
                String name = ApplicationSettings.getDeviceName(deviceSetting);
                textView.setText(name);

                // The colour is set for every row, so a recycled view that showed a disabled row
                // gets the layout's own colours (kept from the first row) back for an enabled one.
                if (mTextColors == null) {
                    mTextColors = textView.getTextColors();
                }
                if (!enabled) {
                    textView.setTextColor(Color.LTGRAY);
                }
                else {
                    textView.setTextColor(mTextColors);
                }
            }

            TextView valueTextView = (TextView) view.findViewById(R.id.valueTextView);

            if (valueTextView != null)
            {
                // Cleared first so that a recycled row which showed the default device does not
                // keep the label.
                valueTextView.setText("");
                if(deviceSetting.getIsDefault()) {
                    valueTextView.setText("Default Device");
                }
            }
        }

        // Return the completed view to render on screen
        return view;
    }
}
