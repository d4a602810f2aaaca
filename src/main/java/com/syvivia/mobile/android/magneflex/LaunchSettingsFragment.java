/*
 * Fragment that shows four launch choices in a list, keeps one of them marked, and stores the
 * marked index as the application's launch option. onViewCreated fills the list from the stored
 * option and hands it to LaunchSettingsListViewAdapter. The adapter shares the same ArrayList,
 * changes its Selected flags in place, and then calls onLaunchOptionChanged, which saves.
 * initialize must run before the view is created, because loading and saving both read
 * mSessionManager. While attached, the fragment shows its own action bar title, and it puts back
 * the previous action bar states on detach.
 */
package com.syvivia.mobile.android.magneflex;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

public class LaunchSettingsFragment extends Fragment implements LaunchSettingsAdapter
{
	private SessionManager mSessionManager;
	private ListView mListView;
	private ActionBarStates mSavedActionBarStates = null;
	private String mTitle = "Launch Settings";
	/**
	 * Set only while loadSettings runs; saveSettings returns at once while it is true.
	 */
	private boolean mLoadingSettings = false;
	
	/**
	 * The adapter gets this same list and flips the Selected flags on it, so saveSettings reads
	 * the user's choice back from here.
	 */
	private ArrayList<LaunchSetting> mLaunchSettings = null;
	
	public LaunchSettingsFragment()
	{
		super();
	}

	public void initialize(final SessionManager sessionManager)
	{
		mSessionManager = sessionManager;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_launch_settings, container, false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		mListView = (ListView)view.findViewById(R.id.launchSettingsListView);
		
		// Load the settings
		loadSettings();
		
		// Create the adapter
		LaunchSettingsListViewAdapter adapter = new LaunchSettingsListViewAdapter(getActivity(), R.layout.launch_settings_list_item, mLaunchSettings, this);
		mListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	protected void loadSettings()
	{
		mLoadingSettings = true;
		mLaunchSettings = new ArrayList<LaunchSetting>();
		
		// The position of each entry is the stored launch option value: 0 is the default web app
		// and 3 presents the menu first.
		mLaunchSettings.add(new LaunchSetting(R.drawable.home, "Default Web App", "Launch the default selected web app", false));
		mLaunchSettings.add(new LaunchSetting(R.drawable.bullet_list, "List of Web Apps", "Launch list of saved web apps", false));
		mLaunchSettings.add(new LaunchSetting(R.drawable.document, "Blank Page", "Launch a blank site you can use to browse", false));
		mLaunchSettings.add(new LaunchSetting(R.drawable.delete, "None", "Present menu first", false));
		
		// Set the default launch option
		int launchOption = 0;
		ApplicationSettings applicationSettings = mSessionManager.getApplicationSettings();
		if(applicationSettings != null)
		{
			launchOption = applicationSettings.mLaunchOption;
		}
		// With no settings object, option 0 is used and row 0 is selected; a stored option of 4 or
		// more leaves every row unselected.
		if(launchOption < mLaunchSettings.size())
		{
			LaunchSetting launchSetting = mLaunchSettings.get(launchOption);
			launchSetting.Selected = true;
		}
		
		mLoadingSettings = false;
	}

	protected void saveSettings()
	{
		if(mLoadingSettings)
		{
			// Loading the settings
			return;
		}
		
		// Save the settings
		int launchOption = 0; // First item
		if( mLaunchSettings != null )
		{
			// The first selected row wins; if no row is selected, option 0 is saved.
			for( int i = 0; i < mLaunchSettings.size(); i++ )
			{
				LaunchSetting launchSetting = mLaunchSettings.get( i );
				if( launchSetting != null )
				{
					if( launchSetting.Selected )
					{
						launchOption = i;
						break;
					}
				}
			}
		}
		
		// Set the default launch option
		ApplicationSettings applicationSettings = mSessionManager.getApplicationSettings();
		if(applicationSettings != null)
		{
			applicationSettings.mLaunchOption = launchOption;
		}

		// Now Save
		SettingsManager settingsManager = mSessionManager.getSettingsManager();
		// Setting mLaunchOption above only changes the in-memory settings; this call is what
		// persists them.
		settingsManager.SaveSettings();
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		// Save the current action bar states
		saveActionBarStates();
	}
	
	@Override
	public void onDetach()
	{
		// Restore the saved action bar states
		restoreActionBarStates();
		super.onDetach();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Run on every resume so this fragment's title comes back after another screen has changed
		// the action bar.
		updateActionBarStates();
	}
	
	public void updateActionBarStates()
	{
		MainActivity mainActivity = (MainActivity)getActivity();
		if(mainActivity != null)
		{
			ActionBarStates actionBarStates = new ActionBarStates(mTitle, false, true);
			mainActivity.updateActionBarStates(actionBarStates);
		}
	}
	
	/**
	 * Called from onAttach after super.onAttach, when getActivity already returns the host, so the
	 * states captured here are the ones restoreActionBarStates puts back on detach.
	 */
	public void saveActionBarStates()
	{
		MainActivity mainActivity = (MainActivity)getActivity();
		if(mainActivity != null)
		{
			mSavedActionBarStates = mainActivity.getActionBarStates();
		}
	}

	public void restoreActionBarStates()
	{
		MainActivity mainActivity = (MainActivity)getActivity();
		if(mainActivity != null)
		{
			mainActivity.updateActionBarStates(mSavedActionBarStates);
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// LaunchSettingsAdapter Overrides
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onLaunchOptionChanged()
	{
		// Save the settings
		saveSettings();
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
}
