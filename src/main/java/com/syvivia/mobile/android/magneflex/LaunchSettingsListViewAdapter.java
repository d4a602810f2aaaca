/*
 * List adapter that binds each LaunchSetting to a row with an icon, title, description and
 * checkbox, and makes the checkboxes act as a single choice. Checking a box clears Selected on
 * every item in the shared list, sets it on that row, redraws the rows, and then tells the
 * LaunchSettingsAdapter so the owner can save the choice. Unchecking a box changes no data.
 */
package com.syvivia.mobile.android.magneflex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class LaunchSettingsListViewAdapter extends ArrayAdapter<LaunchSetting>
{
	private int mAdapterView;
	/**
	 * The caller owns this list and the ArrayAdapter base class holds it too, so the Selected
	 * changes made here are seen by the caller.
	 */
	private ArrayList<LaunchSetting> mLaunchSettings;
	private LaunchSettingsAdapter mLaunchSettingsAdapter = null;
	
	public LaunchSettingsListViewAdapter(Context context, int resource, ArrayList<LaunchSetting> launchSettings, LaunchSettingsAdapter launchSettingsAdapter)
	{
		super(context, resource, launchSettings);
		
		mAdapterView = resource;
		mLaunchSettings = launchSettings;
		mLaunchSettingsAdapter = launchSettingsAdapter;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
	    // Check if an existing view is being reused, otherwise inflate the view
	    if (convertView == null) 
	    {
	    	convertView = LayoutInflater.from(getContext()).inflate(mAdapterView, parent, false);
	    }
	    
	    ImageView launchImageView = (ImageView)convertView.findViewById(R.id.launchImageView);
	    TextView launchTitleTextView = (TextView) convertView.findViewById(R.id.launchTitleTextView);
	    TextView launchDescriptionTextView = (TextView) convertView.findViewById(R.id.launchDescriptionTextView);
	    CheckBox launchDefaultCheckBox = (CheckBox) convertView.findViewById(R.id.launchDefaultCheckBox);
	    
	    // The checked-change listener reads the row index back from this tag when it fires.
	    launchDefaultCheckBox.setTag(position);
	    
	    // Update the view
	    LaunchSetting launchSetting = mLaunchSettings.get(position);
	    if(launchSetting != null)
	    {
	    	launchImageView.setImageResource(launchSetting.ImageIndex);
	    	launchTitleTextView.setText(launchSetting.Title);
	    	launchDescriptionTextView.setText(launchSetting.Description);
	    	launchDefaultCheckBox.setChecked(launchSetting.Selected);
	    }
	    
	    launchDefaultCheckBox.setOnClickListener(new View.OnClickListener() 
	    {  
			@Override
			public void onClick(View checkbox) 
			{
				// Do nothing
			}
		});

	    // Each bind sets a new listener, which replaces the one a recycled view kept from an
	    // earlier row.
	    launchDefaultCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
	    	@Override
	    	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	    	{
	    		if(isChecked == true)
	    		{
	    			int position = (Integer)buttonView.getTag();
	    			
	    			// Example: checking row 2 of four leaves Selected as false, false, true,
	    			// false.
	    			if( position >= 0 && position < mLaunchSettings.size() )
	    			{
	    				// Deselect the other items
	    				for(LaunchSetting launchSetting : mLaunchSettings)
	    				{
	    					launchSetting.Selected = false;
	    				}
	    		
	    				// Select the one
	    				LaunchSetting launchSetting = mLaunchSettings.get(position);
	    				launchSetting.Selected = true;
	    			}
	    			
	    			// Redraws the list so the other rows' checkboxes show as unchecked.
	    			notifyDataSetChanged();
	    			
					if( mLaunchSettingsAdapter != null )
					{
						mLaunchSettingsAdapter.onLaunchOptionChanged();
					}
	    		}
	    	}
	    });
	       
	    return convertView;
	}
	
}
