/*
 * The fragment's own view is a bare ListView made in onCreateView. setUp must come after it,
 * because it gives that list its adapter and also wires the drawer toggle into the action bar. A
 * tap, or a call from the activity, goes through selectItem, which checks the row, closes the
 * drawer and calls back the activity that onAttach stored. openDrawer, isDrawerOpen and
 * setDrawerState use the layout that setUp stored.
 */
package com.syvivia.mobile.android.magneflex;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The navigation drawer: a list of headings and items whose positions MainActivity switches on.
 * Headings (0, 1, 5, 10) can't be selected.
 */
public class NavigationDrawerFragment extends Fragment
{
    public static interface NavigationDrawerCallbacks
    {
        void onNavigationDrawerItemSelected(int position);
    }

    /**
     * These are positions in R.array.navigation_items and must match its heading entries; the
     * adapter disables them and styles them bold.
     */
    private static final int[] HEADINGS = { 0, 1, 5, 10 };

    private SessionManager mSessionManager;
    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;

    public void initialize(SessionManager sessionManager)
    {
        mSessionManager = sessionManager;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement NavigationDrawerCallbacks.
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Needed so that onOptionsItemSelected gets the home-button taps the drawer toggle
        // handles.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mDrawerListView = new ListView(inflater.getContext());
        mDrawerListView.setBackgroundColor(0xFFFFFFFF);
        // Single choice, with the activated row layout, highlights the row that selectItem checks.
        mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Headings never arrive here, because the adapter reports them as disabled.
                selectItem(position);
            }
        });
        return mDrawerListView;
    }

    private static boolean isHeading(int position)
    {
        for (int heading : HEADINGS)
        {
            if (heading == position) return true;
        }
        return false;
    }

    /**
     * Must run after onCreateView, because it sets the adapter on mDrawerListView; the activity
     * must be an AppCompatActivity whose support action bar exists, or the action bar calls fail.
     */
    public void setUp(Activity activity, final LayoutInflater inflater, int fragmentId, DrawerLayout drawerLayout)
    {
        mFragmentContainerView = activity.findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        mDrawerToggle = new ActionBarDrawerToggle(activity, mDrawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Matches the toggle's indicator to the drawer's current open or closed state.
        mDrawerToggle.syncState();

        String[] items = getResources().getStringArray(R.array.navigation_items);
        mDrawerListView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_activated_1, items)
        {
            @Override
            public boolean isEnabled(int position)
            {
                return !isHeading(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // A fresh row is inflated each time instead of reusing convertView, so a heading's
                // bold font and background never carry over to an item row.
                TextView textView = (TextView) inflater.inflate(android.R.layout.simple_list_item_activated_1, parent, false);
                textView.setText(getItem(position));
                if (isHeading(position))
                {
                    textView.setTypeface(Typeface.DEFAULT_BOLD);
                    textView.setBackgroundResource(R.color.gray_background);
                }
                return textView;
            }
        });
    }

    /**
     * The activity may call this directly; each step is skipped while its field is unset, and a
     * heading position is not rejected here.
     */
    public void selectItem(int position)
    {
        if (mDrawerListView != null)
        {
            mDrawerListView.setItemChecked(position, true);
        }
        if (mDrawerLayout != null)
        {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null)
        {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    public void openDrawer()
    {
        // Only valid after setUp, which sets mDrawerLayout.
        mDrawerLayout.openDrawer(mFragmentContainerView);
    }

    public boolean isDrawerOpen()
    {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * false locks the drawer closed and hides its indicator; true unlocks it.
     */
    public void setDrawerState(boolean enabled)
    {
        // Does nothing before setUp; setUp sets mDrawerLayout and mDrawerToggle together, so the
        // toggle is set here too.
        if (mDrawerLayout == null) return;
        mDrawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mDrawerToggle.setDrawerIndicatorEnabled(enabled);
        mDrawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toggle consumes the home-button tap to open or close the drawer, and other items go
        // on to the default handling.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item))
        {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
