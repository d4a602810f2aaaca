/*
 * Security settings screen that lets the user set, change or remove an application passcode and a
 * function passcode, and choose which functions ask for the function passcode. Each click handler
 * records the intended operation in mSecurityAction and pushes a PasscodeFragment onto the back
 * stack, with this fragment as its callback. The PasscodeAdapter callbacks read that field to
 * decide which passcode to check or save, reset it to NONE and pop the passcode screen. Choosing
 * functions needs a verified function passcode; it then pushes a SelectionsFragment whose changes
 * come back through onSelectionUpdate, and initialize must supply the SessionManager before the
 * view is created.
 */
package com.syvivia.mobile.android.magneflex;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class SecurityFragment extends Fragment implements
    PasscodeAdapter, SelectionAdapter
{
    private TextView mPasscodeStatusTextView;

    /**
     * Each action has two views that share one listener and are enabled or greyed out together.
     */
    private TextView mSetPasscodeTextView;
    private TextView mSetPasscodeTextView2;
    private TextView mRemovePasscodeTextView;
    private TextView mRemovePasscodeTextView2;

    private TextView mSetFunctionPasscodeTextView;
    private TextView mSetFunctionPasscodeTextView2;
    private TextView mRemoveFunctionPasscodeTextView;
    private TextView mRemoveFunctionPasscodeTextView2;

    private TextView mSetFunctionTextView;
    private TextView mSetFunctionTextView2;

    /**
     * Set only by showFunctionSelections and saved whole on every onSelectionUpdate; null until
     * the function selections have first been shown.
     */
    private ArrayList<SelectionItem> mSelectionItemList;

    private String mTitle = "Security";

    private SessionManager mSessionManager;

    /**
     * Pending operation for the passcode screen now on top, set just before each PasscodeFragment
     * is started and reset to NONE once handled or cancelled; in NONE, onPasscodeVerify returns
     * false and onPasscodeUpdate saves nothing.
     */
    private SecurityAction mSecurityAction = SecurityAction.NONE;

    /**
     * APP_ values target the application passcode, FUNCTION_PASSCODE_ values the function
     * passcode, and FUNCTION_SELECTIONS puts the selection screen behind function passcode
     * verification.
     */
    private enum SecurityAction
    {
        NONE,
        APP_PASSCODE_SET,
        APP_PASSCODE_CHANGE,
        APP_PASSCODE_REMOVE,
        FUNCTION_PASSCODE_SET,
        FUNCTION_PASSCODE_CHANGE,
        FUNCTION_PASSCODE_REMOVE,
        FUNCTION_SELECTIONS
    }

    public SecurityFragment()
    {
        super();
    }

    /**
     * Must be called before the view is created, because onCreateView reads the session manager
     * through the status updates and every click handler uses it.
     */
    public void initialize(SessionManager sessionManager)
    {
        mSessionManager = sessionManager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Refreshes the action bar each time this screen resumes, including when it comes back
        // after the passcode or selections screen is popped.
        updateActionBarStates();
    }

    public void updateActionBarStates()
    {
        MainActivity mainActivity = (MainActivity) getActivity();

        // getActivity is null while the fragment is not attached, and the action bar is then left
        // unchanged.
        if(mainActivity != null) {
            ActionBarStates actionBarStates = new ActionBarStates(
                mTitle, false, true);

            mainActivity.updateActionBarStates(actionBarStates);
        }
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(
            R.layout.fragment_security, container, false);

        mPasscodeStatusTextView = (TextView)
            rootView.findViewById(R.id.textViewPasscodeStatus);

        mSetPasscodeTextView = (TextView)
            rootView.findViewById(R.id.textViewSetPasscode);
        mSetPasscodeTextView2 = (TextView)
            rootView.findViewById(R.id.textViewSetPasscode2);

        mRemovePasscodeTextView = (TextView)
            rootView.findViewById(R.id.textViewRemovePasscode);
        mRemovePasscodeTextView2 = (TextView)
            rootView.findViewById(R.id.textViewRemovePasscode2);

        mSetFunctionPasscodeTextView = (TextView)
            rootView.findViewById(R.id.textViewSetFunctionPasscode);
        mSetFunctionPasscodeTextView2 = (TextView)
            rootView.findViewById(R.id.textViewSetFunctionPasscode2);

        mRemoveFunctionPasscodeTextView = (TextView)
            rootView.findViewById(R.id.textViewRemoveFunctionPasscode);
        mRemoveFunctionPasscodeTextView2 = (TextView)
            rootView.findViewById(R.id.textViewRemoveFunctionPasscode2);

        mSetFunctionTextView = (TextView)
            rootView.findViewById(R.id.textViewSetFunction);
        mSetFunctionTextView2 = (TextView)
                rootView.findViewById(R.id.textViewSetFunction2);

        View.OnClickListener setPasscodeOnClickListener =
            new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The same control sets a first passcode or changes the existing one, chosen at
                // click time from the stored state.
                if(hasPasscode()) {
                    changePasscode();
                } else {
                    setPasscode();
                }
            }};

        mSetPasscodeTextView.setOnClickListener(setPasscodeOnClickListener);
        mSetPasscodeTextView2.setOnClickListener(setPasscodeOnClickListener);

        View.OnClickListener removePasscodeOnClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    removePasscode();
                }};

        mRemovePasscodeTextView.setOnClickListener(removePasscodeOnClickListener);
        mRemovePasscodeTextView2.setOnClickListener(removePasscodeOnClickListener);

        View.OnClickListener setFunctionPasscodeOnClickListener =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // Unlike the application passcode, whose presence is read from
                        // ApplicationSettings, this state comes from the PasscodeManager.
                        PasscodeManager passcodeManager = mSessionManager.getPasscodeManager();
                        if(passcodeManager.hasFunctionPasscode()) {
                            changeFunctionPasscode();
                        } else {
                            setFunctionPasscode();
                        }
                    }};

        mSetFunctionPasscodeTextView.setOnClickListener(setFunctionPasscodeOnClickListener);
        mSetFunctionPasscodeTextView2.setOnClickListener(setFunctionPasscodeOnClickListener);

        View.OnClickListener removeFunctionPasscodeOnClickListener =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        removeFunctionPasscode();
                    }};

        mRemoveFunctionPasscodeTextView.setOnClickListener(removeFunctionPasscodeOnClickListener);
        mRemoveFunctionPasscodeTextView2.setOnClickListener(removeFunctionPasscodeOnClickListener);

        View.OnClickListener setFunctionOnClickListener =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        setFunctions();
                    }
                };

        mSetFunctionTextView.setOnClickListener(setFunctionOnClickListener);
        mSetFunctionTextView2.setOnClickListener(setFunctionOnClickListener);

        // Runs after all listeners are attached because setOnClickListener makes a view clickable
        // again, so the status updates must run last to leave the remove and function selection
        // views unclickable when no passcode exists.
        updatePasscodeStatus();
        updateFunctionPasscodeStatus();

        return rootView;
    }

    /**
     * True only for a non-null, non-empty stored passcode, so a stored empty string counts the
     * same as no passcode.
     */
    protected boolean hasPasscode()
    {
        ApplicationSettings applicationSettings =
            mSessionManager.getApplicationSettings();

        return applicationSettings.mPasscode != null &&
            !applicationSettings.mPasscode.isEmpty();
    }

    /**
     * Relabels the set control and enables or greys out both remove views to match hasPasscode;
     * the views must already exist from onCreateView.
     */
    protected void updatePasscodeStatus()
    {
        if(hasPasscode()) {
            mPasscodeStatusTextView.setText("Passcode is On");
            mSetPasscodeTextView.setText("Change Application Passcode");

            // Opaque dark text marks an enabled control and light grey a disabled one, both here
            // and in updateFunctionPasscodeStatus.
            mRemovePasscodeTextView.setTextColor(0xff222222);
            mRemovePasscodeTextView.setClickable(true);
            mRemovePasscodeTextView2.setTextColor(0xff222222);
            mRemovePasscodeTextView2.setClickable(true);
        } else {
            mPasscodeStatusTextView.setText("Passcode is Off");
            mSetPasscodeTextView.setText("Set Application Passcode");

            mRemovePasscodeTextView.setTextColor(0xffcccccc);
            mRemovePasscodeTextView.setClickable(false);
            mRemovePasscodeTextView2.setTextColor(0xffcccccc);
            mRemovePasscodeTextView2.setClickable(false);
        }
    }

    /**
     * Works like updatePasscodeStatus for the function passcode, and also enables the function
     * selection views only when a function passcode exists.
     */
    protected void updateFunctionPasscodeStatus()
    {
        PasscodeManager passcodeManager = mSessionManager.getPasscodeManager();

        if(passcodeManager.hasFunctionPasscode()) {
            mSetFunctionPasscodeTextView.setText("Change Function Passcode");

            mRemoveFunctionPasscodeTextView.setTextColor(0xff222222);
            mRemoveFunctionPasscodeTextView.setClickable(true);
            mRemoveFunctionPasscodeTextView2.setTextColor(0xff222222);
            mRemoveFunctionPasscodeTextView2.setClickable(true);

            mSetFunctionTextView.setTextColor(0xff222222);
            mSetFunctionTextView.setClickable(true);
            mSetFunctionTextView2.setTextColor(0xff222222);
            mSetFunctionTextView2.setClickable(true);
        } else {
            mSetFunctionPasscodeTextView.setText("Set Function Passcode");

            mRemoveFunctionPasscodeTextView.setTextColor(0xffcccccc);
            mRemoveFunctionPasscodeTextView.setClickable(false);
            mRemoveFunctionPasscodeTextView2.setTextColor(0xffcccccc);
            mRemoveFunctionPasscodeTextView2.setClickable(false);

            mSetFunctionTextView.setTextColor(0xffcccccc);
            mSetFunctionTextView.setClickable(false);
            mSetFunctionTextView2.setTextColor(0xffcccccc);
            mSetFunctionTextView2.setClickable(false);
        }
    }

    /* -------------------------------------------------
     * PasscodeAdapter interface
     * ------------------------------------------------- */
    @Override
    public boolean onPasscodeVerify(String passcode)
    {
        // Checks against the application passcode for an app change or removal, and against the
        // function passcode for a function change, removal or selection; for either SET action or
        // NONE nothing is checked and the result is false.
        boolean isVerified = false;

        if(mSecurityAction == SecurityAction.APP_PASSCODE_CHANGE ||
           mSecurityAction == SecurityAction.APP_PASSCODE_REMOVE) {
            isVerified = mSessionManager.getPasscodeManager().verifyPasscode(passcode);
        } else if(mSecurityAction == SecurityAction.FUNCTION_PASSCODE_CHANGE ||
                  mSecurityAction == SecurityAction.FUNCTION_PASSCODE_REMOVE ||
                  mSecurityAction == SecurityAction.FUNCTION_SELECTIONS) {
            isVerified = mSessionManager.getPasscodeManager().verifyFunctionPasscode(passcode);
        }

        return isVerified;
    }

    @Override
    public void onPasscodeUpdate(String passcode)
    {
        // Saves the new code to the passcode the pending action targets, refreshes that status and
        // pops the passcode screen; any other action saves nothing and does not pop, yet the
        // action is still reset below.
        switch (mSecurityAction) {
        case APP_PASSCODE_SET:
        case APP_PASSCODE_CHANGE:
            mSessionManager.getPasscodeManager().savePasscode(passcode);
            updatePasscodeStatus();
            popPasscodeFragment();
            break;
        case FUNCTION_PASSCODE_SET:
        case FUNCTION_PASSCODE_CHANGE:
            mSessionManager.getPasscodeManager().saveFunctionPasscode(passcode);
            updateFunctionPasscodeStatus();
            popPasscodeFragment();
            break;
        default:
            break;
        }

        mSecurityAction = SecurityAction.NONE;
    }

    @Override
    public void onPasscodeVerified()
    {
        // Runs once the entered code is accepted; a removal stores an empty passcode and refreshes
        // the matching status views.
        switch (mSecurityAction) {
        case APP_PASSCODE_REMOVE:
            mSessionManager.getPasscodeManager().savePasscode("");
            updatePasscodeStatus();
            mSecurityAction = SecurityAction.NONE;
            break;
        case FUNCTION_PASSCODE_REMOVE:
            mSessionManager.getPasscodeManager().saveFunctionPasscode("");
            updateFunctionPasscodeStatus();
            mSecurityAction = SecurityAction.NONE;
            break;
        case FUNCTION_SELECTIONS:
            // Reset here because the selections screen opens later. The 100 ms delayed post runs
            // showFunctionSelections after popPasscodeFragment below has requested the
            // asynchronous pop, so the selections screen replaces the restored security screen
            // instead of being removed by that pop.
            mSecurityAction = SecurityAction.NONE;
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    showFunctionSelections();
                }}, 100);

            break;
        default:
            break;
        }

        // Pops the passcode screen for every action, NONE included.
        popPasscodeFragment();
    }

    @Override
    public void onPasscodeCancelled()
    {
        // Cancelling drops the pending action without saving anything.
        mSecurityAction = SecurityAction.NONE;

        popPasscodeFragment();
    }

    /* -------------------------------------------------
     * SelectionAdapter interface
     * ------------------------------------------------- */
    @Override
    public void onSelectionUpdate(int selectedID, SelectionItem selectionItem)
    {
        Log.i("Selection Changed for ",
            selectionItem.getName() + "[" + selectedID + "]=" +
            selectionItem.getEnabled());

        // Saves the whole list that showFunctionSelections handed to the selections screen, not
        // only the reported item, so all entries are written together.
        mSessionManager.getPasscodeManager().saveFunctionSelections(mSelectionItemList);
    }

    protected void popPasscodeFragment()
    {
        // Pops the top back stack entry, which is the screen pushed by startPasscodeFragment;
        // popBackStack is asynchronous, so the pop happens on a later main-thread pass.
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        if(fragmentManager != null) {
            fragmentManager.popBackStack();
        }
    }

    protected void startPasscodeFragment(
        PasscodeFragment.PasscodeAction passcodeAction,
        String message)
    {
        // This fragment is passed as the PasscodeAdapter, so the entered code is reported back to
        // the callbacks above.
        PasscodeFragment passcodeFragment = new PasscodeFragment();
        passcodeFragment.initialize(
            this, passcodeAction, true, message);

        FragmentManager fragmentManager = getActivity().getFragmentManager();

        // Replacing the container and adding to the back stack lets popPasscodeFragment restore
        // this screen; commitAllowingStateLoss commits even after the activity state has been
        // saved, and the transaction can then be lost from that saved state.
        fragmentManager
            .beginTransaction()
            .replace(R.id.container, passcodeFragment)
            .addToBackStack("PasscodeFragment")
            .commitAllowingStateLoss();
    }

    /**
     * Each entry method records its action before starting the passcode screen, because the
     * callbacks read mSecurityAction as soon as that screen reports.
     */
    protected void setPasscode()
    {
        mSecurityAction = SecurityAction.APP_PASSCODE_SET;

        startPasscodeFragment(
            PasscodeFragment.PasscodeAction.PASSCODE_SET, "");
    }

    protected void changePasscode()
    {
        mSecurityAction = SecurityAction.APP_PASSCODE_CHANGE;

        startPasscodeFragment(
            PasscodeFragment.PasscodeAction.PASSCODE_CHANGE, "");
    }

    /**
     * Removal only verifies the current code; success arrives in onPasscodeVerified, which then
     * clears the passcode.
     */
    protected void removePasscode()
    {
        mSecurityAction = SecurityAction.APP_PASSCODE_REMOVE;

        startPasscodeFragment(
            PasscodeFragment.PasscodeAction.PASSCODE_VERIFY_REMOVE, "");
    }

    protected void setFunctionPasscode()
    {
        mSecurityAction = SecurityAction.FUNCTION_PASSCODE_SET;

        startPasscodeFragment(
            PasscodeFragment.PasscodeAction.PASSCODE_SET,
            "Create Your Function Passcode");
    }

    protected void changeFunctionPasscode()
    {
        mSecurityAction = SecurityAction.FUNCTION_PASSCODE_CHANGE;

        startPasscodeFragment(
            PasscodeFragment.PasscodeAction.PASSCODE_CHANGE,
            "Enter Function Passcode to Unlock");
    }

    protected void removeFunctionPasscode()
    {
        mSecurityAction = SecurityAction.FUNCTION_PASSCODE_REMOVE;

        startPasscodeFragment(
            PasscodeFragment.PasscodeAction.PASSCODE_VERIFY,
            "Enter Function Passcode to Unlock");
    }

    /**
     * Only verifies the function passcode here; the selection screen opens from
     * onPasscodeVerified.
     */
    protected void setFunctions()
    {
        mSecurityAction = SecurityAction.FUNCTION_SELECTIONS;

        startPasscodeFragment(
            PasscodeFragment.PasscodeAction.PASSCODE_VERIFY,
            "Enter Function Passcode to Unlock");
    }

    /**
     * Loads the current selections, keeps them for onSelectionUpdate and shows them with this
     * fragment as the SelectionAdapter, pushed on the back stack like the passcode screen.
     */
    protected void showFunctionSelections()
    {
        PasscodeManager passcodeManager = mSessionManager.getPasscodeManager();

        mSelectionItemList = passcodeManager.getFunctionSelectionList();

        SelectionsFragment selectionsFragment = new SelectionsFragment();
        selectionsFragment.initialize("Function Security", "Function to Prompt",
            this, mSelectionItemList);

        FragmentManager fragmentManager = getActivity().getFragmentManager();

        fragmentManager
           .beginTransaction()
           .replace(R.id.container, selectionsFragment)
           .addToBackStack("SelectionsFragment")
           .commitAllowingStateLoss();
    }
}
