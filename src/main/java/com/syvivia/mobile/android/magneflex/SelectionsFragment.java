/*
 * Shows a message and a list of named selection items, each with a checkbox, and writes every
 * checkbox change back to its item before reporting it to a SelectionAdapter with the row index.
 * initialize must run before onCreateView, because the row adapter is built there over the list it
 * receives. While resumed, the activity gets action bar states built from the title and two true
 * flags. The states captured at attach are restored at detach. Tapping a row's name flips its
 * checkbox, which goes through the same change listener as a direct tap.
 */
package com.syvivia.mobile.android.magneflex;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Fragments require an empty constructor.
 */
public class SelectionsFragment extends Fragment {
    private ActionBarStates mSavedActionBarStates = null;
    /**
     * These defaults are shown only if initialize is never called.
     */
    private String mTitle = "Function";
    private String mMessage = "Selections";

    protected TextView mMessageTextView;
    protected ListView mSelectionListView;
    protected SelectionAdapter mSelectionAdapter;
    /**
     * The adapter holds this same list, so a caller's edits to its items show up after
     * updateListView.
     */
    protected ArrayList<SelectionItem> mSelectionItemList;
    protected SelectionItemAdapter mSelectionItemAdapter;

    public SelectionsFragment() {
        // Required empty public constructor
    }

    public void initialize(String title, String message, SelectionAdapter selectionAdapter,
                            ArrayList<SelectionItem> selectionItemList) {
        mTitle = title;
        mMessage = message;
        mSelectionAdapter = selectionAdapter;
        mSelectionItemList = selectionItemList;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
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
        // Reapplied on each resume, so the title returns after another screen has changed the
        // action bar.
        updateActionBarStates();
    }

    public void updateActionBarStates() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            ActionBarStates states = new ActionBarStates(mTitle, true, true);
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_selections, container, false);

        mMessageTextView = (TextView) view.findViewById(R.id.textViewMessage);
        mMessageTextView.setText(mMessage);

        mSelectionListView = (ListView) view.findViewById(R.id.listViewSelections);
        // The adapter keeps its own reference to the list, so a later initialize call changes this
        // field but not the rows shown.
        mSelectionItemAdapter = new SelectionItemAdapter(mSelectionItemList);
        mSelectionListView.setAdapter(mSelectionItemAdapter);

        updateListView();
        return view;
    }

    private class SelectionItemAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ArrayList<SelectionItem> mSelectionItemList;

        public SelectionItemAdapter(ArrayList<SelectionItem> selectionItemList) {
            // Needs the fragment to be attached, which holds while onCreateView runs.
            mInflater = (LayoutInflater) SelectionsFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mSelectionItemList = selectionItemList;
        }

        public void updateView() {
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list shows zero rows rather than failing.
            return (mSelectionItemList != null) ? mSelectionItemList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns the boxed position, not the SelectionItem.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // General ListView optimization code.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.selection_item, null);
            }

            // For a null item the view is returned as it was inflated or recycled, with no
            // listeners bound.
            SelectionItem selectionItem = mSelectionItemList.get(position);
            if (selectionItem == null)
                return convertView;

            CheckBox selectionEnabledCheckBox = (CheckBox) convertView.findViewById(R.id.checkBoxSelectionEnabled);

            // Selection enabled check box listener
            if (selectionEnabledCheckBox != null) {
                // The position is read back when the box changes, so a recycled checkbox updates
                // the item of the row it now shows.
                selectionEnabledCheckBox.setTag(position); // save selection item index
                selectionEnabledCheckBox.setButtonDrawable(R.drawable.selection_checkbox);
                // The previous row's listener is dropped first, so setChecked on a recycled view
                // reports no change.
                selectionEnabledCheckBox.setOnCheckedChangeListener(null);
                selectionEnabledCheckBox.setChecked(selectionItem.getEnabled());
                selectionEnabledCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean enabled) {
                        int selectionIndex = (int) buttonView.getTag();
                        // The check guards against a position that is no longer in the list, for
                        // example after the list shrank since this row was bound.
                        if ((selectionIndex < 0) || (selectionIndex >= mSelectionItemList.size()))
                            return;

                        SelectionItem selectionItem = mSelectionItemList.get(selectionIndex);
                        if (selectionItem == null)
                            return;

                        // The item is changed in place before the callback runs, so
                        // onSelectionUpdate sees the new enabled value.
                        selectionItem.setEnabled(enabled);
                        if (mSelectionAdapter != null)
                            mSelectionAdapter.onSelectionUpdate(selectionIndex, selectionItem);
                    }
                });
            }

            TextView nameTextView = (TextView) convertView.findViewById(R.id.textViewSelectionName);

            // Selection name listener
            if (nameTextView != null) {
                // Tapping the name toggles the row's own checkbox. An unchecked box becomes
                // checked, onCheckedChanged then sets the item enabled, and
                // onSelectionUpdate(index, item) is called. The effect is the same as tapping the
                // box.
                nameTextView.setTag(selectionEnabledCheckBox); // save reference to selection enabled check box
                nameTextView.setText(selectionItem.getName());
                nameTextView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        CheckBox selectionEnabledCheckBox = (CheckBox) view.getTag();
                        if (selectionEnabledCheckBox == null)
                            return;

                        selectionEnabledCheckBox.setChecked(!selectionEnabledCheckBox.isChecked());
                    }
                });
            }

            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Does nothing until onCreateView has created the adapter, and after that it makes the list
     * rebind its rows from the current items.
     */
    public void updateListView() {
        if (mSelectionItemAdapter != null)
            mSelectionItemAdapter.updateView();
    }
}
