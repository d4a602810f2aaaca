/*
 * Shows a popup with a title, a message, a list of choice buttons and a cancel button, and reports
 * through a SelectionListAdapter either the chosen entry's index or a cancel. initialize must be
 * called before the view is created, because onViewCreated and the row adapter read the title,
 * message, list and callback that it stores. At attach the activity's current action bar states
 * are captured. At start they are replaced with states built from an empty title and two false
 * flags, and at detach the captured states are put back. Every tap, whether on cancel or on a
 * choice, passes through isDebounced, which shares one timestamp, so a tap less than a second
 * after the last accepted one is ignored.
 */
package com.syvivia.mobile.android.magneflex;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A fragment with a title, message and a selection list.
 * Fragments require an empty constructor.
 */
public class SelectionListPopupFragment extends Fragment {
    /**
     * Milliseconds, compared with differences of SystemClock.elapsedRealtime: a tap 999 ms after
     * the last accepted one is rejected, and one at 1000 ms is accepted.
     */
    private static long CLICK_DEBOUNCE_TIME = 1000;     // 1 sec debounce time

// Private Data Members
    private ActionBarStates mSavedActionBarStates = null;

// Protected Data Members
    protected String mTitle = "";
    protected String mMessage = "";
    /**
     * Must be set before the view is created, since getCount calls size() on it; the first value
     * of each pair is what onSelection receives.
     */
    protected ArrayList<Pair<Integer, String>> mSelectionList; // list of <selection index, selection title> pairs
    protected SelectionListAdapter mSelectionListAdapter = null;

    /**
     * Used only as the monitor object in isDebounced; it is created in onViewCreated and onResume,
     * and cleared in onStop.
     */
    private Handler mDebounceLock = null;
    /**
     * elapsedRealtime of the last accepted tap; starting at 0 lets the first tap through once the
     * device has been up for at least a second.
     */
    private long mLastClickTime = 0;

    public SelectionListPopupFragment() {
    }

    /**
     * Stores the given references as they are, with no copy, so later edits to selectionList by
     * the caller are seen by the adapter.
     */
    public void initialize(String title, String message, ArrayList<Pair<Integer, String>> selectionList,
                            SelectionListAdapter selectionListAdapter) {
        mTitle = title;
        mMessage = message;
        mSelectionList = selectionList;
        mSelectionListAdapter = selectionListAdapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_selection_list_popup, container, false);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mDebounceLock = new Handler(Looper.getMainLooper());

        // Set the selection list adapter view

        TextView titleTextView = (TextView) view.findViewById(R.id.titleTextView);
        TextView messageTextView = (TextView) view.findViewById(R.id.messageTextView);
        ListView selectionListView = (ListView) view.findViewById(R.id.selectionListView);
        Button cancelButton = (Button) view.findViewById(R.id.cancelButton);

        titleTextView.setText(mTitle);
        messageTextView.setText(mMessage);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A rejected tap returns without touching mLastClickTime, so repeated fast taps do
                // not extend the wait.
                if (isDebounced() == false)
                    return;

                if (mSelectionListAdapter != null)
                    mSelectionListAdapter.onCancelSelection();
            }
        });

        selectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (isDebounced() == false)
                    return;

                // Row positions index mSelectionList directly, because the row adapter reads the
                // same list in the same order.
                Pair selection = mSelectionList.get(position);
                if (selection == null)
                    return;

                if (mSelectionListAdapter != null) {
                    // The callback receives the pair's stored index, not the row position: the
                    // pair (7, "Red") at position 0 reports 7.
                    int selectionIndex = (int) selection.first;
                    mSelectionListAdapter.onSelection(selectionIndex);
                }
            }
        });

        SelectionListViewAdapter selectionListViewAdapter = new SelectionListViewAdapter();
        selectionListView.setAdapter(selectionListViewAdapter);
        selectionListViewAdapter.notifyDataSetChanged();
        // Runs after setAdapter, so the height is worked out from the rows that will be shown.
        resetListViewHeight(selectionListView, selectionListViewAdapter);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Captured here, before onStart overwrites the states, so onDetach can put back what the
        // activity had before the popup.
        saveActionBarStates();
    }

    @Override
    public void onDetach() {
        // Restoring before super.onDetach keeps getActivity non-null while the saved states are
        // applied.
        restoreActionBarStates();
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        updateActionBarStates();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replaces the handler made in onViewCreated; onStop clears its pending messages and drops
        // it.
        mDebounceLock = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onStop() {
        super.onStop();
        mDebounceLock.removeCallbacksAndMessages(null);
        mDebounceLock = null;
    }

    public void updateActionBarStates() {
        // The cast requires the host to be MainActivity; any other activity throws
        // ClassCastException.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            ActionBarStates states = new ActionBarStates("", false, false);
            activity.updateActionBarStates(states);
        }
    }

    public void saveActionBarStates() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            mSavedActionBarStates = activity.getActionBarStates();
        }
    }

    public void restoreActionBarStates() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.updateActionBarStates(mSavedActionBarStates);
        }
    }

    /**
     * Sets the list's height to the sum of its rows so that every row is laid out at once. Each
     * row is measured with no size limit, and a divider is added between each pair of rows. Three
     * rows of 48 px with a 2 px divider give 144 + 2 × 2 = 148.
     */
    protected void resetListViewHeight(ListView listView, SelectionListViewAdapter listAdapter) {
        if (listAdapter == null) {
            return;
        }

        int itemCount = listAdapter.getCount();
        int totalHeight = 0;

        for (int index = 0; index < itemCount; index++) {
            // A null convertView makes getView inflate a fresh row for each measurement rather
            // than reuse one.
            View listItem = listAdapter.getView(index, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        int dividerHeight = listView.getDividerHeight();

        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        // With no items there is no divider either, so the height is 0.
        layoutParams.height = totalHeight + (dividerHeight * Math.max(itemCount - 1, 0));
        listView.setLayoutParams(layoutParams);
        listView.requestLayout();
    }

    private class SelectionListViewAdapter extends BaseAdapter {
        private LayoutInflater mInflator;

        public SelectionListViewAdapter() {
            super();
            // Reads the activity at construction, so the adapter can only be built while the
            // fragment is attached.
            mInflator = SelectionListPopupFragment.this.getActivity().getLayoutInflater();
        }

        @Override
        public int getCount()
        {
            return mSelectionList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mSelectionList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // General ListView optimization code.
            if (convertView == null) {
                // Recycled rows skip inflation and are rebound below.
                convertView = mInflator.inflate(R.layout.button_item, null);
            }

            Button selectionButton = (Button) convertView.findViewById(R.id.selectionButton);

            if (selectionButton != null) {
                Pair selection = mSelectionList.get(position);
                int selectionIndex = (int) selection.first;
                String selectionName = (String) selection.second;

                // The index is kept on the button and read back when it is touched, so a recycled
                // button reports the row it is currently bound to.
                selectionButton.setTag(selectionIndex);
                selectionButton.setText(selectionName);

                // A touch listener that returns true consumes every event, so the button's own
                // click handling and the row click listener never fire for these rows. ACTION_UP
                // reports a selection only when the finger is still over the button (within the
                // touch slop, as a click) and past the debounce time.
                selectionButton.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        int selectionIndex = (int) v.getTag();
                        // Slop is in pixels scaled for the screen, letting the finger drift
                        // slightly past the button's edges and still count.
                        int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                        boolean over = (event.getX() >= -slop) && (event.getY() >= -slop)
                                && (event.getX() < v.getWidth() + slop) && (event.getY() < v.getHeight() + slop);

                        if (event.getAction() == MotionEvent.ACTION_UP && over && isDebounced()) {
                            if (mSelectionListAdapter != null)
                                mSelectionListAdapter.onSelection(selectionIndex);
                        }

                        return true;
                    }
                });
            }
            return convertView;
        }
    }

    /**
     * Accepts a tap only if at least CLICK_DEBOUNCE_TIME has passed since the last accepted one,
     * and records the current time when it accepts. With an accepted tap at 5000 ms, a tap at 5600
     * returns false and leaves the stamp at 5000. A tap at 6000 returns true and moves the stamp
     * to 6000.
     */
    private boolean isDebounced() {
        boolean debounced = true;

        synchronized (mDebounceLock) {
            if ((SystemClock.elapsedRealtime() - mLastClickTime) < CLICK_DEBOUNCE_TIME)
                debounced = false;
        }

        if (debounced) {
            mLastClickTime = SystemClock.elapsedRealtime();
        }

        return debounced;
    }
}
