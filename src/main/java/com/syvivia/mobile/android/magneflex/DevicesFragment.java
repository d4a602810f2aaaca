/*
 * Shows the device settings saved in the session's application settings as up to six stacked
 * lists, grouped by reader type, and lets the user delete a device, enable or disable it, or make
 * it the default through popups. initialize must run before the view is created, because
 * onViewCreated calls updateListView, which reads mSessionManager and mDeviceType. updateListView
 * shows either the one section that matches mDeviceType or, for any other type, the sections that
 * showAllDevices allows by connection-type and device-type flags. A section with no entries has
 * its container hidden. Tapping a row stores the chosen setting in mDeviceSetting, and the popup
 * callbacks act on it, then save and rebuild the lists.
 */
package com.syvivia.mobile.android.magneflex;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Serves as the listener for both the options popup and the yes/no message popup that it opens, so
 * both sets of callbacks work on the same mDeviceSetting.
 */
public class DevicesFragment extends Fragment implements OptionsPopupAdapter, MessagePopupAdapter
{	
	/**
	 * Each container wraps one section. This class only ever sets a container to GONE, when its
	 * section is filtered out or empty, so the visible state comes only from the layout.
	 */
	protected LinearLayout mPhysicalContainer;
	protected LinearLayout mBLEEMVContainer;
	protected LinearLayout mBLEEMVTContainer;
	protected LinearLayout mBLEContainer;
  protected LinearLayout mBLEPPContainer;
  protected LinearLayout mWiFiPPContainer;

  /**
   * Each list view gets a new adapter every time its section is shown. An adapter stays null for a
   * section that has never had any entries.
   */
  protected ListView mPhysicalListView;
  protected DeviceListViewAdapter mPhysicalDevicesAdapter;
	protected ListView mBLEEMVListView;
	protected DeviceListViewAdapter mBLEEMVDevicesAdapter;
	protected ListView mBLEEMVTListView;
	protected DeviceListViewAdapter mBLEEMVTDevicesAdapter;
	protected ListView mBLEListView;
	protected DeviceListViewAdapter mBLEDevicesAdapter;
  protected ListView mBLEPPListView;
  protected DeviceListViewAdapter mBLEPPDevicesAdapter;
  protected ListView mWiFiPPListView;
  protected DeviceListViewAdapter mWiFiPPDevicesAdapter;

	/**
	 * These per-section snapshots are rebuilt on each show call. Row indexes from taps point into
	 * these lists, so each list must be the one its adapter was built from.
	 */
	protected ArrayList<DeviceSetting> mPhysicalDeviceSettings;
	protected ArrayList<DeviceSetting> mBLEEMVDeviceSettings;
	protected ArrayList<DeviceSetting> mBLEEMVTDeviceSettings;
	protected ArrayList<DeviceSetting> mBLEDeviceSettings;
  protected ArrayList<DeviceSetting> mBLEPPDeviceSettings;
  protected ArrayList<DeviceSetting> mWiFiPPDeviceSettings;

	private SessionManager mSessionManager;
  /**
   * Set by showDeviceOptions when a row is tapped, and read by every popup callback. The message
   * callbacks use it directly, so they rely on a row having been picked first.
   */
  private DeviceSetting mDeviceSetting;	//current
	/**
	 * Holds the activity's action bar state from before this fragment was attached, so onDetach
	 * can put it back.
	 */
	private ActionBarStates mSavedActionBarStates = null; 	//saved
  private String mTitle = "Saved Devices";
  /**
   * When true, rows use the swipe item layout and no tap listeners are installed, so taps do not
   * open the options popup.
   */
  private boolean mEnableSwipe;
  /**
   * Selects the single section that updateListView shows. Any value not listed there shows every
   * section through showAllDevices.
   */
  private int mDeviceType;
  private DeviceSettingAdapter mDeviceSettingAdapter;

  /**
   * Must be called before the view is created, because onViewCreated calls updateListView, which
   * dereferences mSessionManager.
   */
  public void initialize(SessionManager sessionManager, String title, boolean enableSwipe, int deviceType, DeviceSettingAdapter deviceSettingAdapter)
  {
    mSessionManager = sessionManager;
    mTitle = title;
    mEnableSwipe = enableSwipe;
    mDeviceType = deviceType;
    mDeviceSettingAdapter = deviceSettingAdapter;
  }

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);

    // Captured here, before onResume applies this fragment's own bar state, so the earlier state
    // is the one that gets restored.
    saveActionBarStates();
  }

  @Override
  public void onDetach()
  {
    restoreActionBarStates();

    super.onDetach();
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // Reapplied on each resume, so this fragment's title is shown whenever it comes back to the
    // foreground.
    updateActionBarStates();
  }

  public void updateActionBarStates()
  {
    // The cast requires the host to be a MainActivity. The null check skips the update when no
    // activity is attached.
    MainActivity mainActivity = (MainActivity)getActivity();
    if (mainActivity != null)
    {
      ActionBarStates actionBarStates = new ActionBarStates(mTitle, true, true);
      mainActivity.updateActionBarStates(actionBarStates);
    }
  }

  public void saveActionBarStates()
  {
    MainActivity mainActivity = (MainActivity)getActivity();
    if (mainActivity != null)
    {
      mSavedActionBarStates = mainActivity.getActionBarStates();
    }
  }

  public void restoreActionBarStates()
  {
    MainActivity mainActivity = (MainActivity)getActivity();
    if (mainActivity != null)
    {
      mainActivity.updateActionBarStates(mSavedActionBarStates);
    }
  }
 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// attachToRoot is false because the framework adds the returned view to the container
		// itself.
		View rootView = inflater.inflate(R.layout.fragment_devices, container, false);

		return rootView;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		// The views are bound here, and they must all exist before updateListView runs at the end
		// of this method.
		mPhysicalContainer = (LinearLayout)view.findViewById(R.id.physicalContainer);
		mBLEEMVContainer = (LinearLayout)view.findViewById(R.id.bleEMVContainer);
		mBLEEMVTContainer = (LinearLayout)view.findViewById(R.id.bleEMVTContainer);
		mBLEContainer = (LinearLayout)view.findViewById(R.id.bleContainer);
    mBLEPPContainer = (LinearLayout)view.findViewById(R.id.blePPContainer);
    mWiFiPPContainer = (LinearLayout)view.findViewById(R.id.wifiPPContainer);

    mPhysicalListView = (ListView)view.findViewById(R.id.physicalListView);
		mBLEEMVListView = (ListView)view.findViewById(R.id.bleEMVListView);
		mBLEEMVTListView = (ListView)view.findViewById(R.id.bleEMVTListView);
		mBLEListView = (ListView)view.findViewById(R.id.bleListView);
    mBLEPPListView = (ListView)view.findViewById(R.id.blePPListView);
    mWiFiPPListView = (ListView)view.findViewById(R.id.wifiPPListView);

		// Tap listeners are installed only when swipe is off. With swipe on, this class adds no
		// item click handling.
		if (!mEnableSwipe)
		{
      mPhysicalListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
        {
          // Each listener passes its own section's list, because a row index only means something
          // within its section.
          showDeviceOptions(view, mPhysicalDeviceSettings);
        }
      });

			mBLEEMVListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
				{
					showDeviceOptions(view, mBLEEMVDeviceSettings);
				}
			});
			
			mBLEEMVTListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
				{
					showDeviceOptions(view, mBLEEMVTDeviceSettings);
				}
			});

			mBLEListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
				{
					showDeviceOptions(view, mBLEDeviceSettings);
				}
			});

      mBLEPPListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
        {
          showDeviceOptions(view, mBLEPPDeviceSettings);
        }
      });

      mWiFiPPListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
        {
          showDeviceOptions(view, mWiFiPPDeviceSettings);
        }
      });
		}
		
		// Fills the sections once every view is bound. This relies on initialize having set
		// mSessionManager and mDeviceType.
		updateListView();
	}

	/**
	 * Reads the row index from the tag on the row's deviceContainer, not from the click position.
	 * The cast needs that tag to be a non-null Integer. A missing container, an index outside the
	 * list, or a null entry opens nothing.
	 */
	protected void showDeviceOptions(View view, ArrayList<DeviceSetting> deviceSettings)
	{
		LinearLayout deviceContainer = (LinearLayout)view.findViewById(R.id.deviceContainer);
		if (deviceContainer != null)
		{
			int position = (Integer)deviceContainer.getTag();
			if (position >= 0 && position < deviceSettings.size())
			{
				// Kept in a field because the popup callbacks arrive later and must know which
				// device was chosen.
				mDeviceSetting = deviceSettings.get(position);
				if (mDeviceSetting != null)
				{
					showOptionsPopup(mDeviceSetting);
				}
			}
		}		
	}
	
	/**
	 * Keeps entries whose type is one of the three physical reader types and is also enabled in
	 * the device type settings, in stored order. Returns an empty list when there are no
	 * application settings.
	 */
	protected ArrayList<DeviceSetting> getPhysicalDeviceSettings()
	{
		ArrayList<DeviceSetting> physicalDeviceSettings = new ArrayList<DeviceSetting>();
		
		ApplicationSettings applicationSettings = mSessionManager.getApplicationSettings();
		if (applicationSettings != null)
		{
			ArrayList<DeviceSetting> deviceSettings = applicationSettings.getDeviceSettings();
			for (int i=0; i<deviceSettings.size(); i++)
			{
				DeviceSetting deviceSetting = deviceSettings.get(i);

				int type = deviceSetting.getType();
        switch (type)
        {
          case ApplicationSettings.READER_TYPE_AUDIO:
            // isEnabledPhysicalType rescans the whole device type list for every entry, so the
            // cost grows with entries times type settings.
            if (isEnabledPhysicalType(ApplicationSettings.READER_TYPE_AUDIO))
            {
              physicalDeviceSettings.add(deviceSetting);
            }
            break;
          case ApplicationSettings.READER_TYPE_USB:
            if (isEnabledPhysicalType(ApplicationSettings.READER_TYPE_USB))
            {
              physicalDeviceSettings.add(deviceSetting);
            }
            break;
          case ApplicationSettings.READER_TYPE_PPSCRA_USB:
            if (isEnabledPhysicalType(ApplicationSettings.READER_TYPE_PPSCRA_USB))
            {
              physicalDeviceSettings.add(deviceSetting);
            }
            break;

          default:
            break;
        }
			}
		}
		return physicalDeviceSettings;
	}
	
	/**
	 * Returns true if any entry of this type is enabled, so among duplicate entries one enabled
	 * entry is enough. It reads applicationSettings without a null check, so its only caller
	 * reaches it after passing its own check.
	 */
	private boolean isEnabledPhysicalType(int type)
	{
		ApplicationSettings applicationSettings = mSessionManager.getApplicationSettings();
		ArrayList<DeviceTypeSetting> deviceTypeSettings = applicationSettings.getDeviceTypeSettings();
		for (DeviceTypeSetting deviceTypeSetting : deviceTypeSettings)
		{
			if (deviceTypeSetting.getType() == type && deviceTypeSetting.getEnabled())
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Keeps entries whose type equals the given type, in stored order, and returns an empty list
	 * when no settings exist. Unlike the physical filter, it does not look at device type enable
	 * flags.
	 */
	protected ArrayList<DeviceSetting> getFilteredDeviceSettings(int deviceSettingType)
	{
		ArrayList<DeviceSetting> filteredDeviceSettings = new ArrayList<DeviceSetting>();
		
		ApplicationSettings applicationSettings = mSessionManager.getApplicationSettings();
		if (applicationSettings != null)
		{
			ArrayList<DeviceSetting> deviceSettings = applicationSettings.getDeviceSettings();
			
			for (int i=0; i<deviceSettings.size(); i++)
			{
				DeviceSetting deviceSetting = deviceSettings.get(i);
				if (deviceSetting.getType() == deviceSettingType)
				{
					filteredDeviceSettings.add(deviceSetting);
				}
			}
		}
		
		return filteredDeviceSettings;
	}

  /**
   * This two-type form serves the WiFi section, which holds PPSCRA_IP and PPSCRA_IP_SSL entries
   * together in one list, in stored order.
   */
  protected ArrayList<DeviceSetting> getFilteredDeviceSettings(int deviceSettingTypeA, int deviceSettingTypeB)
  {
    ArrayList<DeviceSetting> filteredDeviceSettings = new ArrayList<DeviceSetting>();

    ApplicationSettings applicationSettings = mSessionManager.getApplicationSettings();
    if (applicationSettings != null)
    {
      ArrayList<DeviceSetting> deviceSettings = applicationSettings.getDeviceSettings();

      for (int i=0; i<deviceSettings.size(); i++)
      {
        DeviceSetting deviceSetting = deviceSettings.get(i);
        if ((deviceSetting.getType() == deviceSettingTypeA) || (deviceSetting.getType() == deviceSettingTypeB))
        {
          filteredDeviceSettings.add(deviceSetting);
        }
      }
    }

    return filteredDeviceSettings;
  }

	/**
	 * Sets the list view's height to the total height of all its rows plus the dividers between
	 * them. For example, 3 rows of 60 px with a 2 px divider give 3*60 + 2*(3-1) = 184 px.
	 */
	protected void resetListViewHeight(ListView listView, DeviceListViewAdapter listAdapter) 
	{
	  if (listAdapter != null)
	  {
  	  int totalHeight = 0;
  	  
  	  int listAdapterCount = listAdapter.getCount();
  	  
	    for (int i = 0; i < listAdapterCount; i++)
	    {
	        // A new row is built with no convertView just so it can be measured. measure(0, 0)
	        // passes UNSPECIFIED specs, so each row reports its natural height.
	        View listItem = listAdapter.getView(i, null, listView);
	        listItem.measure(0, 0);	        
	        totalHeight += listItem.getMeasuredHeight();
	    }

	    int dividerHeight = listView.getDividerHeight();
	    
	    ViewGroup.LayoutParams params = listView.getLayoutParams();
	    // With zero rows this would come to -dividerHeight, but every caller in this class calls
	    // it only after checking that the list is not empty.
	    params.height = totalHeight + (dividerHeight * (listAdapterCount - 1));
	    listView.setLayoutParams(params);
	    listView.requestLayout();
	  }
	}
	
	protected int getDeviceItemLayout()
	{
		// The adapter receives the same flag, so the row layout and the swipe behaviour match.
		return mEnableSwipe ? R.layout.swipelayout_device_item : R.layout.device_item;
	}
	
	public void showPhysicalDeviceListView()
	{
		// Rebuilds the list and creates a new adapter on every call. An empty result hides the
		// section's container and leaves the old adapter in place.
		mPhysicalDeviceSettings = getPhysicalDeviceSettings();
		if (mPhysicalDeviceSettings.size() > 0)
		{
			mPhysicalDevicesAdapter = new DeviceListViewAdapter(getActivity(), getDeviceItemLayout(), mEnableSwipe, mPhysicalDeviceSettings, mDeviceSettingAdapter);
			mPhysicalListView.setAdapter(mPhysicalDevicesAdapter);
			mPhysicalDevicesAdapter.notifyDataSetChanged();
			// The height is reset after setAdapter because resetListViewHeight builds its rows
			// from this adapter.
			resetListViewHeight(mPhysicalListView, mPhysicalDevicesAdapter);
		}
		else
		{
			mPhysicalContainer.setVisibility(View.GONE);
		}
	}
	
	protected void showBLEEMVDeviceListView()
	{
		// Follows the same pattern as the physical section, but filters by a single type and does
		// not check device type enable flags.
		mBLEEMVDeviceSettings = getFilteredDeviceSettings(ApplicationSettings.READER_TYPE_BLEEMV);
		if (mBLEEMVDeviceSettings.size() > 0)
		{
			mBLEEMVDevicesAdapter = new DeviceListViewAdapter(getActivity(), getDeviceItemLayout(), mEnableSwipe, mBLEEMVDeviceSettings, mDeviceSettingAdapter);
			mBLEEMVListView.setAdapter(mBLEEMVDevicesAdapter);
			mBLEEMVDevicesAdapter.notifyDataSetChanged();
			resetListViewHeight(mBLEEMVListView, mBLEEMVDevicesAdapter);
		}
		else
		{
			mBLEEMVContainer.setVisibility(View.GONE);
		}
	}
	
	protected void showBLEEMVTDeviceListView()
	{
		mBLEEMVTDeviceSettings = getFilteredDeviceSettings(ApplicationSettings.READER_TYPE_BLEEMVT);
		if (mBLEEMVTDeviceSettings.size() > 0)
		{
			mBLEEMVTDevicesAdapter = new DeviceListViewAdapter(getActivity(), getDeviceItemLayout(), mEnableSwipe, mBLEEMVTDeviceSettings, mDeviceSettingAdapter);
			mBLEEMVTListView.setAdapter(mBLEEMVTDevicesAdapter);
			mBLEEMVTDevicesAdapter.notifyDataSetChanged();
			resetListViewHeight(mBLEEMVTListView, mBLEEMVTDevicesAdapter);
		}
		else
		{
			mBLEEMVTContainer.setVisibility(View.GONE);
		}
	}
	
	protected void showBLEDeviceListView()
	{
		mBLEDeviceSettings = getFilteredDeviceSettings(ApplicationSettings.READER_TYPE_BLE);
		if (mBLEDeviceSettings.size() > 0)
		{
			mBLEDevicesAdapter = new DeviceListViewAdapter(getActivity(), getDeviceItemLayout(), mEnableSwipe, mBLEDeviceSettings, mDeviceSettingAdapter);
			mBLEListView.setAdapter(mBLEDevicesAdapter);
			mBLEDevicesAdapter.notifyDataSetChanged();
			resetListViewHeight(mBLEListView, mBLEDevicesAdapter);
		}
		else
		{
			mBLEContainer.setVisibility(View.GONE);
		}
	}

  protected void showBLEPPDeviceListView()
  {
    mBLEPPDeviceSettings = getFilteredDeviceSettings(ApplicationSettings.READER_TYPE_PPSCRA_BLE);
    if (mBLEPPDeviceSettings.size() > 0)
    {
      mBLEPPDevicesAdapter = new DeviceListViewAdapter(getActivity(), getDeviceItemLayout(), mEnableSwipe, mBLEPPDeviceSettings, mDeviceSettingAdapter);
      mBLEPPListView.setAdapter(mBLEPPDevicesAdapter);
      mBLEPPDevicesAdapter.notifyDataSetChanged();
      resetListViewHeight(mBLEPPListView, mBLEPPDevicesAdapter);
    }
    else
    {
      mBLEPPContainer.setVisibility(View.GONE);
    }
  }

  protected void showWiFiPPDeviceListView()
  {
    // Both IP reader types feed this one section.
    mWiFiPPDeviceSettings = getFilteredDeviceSettings(ApplicationSettings.READER_TYPE_PPSCRA_IP, ApplicationSettings.READER_TYPE_PPSCRA_IP_SSL);
    if (mWiFiPPDeviceSettings.size() > 0)
    {
      mWiFiPPDevicesAdapter = new DeviceListViewAdapter(getActivity(), getDeviceItemLayout(), mEnableSwipe, mWiFiPPDeviceSettings, mDeviceSettingAdapter);
      mWiFiPPListView.setAdapter(mWiFiPPDevicesAdapter);
      mWiFiPPDevicesAdapter.notifyDataSetChanged();
      resetListViewHeight(mWiFiPPListView, mWiFiPPDevicesAdapter);
    }
    else
    {
      mWiFiPPContainer.setVisibility(View.GONE);
    }
  }

	/**
	 * Called again after every change made through the popups, so each call rebuilds the lists
	 * from the current in-memory settings.
	 */
	public void updateListView()
	{
    switch (mDeviceType)
    {
      // default is written first but runs only for types not listed below, because Java matches
      // case labels regardless of their order.
      default:
        showAllDevices();
        break;

      // The three physical types share the physical section, and getPhysicalDeviceSettings filters
      // it further by enabled type.
      case ApplicationSettings.READER_TYPE_AUDIO:
      case ApplicationSettings.READER_TYPE_USB:
      case ApplicationSettings.READER_TYPE_PPSCRA_USB:
        mBLEEMVContainer.setVisibility(View.GONE);
        mBLEEMVTContainer.setVisibility(View.GONE);
        mBLEContainer.setVisibility(View.GONE);
        mBLEPPContainer.setVisibility(View.GONE);
        mWiFiPPContainer.setVisibility(View.GONE);
        showPhysicalDeviceListView();
        break;

      case ApplicationSettings.READER_TYPE_BLEEMV:
        mPhysicalContainer.setVisibility(View.GONE);
        mBLEEMVTContainer.setVisibility(View.GONE);
        mBLEContainer.setVisibility(View.GONE);
        mBLEPPContainer.setVisibility(View.GONE);
        mWiFiPPContainer.setVisibility(View.GONE);
        showBLEEMVDeviceListView();
        break;

      case ApplicationSettings.READER_TYPE_BLEEMVT:
        mPhysicalContainer.setVisibility(View.GONE);
        mBLEEMVContainer.setVisibility(View.GONE);
        mBLEContainer.setVisibility(View.GONE);
        mBLEPPContainer.setVisibility(View.GONE);
        mWiFiPPContainer.setVisibility(View.GONE);
        showBLEEMVTDeviceListView();
        break;

      case ApplicationSettings.READER_TYPE_BLE:
        mPhysicalContainer.setVisibility(View.GONE);
        mBLEEMVContainer.setVisibility(View.GONE);
        mBLEEMVTContainer.setVisibility(View.GONE);
        mBLEPPContainer.setVisibility(View.GONE);
        mWiFiPPContainer.setVisibility(View.GONE);
        showBLEDeviceListView();
        break;

      case ApplicationSettings.READER_TYPE_PPSCRA_BLE:
        mPhysicalContainer.setVisibility(View.GONE);
        mBLEEMVContainer.setVisibility(View.GONE);
        mBLEEMVTContainer.setVisibility(View.GONE);
        mBLEContainer.setVisibility(View.GONE);
        mWiFiPPContainer.setVisibility(View.GONE);
        showBLEPPDeviceListView();
        break;

      case ApplicationSettings.READER_TYPE_PPSCRA_IP:
      case ApplicationSettings.READER_TYPE_PPSCRA_IP_SSL:
        mPhysicalContainer.setVisibility(View.GONE);
        mBLEEMVContainer.setVisibility(View.GONE);
        mBLEEMVTContainer.setVisibility(View.GONE);
        mBLEContainer.setVisibility(View.GONE);
        mBLEPPContainer.setVisibility(View.GONE);
        showWiFiPPDeviceListView();
        break;
    }
	}
	
	/**
	 * Shows a section only when its connection type is enabled and, for the wireless sections, its
	 * device type is enabled as well.
	 */
	protected void showAllDevices()
	{
		ApplicationSettings applicationSettings = mSessionManager.getApplicationSettings();
		
		if (applicationSettings == null)
		{
			// Returning here leaves every container as inflated and every adapter untouched.
			return;
		}
		
		boolean physicalConnectionEnabled = false;
		boolean bleConnectionEnabled = false;
		boolean wifiConnectionEnabled = false;
		ArrayList<ConnectionTypeSetting> connectionTypeSettings = applicationSettings.getConnectionTypeSettings();
		if (connectionTypeSettings != null)
		{
			// If a connection type appears more than once, the last entry's flag wins.
			for (ConnectionTypeSetting connectionTypeSetting : connectionTypeSettings)
			{
				if (connectionTypeSetting == null)
				{
					continue;
				}

				switch (connectionTypeSetting.getType())
				{
					case ApplicationSettings.CONNECTION_TYPE_PHYSICAL:
						physicalConnectionEnabled = connectionTypeSetting.getEnabled();
						break;
					case ApplicationSettings.CONNECTION_TYPE_WIRELESS:
						bleConnectionEnabled = connectionTypeSetting.getEnabled();
						break;
					case ApplicationSettings.CONNECTION_TYPE_ETHERNET:
						wifiConnectionEnabled = connectionTypeSetting.getEnabled();
						break;
					default:
						break;
				}
			}
		}
		
		boolean mswipeBLEEnabled = false;
		boolean emvBLEEnabled = false;
		boolean emvBLETEnabled = false;
  	boolean ppBLEEnabled = false;

    boolean ppWiFiEnabled = false;

		ArrayList<DeviceTypeSetting> deviceTypeSettings = applicationSettings.getDeviceTypeSettings();
		if (deviceTypeSettings != null)
		{
			for (DeviceTypeSetting deviceTypeSetting : deviceTypeSettings)
			{
				// Unlike connection entries, a null device type entry here would throw. When 12
				// and 13 are both present, either one enabled shows the WiFi section.
				switch (deviceTypeSetting.getType())
				{
					case ApplicationSettings.READER_TYPE_BLEEMV:
						// Device type flags count only when the wireless connection is enabled.
						// The connection loop has already finished, so the order of the two lists
						// does not matter. Among duplicate BLE-type entries, the last one wins.
						if (bleConnectionEnabled)
						{
							emvBLEEnabled = deviceTypeSetting.getEnabled();
						}
						break;
					case ApplicationSettings.READER_TYPE_BLEEMVT:
						if (bleConnectionEnabled)
						{
							emvBLETEnabled = deviceTypeSetting.getEnabled();
						}
						break;
					case ApplicationSettings.READER_TYPE_PPSCRA_BLE:
						if (bleConnectionEnabled)
						{
              ppBLEEnabled = deviceTypeSetting.getEnabled();
						}
						break;
					case ApplicationSettings.READER_TYPE_BLE:
						if (bleConnectionEnabled)
						{
              mswipeBLEEnabled = deviceTypeSetting.getEnabled();
						}
						break;
          case ApplicationSettings.READER_TYPE_PPSCRA_IP:
          case ApplicationSettings.READER_TYPE_PPSCRA_IP_SSL:
            if (wifiConnectionEnabled)
            {
              ppWiFiEnabled = ppWiFiEnabled || deviceTypeSetting.getEnabled();
            }
            break;
				}
			}
		}

		// The physical section needs only the connection flag here, because per-type enable flags
		// are applied inside getPhysicalDeviceSettings.
		if (physicalConnectionEnabled)
		{
			showPhysicalDeviceListView();
		}
		else
		{
			mPhysicalContainer.setVisibility(View.GONE);
		}
		
		if (emvBLEEnabled)
		{
			showBLEEMVDeviceListView();
		}
		else
		{
			mBLEEMVContainer.setVisibility(View.GONE);
		}
		
		if (emvBLETEnabled)
		{
			showBLEEMVTDeviceListView();
		}
		else
		{
			mBLEEMVTContainer.setVisibility(View.GONE);
		}
		
		if (mswipeBLEEnabled)
		{
			showBLEDeviceListView();
		}
		else
		{
			mBLEContainer.setVisibility(View.GONE);
		}

    if (ppBLEEnabled)
    {
      showBLEPPDeviceListView();
    }
    else
    {
      mBLEPPContainer.setVisibility(View.GONE);
    }

		if (ppWiFiEnabled)
		{
      showWiFiPPDeviceListView();
		}
		else
		{
      mWiFiPPContainer.setVisibility(View.GONE);
		}
	}

  @Override
  public void onMessageButton1()
  {
    // Runs on "Yes" in the set-default prompt: marks the device as default and records it as the
    // default in the application settings, then saves, closes the popup and refreshes.
    mDeviceSetting.setIsDefault(true);

    ApplicationSettings appSettings = mSessionManager.getApplicationSettings();
    appSettings.setDefaultDevice(mDeviceSetting);

    // Saves the change before the popup is closed and the lists are rebuilt.
    mSessionManager.getSettingsManager().SaveSettings();
    mSessionManager.popFragment();

    updateListView();
  }

  /**
   * Declining clears the device's default flag and leaves the other devices as they are; it does
   * not save the settings or refresh the lists.
   */
  @Override
  public void onMessageButton2()
  {
    mDeviceSetting.setIsDefault(false);

    mSessionManager.popFragment();
  }
	
	/**
	 * The labels depend on the device: button2 switches between Disable and Enable, button3 is
	 * empty for the current default, and button4 is always empty.
	 */
	protected void showOptionsPopup(DeviceSetting deviceSetting)
	{
		String title = "Options";
		String message = "What would you like to do?";

		String button1 = "Delete Device";

 	  String button2 = "";
    String button3 = "";
 	  String button4 = "";
  	String button5 = "Cancel";

		boolean enabled = deviceSetting.getEnabled();
		button2 = (enabled ? "Disable Device" : "Enable Device");
    boolean isDefault = deviceSetting.getIsDefault();
    button3 = (isDefault ?  "" : "Set as Default");

		// Passing this sends the popup's button presses to the onOptions callbacks below.
		mSessionManager.showOptionsPopupFragment(title, message, button1, button2, button3, button4, button5, this);
	}

	@Override
	public void onOptionsButton1()
	{
		// Deletes the device: closes the popup, removes the setting from the stored list, saves,
		// and refreshes. ArrayList.remove(Object) matches with equals and removes only the first
		// match.
		mSessionManager.popFragment();
	
		if (mDeviceSetting != null)
		{
			ApplicationSettings applicationSettings = mSessionManager.getApplicationSettings();
			applicationSettings.getDeviceSettings().remove(mDeviceSetting);

			mSessionManager.getSettingsManager().SaveSettings();
		
			updateListView();
		}
	}
	
	@Override
	public void onOptionsButton2()
	{
		// Toggles the enabled flag and saves. The device stays in its list after the refresh,
		// because the filters here look only at types and not at a device's own enabled flag.
		mSessionManager.popFragment();
	
		if (mDeviceSetting != null)
		{
			boolean enabled = mDeviceSetting.getEnabled();
			mDeviceSetting.setEnabled(!enabled);

			mSessionManager.getSettingsManager().SaveSettings();

			updateListView();
		}
	}
	
	@Override
	public void onOptionsButton3()
	{
    // Handles Set as Default by closing the options popup and asking for confirmation. The answer
    // arrives in onMessageButton1 or onMessageButton2, which act on the same mDeviceSetting.
    mSessionManager.popFragment();

    if (mDeviceSetting != null)
    {
      ApplicationSettings appSettings = mSessionManager.getApplicationSettings();
      DeviceSetting defaultDevice = appSettings.getDefaultDeviceSetting();

      // defaultDeviceDesc is computed before the null check, but it is used only in the branch
      // where a default exists.
      String defaultDeviceDesc = ApplicationSettings.getDeviceName(defaultDevice);
      String currentDeviceDesc = ApplicationSettings.getDeviceName(mDeviceSetting);

      if (defaultDevice == null)
      {
        mSessionManager.showMessagePopupFragment(1,
                                                 "No Existing Default Device",
                                                 "This will set the default device to " + currentDeviceDesc + ".  Continue?",
                                                 "Yes",
                                                 "No",
                                                 this);
      }
      else
      {
        mSessionManager.showMessagePopupFragment(1,
                                                 "Existing Default Device",
                                                 defaultDeviceDesc + " was set as default, this will set the default device to " + currentDeviceDesc + ".  Continue?",
                                                 "Yes",
                                                 "No",
                                                 this);
      }
    }
	}
	
	@Override
	public void onOptionsButton4()
	{
		// showOptionsPopup always gives button 4 an empty label, and pressing it only closes the
		// popup.
		mSessionManager.popFragment();
	}
	
	@Override
	public void onOptionsCancelButton()
	{
		// Cancel only closes the popup. mDeviceSetting still holds the last chosen device.
		mSessionManager.popFragment();
	
		//click: button 5 - cancel
	}
}
