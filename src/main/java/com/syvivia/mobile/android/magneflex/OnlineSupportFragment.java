/*
 * Inflates a layout holding a WebView and loads the address from the online_support_url string
 * into it once the view exists. Whenever it is asked to refresh the action bar, it sends its title
 * and two fixed flags to the hosting MainActivity.
 */
package com.syvivia.mobile.android.magneflex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the online support page, whose address is the online_support_url string, in a WebView.
 */
public class OnlineSupportFragment extends BaseFragment
{
    public OnlineSupportFragment()
    {
        super();
        // mTitle is inherited and set here rather than in onViewCreated, so updateActionBarStates
        // has the title even before the view exists.
        mTitle = "Online Support";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_online_support, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        WebView webView = (WebView) view.findViewById(R.id.onlineSupportWebView);
        // Keeps links and redirects inside this screen
        webView.setWebViewClient(new WebViewClient());
        // getString needs the fragment to be attached. The page is loaded on every view creation,
        // so a recreated view starts again from this address.
        webView.loadUrl(getString(R.string.online_support_url));
    }

    @Override
    public void updateActionBarStates()
    {
        MainActivity activity = (MainActivity)getActivity();

        // getActivity returns null while the fragment is detached, and nothing is updated then.
        // The cast fails if the host is some other activity.
        if (activity != null)
        {
            activity.updateActionBarStates(new ActionBarStates(mTitle, false, true));
        }
    }
}
