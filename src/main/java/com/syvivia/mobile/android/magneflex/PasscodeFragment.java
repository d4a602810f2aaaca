/*
 * Shows a four-digit PIN pad and runs one of four passcode flows: unlock, verify before removal,
 * set a new passcode, or change one after checking the old. A step counter picks which of three
 * buffers the keys fill. On the fourth digit keyEntered asks the PasscodeAdapter to verify, moves
 * to the next step, or compares the new entry with its repeat and passes a match to the adapter.
 * Wrong entries shake the dots and vibrate. While attached, the fragment replaces the host
 * MainActivity's action bar states and puts them back on detach.
 */
package com.syvivia.mobile.android.magneflex;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PasscodeFragment extends Fragment
{
	public enum PasscodeAction
	{
		PASSCODE_SET,
		PASSCODE_CHANGE,
		PASSCODE_VERIFY_REMOVE,
		PASSCODE_VERIFY;
	}

	private static String mTitle = "Passcode";

    private LinearLayout mPINContainer;
    private CheckBox mPIN1CheckBox, mPIN2CheckBox, mPIN3CheckBox, mPIN4CheckBox;
    private Button mNum1Button, mNum2Button, mNum3Button, mNum4Button, mNum5Button, mNum6Button, mNum7Button, mNum8Button, mNum9Button, mNum0Button;
    private TextView mCancelDeleteTextView, mHintTextVieW, mTitleTextVieW;

	/**
	 * Chosen flow; reset, updateTitleHint and keyEntered all branch on it.
	 */
	private PasscodeAction mPasscodeAction;
    /**
     * When false, an empty entry shows no Cancel label and pressing the cancel/delete key does
     * nothing.
     */
    private boolean mCancellable;
    private PasscodeAdapter mPasscodeAdapter;

    /**
     * Digits per passcode; completedPIN fires once the active buffer reaches this length, and the
     * display has one checkbox per digit.
     */
    private static int PIN_LENGTH = 4;
    /**
     * Entry step: 0 fills mCurrentPIN (the existing passcode), 1 fills mNewPIN, 2 fills mNewPIN2
     * (the confirmation).
     */
    private int mPINCount;
    private String mCurrentPIN;
    private String mNewPIN;
    private String mNewPIN2;

    // Tracking of ActionBar states
    private ActionBarStates mSavedActionBarStates = null;

    /**
     * Hint passed in by reset; updateTitleHint only uses it at step 2 or in the PASSCODE_VERIFY
     * flow, and null or empty falls back to the default hint.
     */
    private String mFirstHint = "";

	/**
	 * Must run before onViewCreated, because reset there reads the action and first hint; with no
	 * action set, step 0 is used and no title or hint is written.
	 */
	public void initialize(PasscodeAdapter adapter, PasscodeAction passcodeAction, boolean cancellable, String firstHint)
	{
		mPasscodeAdapter = adapter;
		mPasscodeAction = passcodeAction;
        mCancellable = cancellable;
        mFirstHint = firstHint;
	}

    @Override
    public void onAttach (Activity activity)
    {
        // The states are captured here, before onStart replaces them, so onDetach has the caller's
        // title to restore.
        super.onAttach(activity);

        // Save the current action bar states for later
        saveActionBarStates();
    }

    @Override
    public void onDetach ()
    {
        FragmentManager fragmentManager = ((MainActivity) this.getActivity()).getFragmentManager();
        // Count of back stack entries; the last one, at idx - 1, is the one checked by name below.
        int idx = fragmentManager.getBackStackEntryCount();

        // Restore the previous action bar states, unless the top back stack entry is the passcode fragment
        if ((idx > 0) && (fragmentManager.getBackStackEntryAt(idx - 1).getName().equalsIgnoreCase(SessionManager.APPLICATION_PASSCODE_FRAGMENT_NAME)))
        {
            // Leaves the passcode screen's action bar states in place for the passcode entry on
            // top.
            super.onDetach();
            return;
        }

        // Restore the previous action bar states
        restoreActionBarStates();

        // Complete unloading of the fragment
        super.onDetach();
    }

    @Override
    public void onStart ()
    {
        super.onStart();

        // Initialize the action bar state
        updateActionBarStates();

        // Hide the on-screen keyboard
        hideKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Initialize the action bar state
        updateActionBarStates();
    }

    public void updateActionBarStates()
    {
	    String title = "";
	    boolean allowBack = false;
	    boolean allowDrawer = false;
        MainActivity mainActivity = (MainActivity)this.getActivity();

        if (mainActivity != null)
        {
            // An empty title with back and drawer both off while the pad is shown; called from
            // both onStart and onResume.
            ActionBarStates actionBarStates = new ActionBarStates(title, allowBack, allowDrawer);
            mainActivity.updateActionBarStates(actionBarStates);
        }
    }

    public void saveActionBarStates()
    {
        MainActivity mainActivity = (MainActivity)this.getActivity();
        if (mainActivity != null)
        {
            mSavedActionBarStates = mainActivity.getActionBarStates();
        }
    }

    public void restoreActionBarStates()
    {
        MainActivity mainActivity = (MainActivity)this.getActivity();
        if (mainActivity != null)
        {
            // Only the saved title comes back; back and drawer are set to true whatever they were
            // before, and mSavedActionBarStates must have been captured in onAttach.
            ActionBarStates actionBarStates = new ActionBarStates(mSavedActionBarStates.mTitle, true, true);
            mainActivity.updateActionBarStates(actionBarStates);
        }
    }

    public void hideKeyboard()
    {
        MainActivity mainActivity = (MainActivity)this.getActivity();

        if (mainActivity != null)
        {
            // Attempt to hide the on-screen keyboard
            InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null)
            {
                View focus = mainActivity.getCurrentFocus();
                if (focus != null)
                {
                    inputManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }
                else    // No edit text (focus) object found so close the input view with null window token
                {
                    // The same call is made with a null token when no view holds focus.
                    inputManager.hideSoftInputFromWindow(null, 0);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_passcode, container, false);

        boolean isLargeScreen = false;

        if (this.getActivity() != null)
        {
            isLargeScreen = isLargeScreen(getActivity().getApplicationContext());
        }

        return rootView;
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState)
    {
    	super.onViewCreated(view, savedInstanceState);

        // get the views
        mTitleTextVieW = (TextView) view.findViewById(R.id.textViewTitle);
        mPINContainer = (LinearLayout) view.findViewById(R.id.containerPIN);
        mPIN1CheckBox = (CheckBox) view.findViewById(R.id.checkboxPIN1);
        mPIN2CheckBox = (CheckBox) view.findViewById(R.id.checkboxPIN2);
        mPIN3CheckBox = (CheckBox) view.findViewById(R.id.checkboxPIN3);
        mPIN4CheckBox = (CheckBox) view.findViewById(R.id.checkboxPIN4);

        mHintTextVieW = (TextView) view.findViewById(R.id.textViewHint);

        mNum1Button = (Button) view.findViewById(R.id.buttonNum1);
        mNum2Button = (Button) view.findViewById(R.id.buttonNum2);
        mNum3Button = (Button) view.findViewById(R.id.buttonNum3);
        mNum4Button = (Button) view.findViewById(R.id.buttonNum4);
        mNum5Button = (Button) view.findViewById(R.id.buttonNum5);
        mNum6Button = (Button) view.findViewById(R.id.buttonNum6);
        mNum7Button = (Button) view.findViewById(R.id.buttonNum7);
        mNum8Button = (Button) view.findViewById(R.id.buttonNum8);
        mNum9Button = (Button) view.findViewById(R.id.buttonNum9);
        mNum0Button = (Button) view.findViewById(R.id.buttonNum0);

        mCancelDeleteTextView = (TextView) view.findViewById(R.id.textViewCancelDelete);

        // Update the number pad
        mNum1Button.setText(getNumKeySpannable("1", "   "));
        mNum2Button.setText(getNumKeySpannable("2", "ABC"));
        mNum3Button.setText(getNumKeySpannable("3", "DEF"));

        mNum4Button.setText(getNumKeySpannable("4", "GHI"));
        mNum5Button.setText(getNumKeySpannable("5", "JKL"));
        mNum6Button.setText(getNumKeySpannable("6", "MNO"));

        mNum7Button.setText(getNumKeySpannable("7", "PQRS"));
        mNum8Button.setText(getNumKeySpannable("8", "TUV"));
        mNum9Button.setText(getNumKeySpannable("9", "WXYZ"));

        mNum0Button.setText(getNumKeySpannable("0", "   "));

        // prepare to handle button event
        View.OnClickListener mouseClick = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // key
                if (v instanceof Button)
                {
                    // The digit comes from the button's tag, which must be a String, not from its
                    // displayed text.
                    String key = (String) ((Button) v).getTag();
                	keyEntered(key);
                }
            }
        };

        mNum1Button.setOnClickListener(mouseClick);
        mNum2Button.setOnClickListener(mouseClick);
        mNum3Button.setOnClickListener(mouseClick);

        mNum4Button.setOnClickListener(mouseClick);
        mNum5Button.setOnClickListener(mouseClick);
        mNum6Button.setOnClickListener(mouseClick);

        mNum7Button.setOnClickListener(mouseClick);
        mNum8Button.setOnClickListener(mouseClick);
        mNum9Button.setOnClickListener(mouseClick);

        mNum0Button.setOnClickListener(mouseClick);

        // prepare to handle button event
        View.OnClickListener cancelDeleteClick = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	cancelDeleteKeyEntered();
            }
        };

        mCancelDeleteTextView.setOnClickListener(cancelDeleteClick);

        // Sets the starting step, hint and dot display once all views are bound.
        reset();
    }

    public static boolean isLargeScreen(Context context)
    {
        // Masks the size bits out of screenLayout; LARGE and XLARGE both pass, so a large screen
        // returns true here but false from isXLargeScreen.
        return ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    public static boolean isXLargeScreen(Context context)
    {
        return ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        boolean isLargeScreen = false;

        if (this.getActivity() != null)
        {
            isLargeScreen = isLargeScreen(getActivity().getApplicationContext());
        }

        super.onConfigurationChanged(newConfig);
    }

    protected SpannableStringBuilder getNumKeySpannable(String number, String details)
    {
        SpannableStringBuilder spannableBuilder = new SpannableStringBuilder();

        // prepare strings
        spannableBuilder.append(number + "\n" + details);

        // Index 0 is the digit and index 1 the newline, so the letters start at 2; for "7" and
        // "PQRS" the text is "7\nPQRS" and indices 2 to 6 are drawn at 0.3 size.
        spannableBuilder.setSpan(new RelativeSizeSpan(1.0f), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        if ((details != null) && (details.isEmpty() == false))
        {
            // The three-space strings for 1 and 0 are not empty, so they get the small span as
            // well.
            spannableBuilder.setSpan(new RelativeSizeSpan(0.3f), 2, (2 + details.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannableBuilder;
    }

    protected void reset()
    {
        // clear current PIN entry
        mPINCount = 0;
        mCurrentPIN = "";
        mNewPIN = "";
        mNewPIN2 = "";

        // determine the action of the passcode screen
    	if (mPasscodeAction == PasscodeAction.PASSCODE_SET)
    	{
    		// Setting a passcode has no old one to check, so it starts at the new-passcode step;
    		// all other flows start at step 0 by verifying.
    		mPINCount = 1;
    	}
    	else
    	{
    		mPINCount = 0;
    	}

        // update title, hint messages and PIN display
        updateTitleHint(mFirstHint);
        updatePINDisplay();
    }

    protected int getPINLength()
    {
    	// An unknown step yields 0, which makes the pad treat the entry as empty.
    	int PINLength = 0;

    	if (mPINCount == 0)
    	{
    		PINLength = mCurrentPIN.length();
    	}
    	else if (mPINCount == 1)
    	{
    		PINLength = mNewPIN.length();
    	}
    	else if (mPINCount == 2)
    	{
    		PINLength = mNewPIN2.length();
    	}

    	return PINLength;
    }

    protected boolean completedPIN()
    {
    	// Uses >= so a buffer that grows past four digits still counts as complete.
    	return (getPINLength() >= PIN_LENGTH);
    }

    protected void keyEntered(String key)
    {
    	if (mPINCount == 0)
    	{
    		// Keys go only to the buffer of the current step; the other buffers keep their
    		// contents until reset.
    		mCurrentPIN += key;
    	}
    	else if (mPINCount == 1)
    	{
    		mNewPIN += key;
    	}
    	else if (mPINCount == 2)
    	{
    		mNewPIN2 += key;
    	}

    	// Show the new state of the PIN entered
    	updatePINDisplay();

        // Check to see if the last digit was just entered
        if (completedPIN())
        {
        	if (mPINCount == 0)
        	{
                if (mPasscodeAdapter != null)
                {
        			// On a failed check (the else branch below) the buffer is cleared and the hint
        			// returns to the flow's default.
        			if (mPasscodeAdapter.onPasscodeVerify(mCurrentPIN))
        			{
        				// The two verify flows end here by notifying the adapter; PASSCODE_CHANGE
        				// takes the else branch and moves on to step 1.
        				if ((mPasscodeAction == PasscodeAction.PASSCODE_VERIFY) || (mPasscodeAction == PasscodeAction.PASSCODE_VERIFY_REMOVE))
        				{
                			if (mPasscodeAdapter != null)
                			{
                				mPasscodeAdapter.onPasscodeVerified();
                			}
        				}
        				else
        				{
                    		mPINCount += 1;
                    		updatePINDisplay();
                            // An empty message makes updateTitleHint show the default hint for the
                            // new step, e.g. "Create Your Passcode" at step 1.
                            updateTitleHint("");
        				}
        			}
        			else
        			{
        	            mCurrentPIN = "";
        	            updatePINDisplay();
        	            // An empty message restores the default hint, so in PASSCODE_VERIFY a
        	            // custom first hint is replaced by "Enter Passcode to Unlock"; the pad
        	            // shakes and the device vibrates for 500 ms.
        	            showAlert("", 500);
        			}
                }
            }
        	else if (mPINCount == 1)
        	{
        		// The first new-passcode entry is done; the next four digits go to the
        		// confirmation buffer.
        		mPINCount += 1;
        		updatePINDisplay();
                updateTitleHint("");
        	}
        	else if (mPINCount == 2)
        	{
                checkNewPIN();
        	}
        }
    }

    protected String removeLastCharacter(String text)
    {
    	// For "123" this is 2 and the result is "12"; a one-character or empty string gives 0 or
    	// -1 and the result is "", so empty input does not throw.
    	int lastCharacter = text.length() - 1;

    	if (lastCharacter > 0)
    	{
    		text = text.substring(0, lastCharacter);
    	}
    	else
    	{
    		text = "";
    	}

    	return text;
    }

    protected void cancelDeleteKeyEntered()
    {
        // With nothing entered, the key cancels the passcode entry
        if (getPINLength() == 0)
        {
            // Cancel reaches the adapter only when the fragment is cancellable and has an adapter;
            // otherwise a press on an empty entry does nothing.
            if (mCancellable && (mPasscodeAdapter != null))
            {
            	mPasscodeAdapter.onPasscodeCancelled();
            }
        }
        else
        {
            // Remove the last character
            if (mPINCount == 0)
            {
            	mCurrentPIN = removeLastCharacter(mCurrentPIN);
            }
            else if (mPINCount == 1)
            {
            	mNewPIN = removeLastCharacter(mNewPIN);
            }
        	else if (mPINCount == 2)
        	{
        		mNewPIN2 = removeLastCharacter(mNewPIN2);
        	}

            // Show the new state of the PIN entered
            updatePINDisplay();
        }
    }

    protected void updatePINDisplay()
    {
    	// Redraws the dots and the cancel/delete label from the active buffer's length; called
    	// after every change to a buffer or step.
    	int PINLength = getPINLength();

    	// Update the PIN digits
        mPIN1CheckBox.setChecked(PINLength >= 1);
        // With two digits entered, the first two boxes are checked and the last two cleared.
        mPIN2CheckBox.setChecked(PINLength >= 2);
        mPIN3CheckBox.setChecked(PINLength >= 3);
        mPIN4CheckBox.setChecked(PINLength >= 4);

        // Update the cancel and delete buttons
        if (PINLength > 0)
        {
            mCancelDeleteTextView.setText("Delete");
        }
        else
        {
            // Check to see if there is a cancel to give
            if (mCancellable)
            {
                mCancelDeleteTextView.setText("Cancel");
            }
            else
            {
                // An empty label leaves nothing to read, though the view still receives clicks.
                mCancelDeleteTextView.setText("");
            }
        }
    }

    /**
     * Posts the change through runOnUiThread, which runs it at once when already on the UI thread;
     * getActivity() must not be null here, and setHint works the same way.
     */
    protected void setTitle(final String message)
    {
        final PasscodeFragment fragment = this;

        // Update the UI on the main thread
        getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
            	fragment.mTitleTextVieW.setText(message);
            }
        });
    }

    protected void setHint(final String message)
    {
        final PasscodeFragment fragment = this;

        // Update the UI on the main thread
        getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
            	fragment.mHintTextVieW.setText(message);
            }
        });
    }

    protected void updateTitleHint(String firstTimeMessage)
    {
    	// Both flows share title and hints; PASSCODE_SET never shows step 0 because reset starts
    	// it at 1, while PASSCODE_CHANGE passes through all three steps.
    	if ((mPasscodeAction == PasscodeAction.PASSCODE_SET) || (mPasscodeAction == PasscodeAction.PASSCODE_CHANGE))
    	{
            setTitle("Enter Passcode");

            if (mPINCount == 0)
            {
                setHint("Enter Old Passcode");
            }
            else if (mPINCount == 1)
            {
                setHint("Create Your Passcode");
            }
            else if (mPINCount == 2)
            {
    			// Only step 2 takes a custom message; this is how checkNewPIN's mismatch text
    			// reaches the hint through showAlert.
    			if ((firstTimeMessage == null) || (firstTimeMessage.isEmpty()))
    			{
		            setHint("Re-enter Your New Passcode");
    			}
    			else
    			{
    				setHint(firstTimeMessage);
    			}
            }
    	}
    	else if (mPasscodeAction == PasscodeAction.PASSCODE_VERIFY_REMOVE)
    	{
            // Removal always uses the fixed old-passcode hint and ignores any message passed in.
            setTitle("Enter Passcode");
            setHint("Enter Old Passcode");
    	}
    	else if (mPasscodeAction == PasscodeAction.PASSCODE_VERIFY)
    	{
            setTitle("MagneFLEX Locked");
			if ((firstTimeMessage == null) || (firstTimeMessage.isEmpty()))
			{
	            setHint("Enter Passcode to Unlock");
			}
			else
			{
				setHint(firstTimeMessage);
			}
    	}
    }

    protected void shakePIN()
    {
        // Check to see if the PIN container exists
        if (mPINContainer != null)
        {
            // Load the shake animation
            Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake_animation);

            // Apply the shake animation to the PIN container
            mPINContainer. startAnimation(shake);
        }
    }

    protected void showAlert(String message, int duration)
    {
    	// The message shows only where updateTitleHint accepts one, namely step 2 of set/change or
    	// the verify flow; elsewhere the hint returns to its default.
    	updateTitleHint(message);

        // show a visual representation of wrong PIN
        shakePIN();

        // show a haptic representation of wrong PIN
        if (duration > 0)
        {
            // Duration is in milliseconds; keyEntered and checkNewPIN both pass 500.
            Vibrator vibrator = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null)
            {
                vibrator.vibrate(duration);
            }
        }
    }

    /**
     * On a mismatch the order matters: showAlert shows the message while still at step 2, then
     * reset clears all three buffers and returns to the flow's first step, which overwrites the
     * hint, and the final setHint puts the message back. For PASSCODE_CHANGE this means the old
     * passcode must be entered again. On a match the plain new PIN goes to onPasscodeUpdate.
     */
    protected void checkNewPIN()
    {
        // Check to see if the PIN has been entered the same both times
        if (mNewPIN.compareTo(mNewPIN2) != 0)
        {
            // Clear the re-entered passcode
        	mNewPIN2 = "";
            updatePINDisplay();

            // PIN fields did not match
            showAlert("Passcode did not match.", 500);

            // Clear all passcode and reset the state
            reset();

            // Keep the reason in the hint, which reset set to the first step's
            setHint("Passcode did not match.");
        }
        else
        {
            // Save the new PIN
            if (mPasscodeAdapter != null)
            {
            	mPasscodeAdapter.onPasscodeUpdate(mNewPIN);
            }
        }
    }
}
