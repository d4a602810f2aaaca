/*
 * Lets the user pick between the default printer and a STAR printer through two check boxes, and
 * stores the pick through the session's SettingsManager. initialize must supply the SessionManager
 * before the fragment resumes, because onResume and every listener read settings through it.
 * onResume applies the stored printer type with mSetup raised, so the listeners still flip the
 * opposite box but neither save nor open the device picker. Selecting STAR when no address is
 * stored, or tapping the STAR label or summary while STAR is checked, opens the STAR Bluetooth
 * device screen after a short delay.
 */
package com.syvivia.mobile.android.magneflex;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class SetPrinterFragment extends Fragment {

    private SessionManager mSessionManager;

    /**
     * Raised while a listener for a checked box unchecks the other box; that box's listener then
     * returns at once instead of flipping the first box back. An unchecked box checks the other
     * box without it, so the other box's listener saves that type as a tap on it would.
     */
    private boolean mCheckBoxChanging = false;
    private CheckBox mDefaultPrinterCheckBox;
    private CheckBox mStarPrinterCheckBox;
    private TextView mStarPrinterSummaryTextView;
    /**
     * Raised only while onResume restores the stored state, so restoring a box does not save
     * settings again or open the device picker.
     */
    private boolean mSetup = false;

    public SetPrinterFragment() {
    }

    public void initialize(SessionManager sessionManager) {
        mSessionManager = sessionManager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_set_printer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        TextView defaultPrinterTextView = (TextView) view.findViewById(R.id.textViewDefaultPrinter);
        TextView starPrinterTextView = (TextView) view.findViewById(R.id.textViewStarPrinter);

        mStarPrinterSummaryTextView = (TextView) view.findViewById(R.id.textViewStarPrinterSummary);

        mDefaultPrinterCheckBox = (CheckBox) view.findViewById(R.id.checkBoxDefaultPrinter);
        mStarPrinterCheckBox = (CheckBox) view.findViewById(R.id.checkBoxStarPrinter);

        // The two check boxes are mutually exclusive; mCheckBoxChanging guards against re-entrant updates.
        mDefaultPrinterCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!mCheckBoxChanging)
                {
                    mCheckBoxChanging = isChecked;
                    // Unchecking Default checks STAR through its listener, which saves STAR and
                    // opens the picker when no address is stored.
                    mStarPrinterCheckBox.setChecked(!isChecked);
                    mCheckBoxChanging = false;

                    // Saves only when this box becomes checked; a restore in onResume writes
                    // nothing.
                    if (!mSetup && isChecked) { selectDefaultPrinter(); }
                }
            }
        });

        mStarPrinterCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!mCheckBoxChanging)
                {
                    mCheckBoxChanging = isChecked;
                    mDefaultPrinterCheckBox.setChecked(!isChecked);
                    mCheckBoxChanging = false;

                    if (!mSetup && isChecked)
                    {
                        selectStarPrinter();
                        // After the STAR type is saved, an empty stored address opens the picker;
                        // an address that is already stored is kept and no picker appears.
                        if (mSessionManager.getApplicationSettings().mPrinterAddress.isEmpty()) { showStarPrinters(); }
                    }
                }
            }
        });

        defaultPrinterTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Shared by the STAR label and its summary text; a tap does nothing unless STAR is
        // currently checked.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mStarPrinterCheckBox.isChecked())
                {
                    showStarPrinters();
                }
            }
        };

        starPrinterTextView.setOnClickListener(listener);
        mStarPrinterSummaryTextView.setOnClickListener(listener);
    }

    @Override
    public void onResume() {

        super.onResume();

        ApplicationSettings applicationSettings = mSessionManager.getApplicationSettings();

        // Any stored value other than "DEFAULT" selects STAR, including the empty value
        // LoadSettings returns when no printer was ever saved.
        if ("DEFAULT".equals(applicationSettings.mPrinterType))
        {
            mSetup = true;
            mDefaultPrinterCheckBox.setChecked(true);
            mSetup = false;
        }
        else
        {
            mSetup = true;
            mStarPrinterCheckBox.setChecked(true);
            mSetup = false;

            // Shows the stored STAR address; only this branch writes the summary.
            if (mStarPrinterSummaryTextView != null) { mStarPrinterSummaryTextView.setText(applicationSettings.mPrinterAddress); }
        }
    }

    /**
     * Changes only the type on the shared ApplicationSettings object, but SaveSettings rewrites
     * every settings group, not just the printer group.
     */
    protected void selectDefaultPrinter()
    {
        ApplicationSettings applicationSettings = mSessionManager.getApplicationSettings();

        applicationSettings.mPrinterType = "DEFAULT";

        SettingsManager settingsManager = mSessionManager.getSettingsManager();
        settingsManager.SaveSettings();
    }

    protected void selectStarPrinter()
    {
        ApplicationSettings applicationSettings = mSessionManager.getApplicationSettings();

        if (applicationSettings.mPrinterType != "STAR")
        {
            applicationSettings.mPrinterType = "STAR";

            SettingsManager settingsManager = mSessionManager.getSettingsManager();
            settingsManager.SaveSettings();
        }
    }

    protected void showStarPrinters()
    {
        // A no-argument Handler posts to the Looper of the creating thread; callers here run in UI
        // click or check callbacks, so the runnable runs on that thread 200 ms later.
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSessionManager.showSTARBluetoothDeviceFragment();
            }
        }, 200);

    }
}
