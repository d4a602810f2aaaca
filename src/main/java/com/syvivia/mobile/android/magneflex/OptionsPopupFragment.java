package com.syvivia.mobile.android.magneflex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * Popup with a title, a message and up to five buttons; an empty label hides its button. Buttons
 * 1 to 4 call onOptionsButton1 to onOptionsButton4 and button 5 onOptionsCancelButton. It clears
 * the action bar while shown and puts the saved state back when it leaves.
 */
public class OptionsPopupFragment extends BaseFragment
{
    protected String[] mButtonTitles;
    protected OptionsPopupAdapter mOptionsPopupAdapter = null;

    public void initialize(String title, String message, String button1Title, String button2Title, String button3Title, String button4Title, String button5Title, OptionsPopupAdapter optionsPopupAdapter)
    {
        mTitle = title;
        mMessage = message;
        mButtonTitles = new String[] { button1Title, button2Title, button3Title, button4Title, button5Title };
        mOptionsPopupAdapter = optionsPopupAdapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_options_popup, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        ((TextView) view.findViewById(R.id.titleTextView)).setText(mTitle);
        ((TextView) view.findViewById(R.id.messageTextView)).setText(mMessage);

        int[] buttonIds = { R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5 };
        for (int i = 0; i < buttonIds.length; i++)
        {
            final int index = i;
            Button button = (Button) view.findViewById(buttonIds[i]);
            button.setText(mButtonTitles[i]);
            button.setVisibility(mButtonTitles[i].isEmpty() ? View.GONE : View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // One shared timestamp, so a click on any button blocks all of them for the
                    // debounce time.
                    if (!isDebounced() || mOptionsPopupAdapter == null)
                    {
                        return;
                    }
                    switch (index)
                    {
                        case 0: mOptionsPopupAdapter.onOptionsButton1(); break;
                        case 1: mOptionsPopupAdapter.onOptionsButton2(); break;
                        case 2: mOptionsPopupAdapter.onOptionsButton3(); break;
                        case 3: mOptionsPopupAdapter.onOptionsButton4(); break;
                        default: mOptionsPopupAdapter.onOptionsCancelButton(); break;
                    }
                }
            });
        }
    }

    @Override
    public void updateActionBarStates()
    {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null)
        {
            mainActivity.updateActionBarStates(new ActionBarStates("", false, false));
        }
    }
}
