/*
 * Keeps two passcodes, the app passcode and the function passcode, in the shared
 * ApplicationSettings as signatures from the session's security manager, and checks entries
 * against them. It also keeps one protection flag per protected function, loaded from settings in
 * the constructor and saved back as a comma-separated string of 1s and 0s. Each save method writes
 * the settings through the settings manager when settings exist. The session manager must already
 * supply settings when the constructor runs, since the list is loaded there.
 */
package com.syvivia.mobile.android.magneflex;

import java.util.ArrayList;
import java.util.Arrays;

public class PasscodeManager {
    /**
     * The first five ordinals match the positions in FUNCTION_LIST and the selection list; NONE's
     * ordinal 5 is past the end of both.
     */
    public enum FunctionType
    {
		// Main app protected functions
        SET_READERS,
        PASSCODE_ADMIN,
        TEST_READER,

        // Android protected functions
        LAUNCH_SETTINGS,

    	// Favorites and no protection functions
    	FAVORITES,
        NONE;
    }

    // Main app protected function selections
    protected String[] FUNCTION_LIST = {"Set Readers", "Passcode Admin", "Test Reader",
    									"Launch Settings",
    									"Favorites"};

    // protected function selections
    protected ArrayList<SelectionItem> mFunctionSelectionList;

    // Session manager
    protected SessionManager mSessionManager;

    // Constructors
    public PasscodeManager(SessionManager sessionManager) {
        super();
        mSessionManager = sessionManager;
    	loadFunctionSelectionList();
    }

    // Passcode methods
    public boolean hasPasscode()
    {
        boolean hasPasscode = false;
		ApplicationSettings settings = mSessionManager.getApplicationSettings();
    	// An empty stored value means no passcode, which is what savePasscode writes for null or
    	// empty input.
    	if ((settings.mPasscode != null) && (settings.mPasscode.isEmpty() == false))
    	{
    		hasPasscode = true;
    	}

        return hasPasscode;
    }

    public void savePasscode(String passcode)
    {
		ApplicationSettings settings = mSessionManager.getApplicationSettings();
		if (settings != null)
		{
	    	if ((passcode != null) && (passcode.isEmpty() == false))
	    	{
	    		// Only the signature is stored, not the entered digits.
	    		String signature = mSessionManager.getSecurityManager().getSignature(passcode);
	    		settings.mPasscode = signature;
	    	}
	    	else
	    	{
	    		settings.mPasscode = "";
	    	}

	    	// Save the settings
	    	mSessionManager.getSettingsManager().SaveSettings();
		}
    }

    public boolean verifyPasscode(String passcode)
    {
		// Stays false when there are no settings.
		boolean equal = false;
		ApplicationSettings settings = mSessionManager.getApplicationSettings();
		if (settings != null)
		{
			equal = mSessionManager.getSecurityManager().verifySignature(passcode, settings.mPasscode);
		}

        return equal;
    }

    // Function passcode methods
    public boolean hasFunctionPasscode()
    {
        boolean hasFunctionPasscode = false;
		ApplicationSettings settings = mSessionManager.getApplicationSettings();
    	if ((settings.mFunctionPasscode != null) && (settings.mFunctionPasscode.isEmpty() == false))
    	{
    		hasFunctionPasscode = true;
    	}

        return hasFunctionPasscode;
    }

    /**
     * Works like verifyPasscode, against the function passcode's stored signature.
     */
    public boolean verifyFunctionPasscode(String passcode)
    {
		boolean equal = false;
		ApplicationSettings settings = mSessionManager.getApplicationSettings();
		if (settings != null)
		{
			equal = mSessionManager.getSecurityManager().verifySignature(passcode, settings.mFunctionPasscode);
		}

        return equal;
    }

    public void saveFunctionPasscode(String passcode)
    {
		ApplicationSettings settings = mSessionManager.getApplicationSettings();
		if (settings != null)
		{
	    	if ((passcode != null) && (passcode.isEmpty() == false))
	    	{
	    		String signature = mSessionManager.getSecurityManager().getSignature(passcode);
	    		settings.mFunctionPasscode = signature;
	    	}
	    	else
	    	{
	    		settings.mFunctionPasscode = "";
	    	}

	    	// Save the settings
	    	mSessionManager.getSettingsManager().SaveSettings();
		}
    }

    // Protected function selection methods
    public ArrayList<SelectionItem> getFunctionSelectionList() {
        // Returns the live list, so changes made by the caller alter what isFunctionProtected
        // reports.
        return mFunctionSelectionList;
    }

    public boolean isFunctionProtected(FunctionType functionType)
    {
        boolean isProtected = false;
        SelectionItem selectionItem = null;

        try
        {
        	// A missing entry, such as NONE at index 5 in a five-item list, throws and is caught,
        	// leaving the function unprotected.
        	selectionItem = mFunctionSelectionList.get(functionType.ordinal());
        }
        catch (Exception ex)
        {
        }

        if (selectionItem != null)
        {
        	isProtected = selectionItem.getEnabled();
        }

        return isProtected;
    }

    public void loadFunctionSelectionList()
    {
    	// Default all selections to off
        mFunctionSelectionList = new ArrayList<SelectionItem>();
        for (int i = 0; i < FUNCTION_LIST.length; i++)
        {
            mFunctionSelectionList.add(new SelectionItem(FUNCTION_LIST[i], false));
        }

        // Get the menu selection information from the settings
        String functionApplicationProtected = mSessionManager.getApplicationSettings().mFunctionProtected;
        
        // The pattern below splits on runs of whitespace, asterisks and commas, so "1, 0,1" gives
        // "1", "0", "1"; a leading separator yields an empty first item, which fails to parse and
        // counts as off.
        if (functionApplicationProtected != null && functionApplicationProtected.isEmpty() == false)
        {
            // Split the menu string into the separate items
            ArrayList<String> result = new ArrayList<String>(Arrays.asList(functionApplicationProtected.split("[\\s*,]+")));
            if (result.size() > 0)
            {
                for (int i = 0; i < mFunctionSelectionList.size(); i++)
                {
                    // Stored values map to items by position; surplus values are ignored and items
                    // with no value stay off.
                    if (i < result.size())
                    {
                        // Parse the stored state (a positive value is selected, otherwise not selected)
                        boolean selected = false;
                        try
                        {
                            int intValue = Integer.parseInt(result.get(i));
                            // Any positive number selects, so "2" counts as on, while "0", "-1" or
                            // text count as off.
                            selected = (intValue > 0);
                        }
                        catch (Exception ex)
                        {
                        }

                        // Update the menu item
                        mFunctionSelectionList.get(i).setEnabled(selected);
                    }
                }
            }
        }
    }

    /**
     * The given list itself becomes the manager's list; for three items on, off, on the stored
     * string is "1,0,1", and a null or empty list stores "", which loads back as all off.
     */
    public void saveFunctionSelections(ArrayList<SelectionItem> menuItems) {
        // Get the menu items
        mFunctionSelectionList = menuItems;

        // Convert the list to a string
        String menuString = "";
        if ((mFunctionSelectionList != null) && (mFunctionSelectionList.size() > 0))
        {
            for (int i = 0; i < mFunctionSelectionList.size(); i++)
            {
                boolean selected = mFunctionSelectionList.get(i).getEnabled();
                if (menuString.isEmpty())
                {
                    menuString = selected ? "1" : "0";
                }
                else
                {
                    menuString = menuString + "," + (selected ? "1" : "0");
                }
            }
        }

        // Save the menu string to settings
		ApplicationSettings settings = mSessionManager.getApplicationSettings();
		// Without settings the in-memory list is still replaced but nothing is saved.
		if (settings != null)
		{
			settings.mFunctionProtected = menuString;

            // Save the settings
            mSessionManager.getSettingsManager().SaveSettings();
		}
    }

}
