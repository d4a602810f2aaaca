/*
 * Edits one favorite site, or creates a new one when the index is negative, and works on a copy so
 * the shared favorites list changes only on save or delete. initialize must supply the session,
 * the shared list and the index before the view is created. Save checks the name and then the URL,
 * copies the form into the working copy, and then either saves at once or asks first when full
 * screen is on. Delete always asks first. Answers to popups arrive through onMessageButton1 and
 * onMessageButton2, and the two Shown flags tell which confirmation was open. The browse button
 * passes the working copy to a BrowserFragment, which calls onUpdate to redraw the form.
 */
package com.syvivia.mobile.android.magneflex;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

public class SiteSettingFragment extends Fragment implements SiteSettingAdapter, MessagePopupAdapter {

    private SessionManager mSessionManager;
    /**
     * The shared list this screen changes directly; saveSettings appends or updates an entry in it
     * and delete removes one.
     */
    private ArrayList<FavoriteSetting> mFavoriteSettings;
    /**
     * The working copy the form edits; the shared list is touched only when the user saves or
     * confirms a delete.
     */
    private FavoriteSetting mFavoriteSetting;
    /**
     * Negative means a new site; after the first save it holds the index where the new entry was
     * appended, so a later save updates that entry instead of adding another.
     */
    private int mItemIndex;

    private String mTitle = "Site Setting";
    /**
     * Set only while the delete confirmation is open; onMessageButton1 and onMessageButton2 use it
     * to route the answer.
     */
    private boolean mDeleteConfirmationPopupShown = false;
    private boolean mFullScreenConfirmationPopupShown = false;

    /**
     * Lets the anonymous listeners pass this fragment as a callback target without writing
     * SiteSettingFragment.this.
     */
    private SiteSettingAdapter mSiteSettingAdapter = this;
    private MessagePopupAdapter mMessagePopupAdapter = this;

    private EditText mNameEditText;
    private EditText mUserNameEditText;
    private EditText mPasswordEditText;
    private EditText mURLEditText;
    private Spinner mTileColorSpinner;
    private Switch mDefaultWebsiteSwitch;
    private Switch mFullScreenSwitch;
    private Button mDeleteButton;
    private Button mSaveButton;

    /**
     * Spinner positions map back to these strings by index, so their order is what ties a
     * selection to the stored TileColor.
     */
    private ArrayList<String> mColors = new ArrayList<String>();


    public SiteSettingFragment() {

        mColors.add("#4F81BD");
        mColors.add("#8064A2");
        mColors.add("#E46C0A");
        mColors.add("#93CDDD");
        mColors.add("#BB1717");
    }

    public void initialize(SessionManager sessionManager, ArrayList<FavoriteSetting> favoriteSettings, int itemIndex) {
        mSessionManager = sessionManager;
        mFavoriteSettings = favoriteSettings;
        mItemIndex = itemIndex;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);


    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onResume() {
        super.onResume();

        updateActionBarStates();
    }

    public void updateActionBarStates() {
        MainActivity mainActivity = (MainActivity) getActivity();

        if (mainActivity != null) {

            ActionBarStates actionBarStates = new ActionBarStates(mTitle, true,true);

            mainActivity.updateActionBarStates(actionBarStates);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_site_setting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        if (mItemIndex >= 0)
        {
            // Editing a copy means that leaving without saving leaves the stored entry unchanged.
            mFavoriteSetting = mFavoriteSettings.get(mItemIndex).getCopy();
        }
        else
        {
            // True only when no favorites exist yet, and passed to the new entry's constructor;
            // the new entry also starts with the first color in mColors.
            boolean firstFavorite = mFavoriteSettings.isEmpty();

            mFavoriteSetting = new FavoriteSetting("", mColors.get(0), firstFavorite, false, "");

            TextView titleTextView = (TextView) view.findViewById(R.id.titleTextView);
            titleTextView.setText("Add New Site");

            // A new site has nothing to delete, so the delete panel is hidden.
            LinearLayout deletePanel = (LinearLayout) view.findViewById(R.id.deletePanel);
            deletePanel.setVisibility(View.GONE);
        }


        mNameEditText = (EditText) view.findViewById(R.id.siteEditText);

        mTileColorSpinner = (Spinner) view.findViewById(R.id.tileColorSpinner);
        mDefaultWebsiteSwitch = (Switch) view.findViewById(R.id.defaultWebsiteSwitch);
        mFullScreenSwitch = (Switch) view.findViewById(R.id.fullSceeenSwitch);

        Button browseButton = (Button) view.findViewById(R.id.browseButton);
        mUserNameEditText = (EditText) view.findViewById(R.id.userNameEditText);
        mPasswordEditText = (EditText) view.findViewById(R.id.passwordEditText);
        mURLEditText = (EditText) view.findViewById(R.id.urlEditText);
        mSaveButton = (Button) view.findViewById(R.id.saveButton);
        mDeleteButton = (Button) view.findViewById(R.id.deleteButton);


        browseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mSessionManager.hideKeyboard();
                // Copies the current form into the working copy before browsing, so unsaved typing
                // survives when onUpdate later redraws the form from that copy.
                updateFavoriteSetting();

                BrowserFragment browserFragment = new BrowserFragment();

                browserFragment.initialize(mSessionManager, mFavoriteSetting, true, mSiteSettingAdapter);

                mSessionManager.showFragment("BrowserFragment", browserFragment, FragmentAction.ActionType.Popup);
            }
        });

        mSaveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                mSessionManager.hideKeyboard();
                // Checks run in order: with an empty name and a bad URL, only the name warning
                // appears.
                if (mNameEditText.getText().toString().isEmpty())
                {
                    showSiteNameWarning();
                }
                else if (mURLEditText.getText().toString().isEmpty() || !URLUtil.isValidUrl(mURLEditText.getText().toString()))
                {
                    // The flag picks the message: an empty URL reports a required field, while a
                    // non-empty URL that URLUtil rejects reports that it is not valid.
                    showSiteURLWarning(mURLEditText.getText().toString().isEmpty());
                }
                else
                {
                    updateFavoriteSetting();

                    // With full screen on, saving waits for the confirmation popup;
                    // onMessageButton1 then saves and shows the favorites.
                    if (mFavoriteSetting.FullScreeen)
                    {
                        mFullScreenConfirmationPopupShown = true;
                        mSessionManager.showMessagePopupFragment(1, "Confirm Full Screen", "\"Run Full Screen Mode\" will not display a toolbar, make sure the site you are saving has MagneFlex toolbar API implemented.", "Okay", "Cancel", mMessagePopupAdapter);
                    }
                    else{

                        saveSettings();

                        mSessionManager.showFavoritesFragment();
                    }
                }
            }
        });

        mDeleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                mSessionManager.hideKeyboard();
                mDeleteConfirmationPopupShown = true;
                mSessionManager.showMessagePopupFragment(1, "Delete", "Please confirm deletion, this cannot be undone.", "Delete", "Cancel", mMessagePopupAdapter);
            }
        });

        // Fills the views from the working copy, which was chosen or created above.
        updateFragment();

    }

    protected void showSiteNameWarning() {

        mSessionManager.hideKeyboard();
        mSessionManager.showMessagePopupFragment(1, "Field Required", "Site name is required", "", "Okay", this);
    }

    protected void showSiteURLWarning(boolean empty) {

        mSessionManager.hideKeyboard();

        if (empty)
        {
            mSessionManager.showMessagePopupFragment(1, "Field Required", "Login URL is required", "", "Okay", this);

        }
        else
        {
            mSessionManager.showMessagePopupFragment(1, "Field Not Valid", "Please Enter Valid Login URL", "", "Okay", this);
        }
    }

    protected void updateFragment() {

        mNameEditText.setText(mFavoriteSetting.Title);

        String usernameID = mFavoriteSetting.UsernameID;
        // Credential fields are enabled and filled when the entry has a UsernameID or a saved user
        // name (an HTTP login has no field ids); otherwise they are cleared and disabled.
        if ((usernameID == null || usernameID.isEmpty())
                && (mFavoriteSetting.UsernameValue == null || mFavoriteSetting.UsernameValue.isEmpty()))
        {
            mUserNameEditText.setText("");
            mPasswordEditText.setText("");

            mUserNameEditText.setEnabled(false);
            mPasswordEditText.setEnabled(false);
        }
        else
        {
            mUserNameEditText.setEnabled(true);
            mPasswordEditText.setEnabled(true);

            mUserNameEditText.setText(mFavoriteSetting.UsernameValue);
            mPasswordEditText.setText(mFavoriteSetting.PasswordValue);
        }

        mURLEditText.setText(mFavoriteSetting.SiteURL);

        ColorSpinnerAdapter adapter = new ColorSpinnerAdapter(getActivity(), R.layout.tile_color_item, mColors);
        mTileColorSpinner.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        int selection = -1;

        for (int i = 0; i < mColors.size(); i++)
        {
            // Colors are matched ignoring case, and the first match in mColors wins.
            if (mFavoriteSetting.TileColor.equalsIgnoreCase(mColors.get(i)))
            {
                selection = i;
                break;
            }
        }

        mTileColorSpinner.setSelection(selection);

        mDefaultWebsiteSwitch.setChecked(mFavoriteSetting.IsDefault);
        mFullScreenSwitch.setChecked(mFavoriteSetting.FullScreeen);
    }

    protected void updateFavoriteSetting() {

        mFavoriteSetting.Title = mNameEditText.getText().toString();
        mFavoriteSetting.UsernameValue = mUserNameEditText.getText().toString();
        mFavoriteSetting.PasswordValue = mPasswordEditText.getText().toString();
        mFavoriteSetting.SiteURL = mURLEditText.getText().toString();

        int position = mTileColorSpinner.getSelectedItemPosition();
        // Converts the spinner position back to a color string through the same mColors order used
        // to build the adapter.
        mFavoriteSetting.TileColor = mColors.get(position);

        if (mDefaultWebsiteSwitch.isChecked()) {

            // Only the working copy is marked here; saveSettings clears the other entries' flags.
            mFavoriteSetting.IsDefault = true;
        } else {
            mFavoriteSetting.IsDefault = false;
        }

        mFavoriteSetting.FullScreeen = mFullScreenSwitch.isChecked();

    }

    protected void saveSettings() {

        if (mFavoriteSetting.IsDefault) { clearDefaultWebsite(); }

        if (mItemIndex < 0)
        {
            // For a new site the entry is appended and its index recorded; with 3 favorites, the
            // new entry gets index 3.
            mItemIndex = mFavoriteSettings.size();
            mFavoriteSettings.add(mFavoriteSetting);
        }
        else
        {
            // Copies the fields into the stored object instead of replacing it, so anything else
            // holding that object sees the change.
            mFavoriteSettings.get(mItemIndex).fromFavoriteSetting(mFavoriteSetting);
        }

        SettingsManager settingsManager = mSessionManager.getSettingsManager();
        settingsManager.SaveSettings();
    }

    @Override
    public void onUpdate() {

        updateFragment();
    }

    /**
     * Null entries in the list are skipped.
     */
    protected void clearDefaultWebsite() {

        for (int i = 0; i < mFavoriteSettings.size(); ++i) {
            FavoriteSetting favorite = mFavoriteSettings.get(i);

            if (favorite != null) {
                favorite.IsDefault = false;
            }
        }
    }

    protected void setDefault(int itemIndex) {

        // A negative index leaves every flag as it is, but settings are still saved.
        if ((itemIndex >= 0)) {

            for (int i = 0; i < mFavoriteSettings.size(); ++i) {
                FavoriteSetting favorite = mFavoriteSettings.get(i);

                favorite.IsDefault = (i == itemIndex);
            }
        }

        SettingsManager settingsManager = mSessionManager.getSettingsManager();
        settingsManager.SaveSettings();
    }


    protected void deleteFavoriteSetting(FavoriteSetting favoriteSetting) {

        if (favoriteSetting == null)
        {
            return;
        }

        boolean wasDefault = favoriteSetting.IsDefault;

        // Removes the entry by object rather than by index, passes a deleted default on to the
        // first remaining entry, then writes all settings.
        mFavoriteSettings.remove(favoriteSetting);

        if (wasDefault) setDefault(0);

        SettingsManager settingsManager = mSessionManager.getSettingsManager();
        settingsManager.SaveSettings();
    }

    @Override
    public void onMessageButton1() {

        // Button 1 confirms. It acts only when a delete or full screen confirmation is open; the
        // name and URL warnings show only button 2.
        if (mDeleteConfirmationPopupShown == true) {

            mDeleteConfirmationPopupShown = false;

            // The popup is closed first; the entry deleted is the stored one at mItemIndex, not
            // the working copy.
            mSessionManager.popFragment();
            deleteFavoriteSetting(mFavoriteSettings.get(mItemIndex));

            mSessionManager.showFavoritesFragment();
        }
        else if (mFullScreenConfirmationPopupShown == true) {

            mFullScreenConfirmationPopupShown = false;

            mSessionManager.popFragment();

            saveSettings();

            mSessionManager.showFavoritesFragment();
        }
    }

    @Override
    public void onMessageButton2() {

        // Button 2 cancels. It only clears the matching flag and closes the popup; nothing is
        // saved or deleted.
        if (mDeleteConfirmationPopupShown == true) {

            mDeleteConfirmationPopupShown = false;

            mSessionManager.popFragment();
        }
        else if (mFullScreenConfirmationPopupShown == true) {

            mFullScreenConfirmationPopupShown = false;

            mSessionManager.popFragment();
        }
        else {
            // Okay of the name and URL warnings.
            mSessionManager.popFragment();
        }
    }
}
