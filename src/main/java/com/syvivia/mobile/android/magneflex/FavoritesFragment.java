/*
 * Shows the saved site entries from the session's application settings in a list and handles the
 * row callbacks. Edit opens a site setting screen, delete removes the entry and moves the default
 * to the first remaining one, the star makes an entry the only default, and select opens the
 * browser for it. Changes are made in place on the settings' own list and then written through the
 * settings manager. The options menu adds a new entry or, after a confirmation popup, clears
 * browser cache, form data, cookies and web storage. initialize must be called before the view is
 * created, because loadSettings reads from the session manager.
 */
package com.syvivia.mobile.android.magneflex;

import android.app.Activity;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

public class FavoritesFragment  extends Fragment implements FavoriteSettingsAdapter, MessagePopupAdapter {


    /**
     * Holds the activity's action bar state, read on attach and again when adding an entry.
     */
    private ActionBarStates mSavedActionBarStates = null;
    private String mTitle = "Application Favorites";

    private SessionManager mSessionManager;

    private ListView mListView;
    private FavoriteSettingsListViewAdapter mListViewAdapter;

    /**
     * True only while loadSettings runs. saveSettings returns early while it is set.
     */
    private boolean mLoadingSettings = false;
    /**
     * The application settings' own list, not a copy, and shared with the list adapter. Edits here
     * change the settings held in memory.
     */
    private ArrayList<FavoriteSetting> mFavoriteSettings = null;

    /**
     * Set while the clear-cache confirmation popup is open. The first popup button clears data
     * only when this flag shows the popup was opened for that purpose.
     */
    private boolean mClearCacheConfirmationPopupShown = false;


    public void initialize(SessionManager aSessionManager){
        mSessionManager = aSessionManager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return  inflater.inflate(R.layout.fragment_favorites, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Settings must be loaded before the adapter is built, because the adapter keeps the list
        // reference it is given.
        mListView = (ListView) view.findViewById(R.id.favoriteSettingslistView);
        loadSettings();
        mListViewAdapter = new FavoriteSettingsListViewAdapter(getActivity(), R.layout.favorite_item, mFavoriteSettings, this);
        mListView.setAdapter(mListViewAdapter);
        mListViewAdapter.notifyDataSetChanged();
    }

    protected void loadSettings(){
        mLoadingSettings = true;

        ApplicationSettings aApplicationSettings = mSessionManager.getApplicationSettings();
        if(aApplicationSettings!=null) {
            mFavoriteSettings = aApplicationSettings.mFavoriteSettings;
        }
        mLoadingSettings = false;
    }
    protected void saveSettings(){

        if(mLoadingSettings) return; // don't want to save while loading

        SettingsManager aSettingsManager = mSessionManager.getSettingsManager();
        aSettingsManager.SaveSettings();
    }

    /**
     * Marks the entry at the index as default and clears the flag on all others. A negative index
     * changes nothing but still saves, and an index past the end clears every flag. For example,
     * index 0 in a list of three sets the flags to true, false, false.
     */
    protected void setDefault(int favoriteSettingIndex){

        if(favoriteSettingIndex>=0) {
            for (int i = 0; i < mFavoriteSettings.size(); i++) {
                mFavoriteSettings.get(i).IsDefault = (i==favoriteSettingIndex);
            }
            mListViewAdapter.notifyDataSetChanged();
        }
        saveSettings();
    }

    @Override
    public void onAttach(Activity aActivity) {
        super.onAttach(aActivity);
        // Captures the activity's action bar state before onResume replaces it with this screen's
        // title.
        saveActionBarStates();
    }
    @Override
    public void onDetach() {
        restoreActionBarStates();
        super.onDetach();
    }
    @Override
    public void onResume() {
        super.onResume();
        updateActionBarStates();
    }
    public void updateActionBarStates(){
        MainActivity aMainActivity = (MainActivity) this.getActivity();
        if(aMainActivity!=null){
            aMainActivity.updateActionBarStates(new ActionBarStates(mTitle, false, true));
        }
    }
    public void saveActionBarStates(){
        MainActivity aMainActivity = (MainActivity) this.getActivity();
        if(aMainActivity!=null){
            mSavedActionBarStates = aMainActivity.getActionBarStates();
        }
    }
    public void restoreActionBarStates(){
        MainActivity aMainActivity = (MainActivity) this.getActivity();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        // Removes items added by the activity or by earlier fragments, so only this screen's menu
        // shows.
        menu.clear(); // remove existing menu items
        inflater.inflate(R.menu.favorites, menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int menuId = item.getItemId();

        switch (menuId) {
            case R.id.action_add_link:

                saveActionBarStates();

                SiteSettingFragment aSiteSettingFragment = new SiteSettingFragment();
                // Passes -1 for a new entry, where onEdit passes the tapped row's index.
                aSiteSettingFragment.initialize(mSessionManager, mFavoriteSettings,-1);
                getActivity().getFragmentManager().beginTransaction().replace(R.id.container, aSiteSettingFragment).addToBackStack("Site Setting").commit();
                break;

            case R.id.action_clear_cache:

                mSessionManager.hideKeyboard();
                mClearCacheConfirmationPopupShown = true;
                // The popup's first button ("Clear Cache") and second button ("Cancel") call back
                // into onMessageButton1 and onMessageButton2 on this fragment.
                mSessionManager.showMessagePopupFragment(1, "Clear Browser Cache", "Please confirm this will clear browser cache for all saved sites.", "Clear Cache", "Cancel", this);
                break;
        }

        return false;
    }

    @Override
    public void onEdit(int index) {

        SiteSettingFragment aSiteSettingFragment = new SiteSettingFragment();
        aSiteSettingFragment.initialize(mSessionManager, mFavoriteSettings,index);

        mSessionManager.showFragment("Site Setting", aSiteSettingFragment, FragmentAction.ActionType.Add);
    }
    @Override
    public void onDelete(int index) {

        // Reads the entry before removing it, so its default flag is still available afterwards.
        FavoriteSetting aFavoriteSetting = mFavoriteSettings.get(index);

        boolean defaultWasSet = aFavoriteSetting.IsDefault;

        mFavoriteSettings.remove(aFavoriteSetting);

        // If the deleted entry was the default, whichever entry is now first becomes the default.
        // On an empty list the loop does nothing. setDefault already notifies and saves, so the
        // next two steps repeat that work in this case.
        if(defaultWasSet) setDefault(0);

        mListViewAdapter.notifyDataSetChanged();

        saveSettings();
    }
    @Override
    public void onDefaultChange(int index) {

        setDefault(index);
    }
    @Override
    public void onSelect(int index) {

        // Passes the list's own entry object to the browser screen, not a copy.
        FavoriteSetting aFavoriteSetting = mFavoriteSettings.get(index);

        mSessionManager.showBrowserFragment (aFavoriteSetting);
    }

    protected boolean clearBrowserCache(){

        boolean bResult = false;

        // A temporary WebView is created because clearFormData and clearCache are instance
        // methods. The cache belongs to the whole app, and passing true also removes the files on
        // disk. This method always reports true.
        WebView mDummy = new WebView(getActivity());
        mDummy.clearFormData();
        mDummy.clearCache(true);
        bResult = true;

        return  bResult;
    }
    public boolean clearCookies() {
        boolean bResult = false;

        try {
            // From API level 22 (LOLLIPOP_MR1), cookies are removed asynchronously and web storage
            // is deleted in the callback. Older versions use the synchronous legacy calls inside a
            // CookieSyncManager session, and leave web storage untouched.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                android.webkit.CookieManager aCookieManager = android.webkit.CookieManager.getInstance();
                aCookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean aBoolean) {

                        WebStorage.getInstance().deleteAllData();
                    }
                });
            }
            else {
                android.webkit.CookieSyncManager aCookieSyncManager = android.webkit.CookieSyncManager.createInstance(mSessionManager.getContext());
                aCookieSyncManager.startSync();

                android.webkit.CookieManager aCookieManager = android.webkit.CookieManager.getInstance();
                aCookieManager.removeAllCookie();
                aCookieManager.removeSessionCookie();

                aCookieSyncManager.stopSync();
                aCookieSyncManager.sync();
            }
            bResult = true;
        } catch (Exception e) {
        }

        // True when no exception was thrown. On the newer path the removal may still be running
        // when this returns.
        return bResult;
    }

    @Override
    public void onMessageButton1(){

        // Clears data only when the popup was the clear-cache one. In either case the popup
        // fragment is popped afterwards.
        if(mClearCacheConfirmationPopupShown){
            mClearCacheConfirmationPopupShown = false;

            boolean cacheCleared = clearBrowserCache();
            // The cookie result is ignored, so the toast depends only on the cache step.
            clearCookies();

            if(cacheCleared)
                Toast.makeText(getActivity(), "Browser Cache has been cleared.", Toast.LENGTH_SHORT).show();
        }

        mSessionManager.popFragment();
    }
    @Override
    public void onMessageButton2() {

        // Cancelling resets the flag so a later first-button press does not clear anything.
        mClearCacheConfirmationPopupShown = false;

        mSessionManager.popFragment();
    }

}
