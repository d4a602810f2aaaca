/*
 * Hosts a WebView in which pages of one site can drive card-reader operations, either by calling
 * the "WebViewJSInterface" bridge object or by following a link whose query carries an "operation"
 * parameter. Operation requests from either path end in executeRequest, which builds a
 * MagneFlexOperation and starts it. The operation then reports back through the adapter callbacks,
 * which update a status popup, show choices or errors, and load the result into the page as a URL,
 * a post or a JavaScript callback. The fragment also manages a saved favorite: auto-login, HTTP
 * authentication, capture of login fields in set-up mode, and a small preview image. mSiteURL, set
 * by the WebViewClient, decides which pages may run operations, and mMagneFlexOperation is also
 * read on the WebView's loading thread. initialize must run before the view is created, because
 * onViewCreated reads the session manager and the favorite.
 */
package com.syvivia.mobile.android.magneflex;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.util.EncodingUtils;

/**
 * This fragment is itself the listener for the operations it starts and for the popups it shows.
 * Several popups share the same button callbacks, so the m...Prompt flags, set just before a popup
 * is shown, decide which action a button press takes.
 */
public class BrowserFragment extends Fragment
        implements MagneFlexOperationAdapter,
            MessagePopupAdapter,
            SelectionListAdapter,
            StatusMessagePopupAdapter,
            WebLoginPopupAdapter
{
    private static String TAG = "BrowserFragment";

    /**
     * Object added to every page loaded in the WebView under the name "WebViewJSInterface". Each
     * method logs its call, then hands its work to runOnSitePage. The true passed to
     * executeOperation asks the new operation to update its processing status.
     */
    private class WebViewJSInterface
    {
        // The page calls in on the WebView's own thread: its work runs on the main thread, and only
        // for a page of the site the browser was opened for (in set-up mode, the site being set up).
        private void runOnSitePage(final Runnable runnable)
        {
            // A Handler on the main looper moves the work off the WebView's bridge thread, where
            // fragment state and views must not be touched.
            Handler handler = new Handler(Looper.getMainLooper());

            handler.post(new Runnable()
            {
                public void run()
                {
                    // The check is made when the posted work runs, not when the call arrives, so
                    // it compares against the mSiteURL that the main thread holds at that moment.
                    // A call from a page of another host is dropped with no reply to the page.
                    if (isSitePage())
                    {
                        runnable.run();
                    }
                }
            });
        }

        /**
         * Called by the script that setupLoginCapture injects when a submit button is clicked. It
         * passes the page URL, the ids and values of the password input and of the input just
         * before it, and the id of the button. confirmSavingLoginCredential stores them and asks
         * the user.
         */
        @JavascriptInterface
        public void processLoginCredential(String loginURL, String usernameID, String usernameValue, String passwordID, String passwordValue, String submitID)
        {
            Log.i(TAG, "JS processLoginCredential");

            runOnSitePage(new Runnable()
            {
                public void run()
                {
                    confirmSavingLoginCredential(loginURL, usernameID, usernameValue, passwordID, passwordValue, submitID);
                }
            });
        }

        /**
         * queryParams is a bare query string without a leading "?". executeOperation parses it
         * into the same parameters that an operation URL would carry.
         */
        @JavascriptInterface
        public void RequestCardSwipe(String queryParams)
        {
            Log.i(TAG, "JS requestCardSwipe params=" + queryParams);

            runOnSitePage(new Runnable()
            {
                public void run()
                {
                    executeOperation(MagneFlexOperation.OPERATION_REQUEST_SWIPE_CARD, queryParams, true);
                }
            });
        }

        @JavascriptInterface
        public void RequestSendCommand(String queryParams)
        {
            Log.i(TAG, "JS requestSendCommand params=" + queryParams);

            runOnSitePage(new Runnable()
            {
                public void run()
                {
                    executeOperation(MagneFlexOperation.OPERATION_REQUEST_SEND_COMMAND, queryParams, true);
                }
            });
        }

        @JavascriptInterface
        public void RequestSendExtendedCommand(String queryParams)
        {
            Log.i(TAG, "JS requestSendExtendedCommand params=" + queryParams);

            runOnSitePage(new Runnable()
            {
                public void run()
                {
                    executeOperation(MagneFlexOperation.OPERATION_REQUEST_SEND_EXTENDED_COMMAND, queryParams, true);
                }
            });
        }

        @JavascriptInterface
        public void RequestStartEMVTransaction(String queryParams)
        {
            Log.i(TAG, "JS requestStartEMVTransaction params=" + queryParams);

            runOnSitePage(new Runnable()
            {
                public void run()
                {
                    executeOperation(MagneFlexOperation.OPERATION_REQUEST_START_EMV_TRANSACTION, queryParams, true);
                }
            });
        }

        /**
         * A bridge ARPC request is not subject to the repeat check in processURL, which only looks
         * at requests made by URL and at mRequestedURL.
         */
        @JavascriptInterface
        public void RequestSendARPC(String queryParams)
        {
            Log.i(TAG, "JS requestSendARPC params=" + queryParams);

            runOnSitePage(new Runnable()
            {
                public void run()
                {
                    executeOperation(MagneFlexOperation.OPERATION_SEND_ARPC, queryParams, true);
                }
            });
        }

        @JavascriptInterface
        public void RequestPinEntry(String queryParams)
        {
            Log.i(TAG, "JS requestPinEntry params=" + queryParams);

            runOnSitePage(new Runnable()
            {
                public void run()
                {
                    executeOperation(MagneFlexOperation.OPERATION_REQUEST_PIN, queryParams, true);
                }
            });
        }

        @JavascriptInterface
        public void RequestManualEntry(String queryParams)
        {
            Log.i(TAG, "JS requestManualEntry params=" + queryParams);

            runOnSitePage(new Runnable()
            {
                public void run()
                {
                    executeOperation(MagneFlexOperation.OPERATION_REQUEST_MANUAL_CARD, queryParams, true);
                }
            });
        }

        /**
         * setupJSPrint replaces the page's window.print with a call to this method, so printing
         * from page script reaches printWebView 500 ms later through requestPrintWebView.
         */
        @JavascriptInterface
        public void RequestJSPrint()
        {
            Log.i(TAG, "JS requestJSPrint");

            runOnSitePage(new Runnable()
            {
                public void run()
                {
                    requestPrintWebView();
                }
            });
        }

        /**
         * featureType "requestShowToolbar" or "requestHideToolbar" toggles the action bar. No
         * operation object is created, so executeRequest returns false for this request.
         */
        @JavascriptInterface
        public void RequestMagneFlexFeature(String queryParams)
        {
            Log.i(TAG, "JS requestMagneFlexFeature params=" + queryParams);

            runOnSitePage(new Runnable()
            {
                public void run()
                {
                    executeOperation(MagneFlexOperation.OPERATION_REQUEST_MAGNEFLEX_FEATURE, queryParams, true);
                }
            });
        }
    }

    /**
     * Milliseconds that removeDisplayMessage waits before popping the status popup, once an
     * operation has handed over a URL or a JavaScript callback.
     */
    static private final long MESSAGE_REMOVAL_DELAY = 2000;

    /**
     * Request codes that onActivityResult routes on: the camera picture, the device credential
     * confirmation, and the two file chooser paths of the WebChromeClient.
     */
    static public final int REQUEST_CODE_GET_IMAGE = 8001;
    static public final int REQUEST_CODE_USER_AUTHENTICATION = 8002;
    static public final int REQUEST_CODE_CHOOSE_FILE = 8003;
    static public final int REQUEST_CODE_CHOOSE_FILE2 = 8004;

    /**
     * The next three tokens are appended to the WebView's user agent by getDeviceUserAgentString,
     * so requests from this app carry the app token and a token for the reader class of the
     * default device.
     */
    static private final String mMagneFlexUserAgentString = "MAGNEFLEX-ANDROID";
    static private final String mMSRDeviceUserAgentString = "SYVIVIA_DEVICE_MSR";
    static private final String mPINPADDeviceUserAgentString = "SYVIVIA_DEVICE_PINPAD";

    private SessionManager mSessionManager;
    private KeyguardManager mKeyguardManager;

    /**
     * Kept in a field so the polling thread started in defaultPrintWebView can read the job's
     * state.
     */
    private PrintJob mPrintJob;

    private AlertDialog mSelectionDialog;
    private Handler mSelectionDialogController;

    private LinearLayout mStatusContainer;
    private LinearLayout mUrlContainer;
    private LinearLayout mWebViewContainer;
    private ImageView mSecuredImageView;
    private EditText mURLEditText;
    private WebView mWebView;
    private WebViewClient mWebViewClient;
    private WebViewJSInterface mWebViewJSInterface;

    /**
     * Shown in the action bar through updateActionBarStates; initialize replaces it with the
     * favorite's title.
     */
    private String mTitle = "Web Application";
    private FavoriteSetting mFavoriteSetting = null;
    /**
     * Set-up mode shows the URL bar, captures login fields instead of auto-logging in, hides the
     * print item, and saves the site when closed. processURL runs no operations in this mode, but
     * bridge calls still pass isSitePage.
     */
    private boolean mSettingUp = false;
    /**
     * The three flags below route the shared popup callbacks. onMessageButton1 and
     * onMessageButton2 test them in the order credential, device selection, payment status, and
     * each branch clears its own flag.
     */
    private boolean mSavingCredentialPrompt = false;
    private boolean mDeviceSelectionPrompt = false;
    private boolean mPaymentStatusPrompt = false;

    /**
     * Set when the HTTP login popup is shown in set-up mode; the next onPageFinished then offers
     * to save the user name and password typed into that popup.
     */
    private boolean mCaptureWebLoginInfo = false;
    /**
     * The next six fields hold a captured credential between its capture and the user's answer to
     * the save prompt; saveLoginCredential copies them into the favorite.
     */
    private String mLoginURL;
    private String mUsernameID;
    private String mUsernameValue;
    private String mPasswordID;
    private String mPasswordValue;
    private String mSubmitID;

    private boolean mShowActionBar = false;

    private SiteSettingAdapter mSiteSettingAdapter = null;

    /**
     * Counts auto-login attempts on the favorite's URL. It stays at 1 while that same URL finishes
     * loading again, so a login page that comes back after a failed submit is not filled again. It
     * returns to 0 once a page with another URL finishes.
     */
    private int mLoginCount = 0;

    /**
     * Passed to setupPaymentDevice for each operation. Only the EMV branch of executeRequest turns
     * chip on, and contactless with it in one case.
     */
    private boolean mChipEnabled = false;
    private boolean mContactlessEnabled = false;

    /**
     * The WebView's default user agent with the device token appended, built once in
     * onViewCreated.
     */
    private String mUserAgentString = "";

    /**
     * Non-null while the status popup is tracked: updateDisplayMessage reuses it instead of
     * stacking a second popup, and the delayed removal pops only while it is set.
     */
    private StatusMessagePopupFragment mStatusMessagePopupFragment = null;
    /**
     * The pending HTTP authentication challenge, answered once by onLogin or onCancelLogin and
     * then cleared.
     */
    private HttpAuthHandler mHttpAuthHandler;

    /**
     * The last URL that processURL accepted on the site, whether it carried an operation or not.
     * processRequest re-parses it after a device is picked, and processURL compares against it to
     * drop a repeated ARPC request.
     */
    private String mRequestedURL = "";
    // The bridge request that last asked for a reader, re-run through the bridge when another
    // reader is picked; null when the last request came by URL.
    private String mBridgeOperation = null;
    private String mBridgeQueryParams = null;
    /**
     * The running operation, cleared at the start of each executeRequest, on back navigation and
     * on cancel. shouldInterceptRequest reads it on the WebView's loading thread and loadURL gives
     * it the pending post body.
     */
    private MagneFlexOperation mMagneFlexOperation = null;

    /**
     * The operation waiting for an activity result (camera or credential confirmation). The result
     * is delivered to it even if mMagneFlexOperation has changed while the other activity was in
     * front.
     */
    private MagneFlexOperation mRequestingMagneFlexOperation = null;

    /**
     * Reader used by the next operation. processURL and onViewCreated reset it to the default
     * device, and onSelection replaces it with the user's pick; executeOperation leaves it as it
     * is, so bridge requests keep a reader chosen earlier.
     */
    private DeviceSetting mDeviceSetting = null;
    /**
     * The list behind the device selection popup. Each entry's list index is the number given to
     * the popup, so onSelection can index this list with the item it receives.
     */
    private ArrayList<DeviceSetting> mEnabledDeviceSettings = null;

    /**
     * Rebuilt by setHeaders before each load; shouldInterceptRequest copies these headers onto its
     * own connection when it sends a pending post.
     */
    private Map<String, String> mHeaders = null;

    /**
     * Both adapters point at this fragment; operations and popups are given these fields rather
     * than this.
     */
    private MagneFlexOperationAdapter mMagneFlexOperationAdapter = this;
    private MessagePopupAdapter mMessagePopupAdapter = this;

    /**
     * The URL of the page as the WebViewClient last reported it, or the address typed in the URL
     * bar. isSitePage tests it, and set-up saves it into the favorite.
     */
    private String mSiteURL = "";
    // The site the browser was opened for: the favorite's, or the one typed in the address bar.
    private String mOpenedSiteURL = "";

    /**
     * The result depends on mDeviceSetting. A PPSCRA type, for example READER_TYPE_PPSCRA_USB,
     * gives "MAGNEFLEX-ANDROID;SYVIVIA_DEVICE_PINPAD", any other type gives
     * "MAGNEFLEX-ANDROID;SYVIVIA_DEVICE_MSR", and no device gives "MAGNEFLEX-ANDROID". It is only
     * called from onViewCreated, so a reader picked later does not change the user agent.
     */
    protected String getDeviceUserAgentString()
    {
        String deviceUserAgentString = "";

        if (mDeviceSetting != null)
        {
            deviceUserAgentString = mMagneFlexUserAgentString + ";";

            switch (mDeviceSetting.getType())
            {
                // PIN pad device types
                case ApplicationSettings.READER_TYPE_PPSCRA_BLE:
                case ApplicationSettings.READER_TYPE_PPSCRA_USB:
                case ApplicationSettings.READER_TYPE_PPSCRA_IP:
                case ApplicationSettings.READER_TYPE_PPSCRA_IP_SSL:
                    deviceUserAgentString += mPINPADDeviceUserAgentString;
                    break;

                default:
                    deviceUserAgentString += mMSRDeviceUserAgentString;
                    break;
            }
        }
        else
        {
            deviceUserAgentString = mMagneFlexUserAgentString;
        }

        return deviceUserAgentString;
    }

    /**
     * Must be called before the fragment's view is created. The adapter, when given, is told
     * onUpdate after set-up closes or a credential is saved. A null favorite keeps the default
     * title.
     */
    public void initialize(
            SessionManager sessionManager,
            FavoriteSetting favoriteSetting,
            boolean isSettingUp,
            SiteSettingAdapter adapter)
    {
        mSessionManager = sessionManager;

        mFavoriteSetting = favoriteSetting;
        mSettingUp = isSettingUp;

        mSiteSettingAdapter = adapter;

        if (mFavoriteSetting != null)
        {
            mTitle = mFavoriteSetting.Title;
        }
    }

    /**
     * The menu is cleared before inflating so that items from another fragment's menu do not
     * remain. Printing is hidden while setting up a site.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        menu.clear();

        inflater.inflate(R.menu.browser, menu);

        if (mSettingUp)
        {
            menu.findItem(R.id.action_print).setVisible(false);
        }
    }

    /**
     * Close during set-up saves the site and leaves without asking; otherwise the user is asked
     * first. The method returns false for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_browser_close:
                if (mSettingUp)
                {
                    closeSetup();
                }
                else
                {
                    confirmClosingBrowser();
                }
                break;

            case R.id.action_browser_refresh:
                reloadBrowser();
                break;

            case R.id.action_print:
                printWebView();
                break;

            case R.id.action_settings:
                showSettings();
                break;
        }

        return false;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    /**
     * The keyguard manager is fetched here for onRequestUserAuthentication, which needs it to
     * start the device credential screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        mKeyguardManager = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_browser, container, false);
    }

    /**
     * Wires the URL bar, configures the WebView, installs the chrome client, the page client, the
     * bridge and the back-key handling, builds the user agent, then either shows the URL bar or
     * starts loading the favorite's site.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mStatusContainer = (LinearLayout) view.findViewById(R.id.statusContainer);
        mUrlContainer = (LinearLayout) view.findViewById(R.id.urlContainer);
        mWebViewContainer = (LinearLayout) view.findViewById(R.id.webViewContainer);
        mSecuredImageView = (ImageView) view.findViewById(R.id.securedImageView);

        mURLEditText = (EditText) view.findViewById(R.id.urlEditText);
        Button goButton = (Button) view.findViewById(R.id.goButton);

        mWebView = (WebView)view.findViewById(R.id.browserWebView);

        goButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideKeyboard();

                Editable editable = mURLEditText.getText();

                if (editable != null)
                {
                    String url = editable.toString();

                    if (!url.startsWith("http"))
                    {
                        url = "http://" + url;
                    }

                    // Setting mOpenedSiteURL as well makes the typed site the one whose pages
                    // isSitePage accepts for operations.
                    mSiteURL = url;
                    mOpenedSiteURL = url;

                    executeLoadURL(url);
                }
            }
        });

        if (mFavoriteSetting != null)
        {
            // With a favorite, its URL is the opened site, which replaces any earlier value.
            mSiteURL = mFavoriteSetting.SiteURL;
            mOpenedSiteURL = mSiteURL;
        }

        WebSettings webSettings = mWebView.getSettings();

        // JavaScript must be on for the bridge and for the injected login, print and callback
        // scripts. Initial scale 1 together with overview mode and a wide viewport shows pages
        // zoomed out to fit the screen width.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        mWebView.setInitialScale(1);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);

        mWebView.setWebChromeClient(new WebChromeClient()
        {
            // Legacy file chooser callback
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
            {
                // This chooser callback has no @Override because newer base classes do not declare
                // it; older WebViews look it up by name. The single-Uri callback is answered in
                // onActivityResult under REQUEST_CODE_CHOOSE_FILE.
                mChoosenFileValue = uploadMsg;

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(Intent.createChooser(intent, "File Chooser"), REQUEST_CODE_CHOOSE_FILE);
            }

            // Returning true tells the WebView that this fragment will answer filePathCallback,
            // which handleChoseFile2 does when the chooser returns. An empty array of initial
            // intents leaves the plain content chooser.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
            {
                mChoosenFileValues = filePathCallback;

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");

                Intent[] activities = new Intent[]{};

                Intent intent2 = new Intent (Intent.ACTION_CHOOSER);
                intent2.putExtra(Intent.EXTRA_INTENT, intent);
                intent2.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                intent2.putExtra(Intent.EXTRA_INITIAL_INTENTS, activities);

                startActivityForResult(Intent.createChooser(intent2, "File Chooser"), REQUEST_CODE_CHOOSE_FILE2);

                return true;
            }
        });

        mWebViewClient = new WebViewClient()
        {
            private String TAG = "WebViewClient";

            // The two error callbacks below only log; the page's own error display is left to the
            // WebView.
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
            {
                Log.i(TAG, "onReceivedError=" + error.toString());
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
            {
                Log.i(TAG, "onReceivedHttpError=" + errorResponse.toString());
            }

            // Reads the whole stream into memory in 8192-byte chunks until read returns -1. The
            // stream is not closed here; the caller's disconnect ends the connection.
            protected byte[] readInputStream(InputStream inputStream) throws IOException
            {
                int bufferSize = 8192;

                byte[] buffer = new byte[bufferSize];
                int read;

                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                while (true)
                {
                    read = inputStream.read(buffer);

                    if (read == -1)
                    {
                        break;
                    }

                    byteArrayOutputStream.write(buffer, 0, read);
                }

                return byteArrayOutputStream.toByteArray();
            }

            // Called on a WebView loading thread for each resource the page requests. A request is
            // answered here only when the current operation holds a pending post body; otherwise
            // the unused connection is disconnected and super's null result lets the WebView load
            // the resource itself. A URL that cannot be opened as an HttpURLConnection throws,
            // lands in the catch, and loads normally as well.
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url)
            {
                Log.i(TAG, "*** shouldInterceptRequest URL=" + url);

                HttpURLConnection connection = null;

                try
                {
                    URL u = new URL(url);
                    connection = (HttpURLConnection)u.openConnection();

                    // Read once: the main thread may replace the operation meanwhile.
                    MagneFlexOperation magneFlexOperation = mMagneFlexOperation;

                    boolean isPost = (magneFlexOperation != null) ? magneFlexOperation.isPostMethod() : false;

                    // Headers are copied only for a post, since the post bypasses the WebView and
                    // would otherwise lack them; a WebView GET is sent by the WebView itself.
                    if (isPost)
                    {
                        if (mHeaders != null)
                        {
                            for (Map.Entry<String, String> entry : mHeaders.entrySet())
                            {
                                connection.setRequestProperty(entry.getKey(), entry.getValue());
                            }
                        }
                    }

                    Log.i(TAG, "*** shouldInterceptRequest isPost=" + isPost);

                    if (isPost && (magneFlexOperation != null))
                    {
                        Log.i(TAG, "*** shouldInterceptRequest Posting");

                        // loadURL sets this body just before executePostURL, so the first request
                        // intercepted after that, the posted page itself, is the one that carries
                        // it. Clearing it lets the page's following requests for scripts and
                        // images load normally.
                        byte[] bytes = magneFlexOperation.getPostData();

                        if (bytes != null)
                        {
                            // The pending post is sent once, here, in place of the WebView's own request.
                            magneFlexOperation.setPostData(null);

                            String requestMethod = (isPost) ? "POST" : "GET";

                            connection.setRequestMethod(requestMethod);

                            connection.setDoOutput(true);

                            OutputStream outputStream = connection.getOutputStream();

                            if (outputStream != null)
                            {
                                try
                                {
                                    outputStream.write(bytes);
                                }
                                finally
                                {
                                    outputStream.close();
                                }
                            }

                            String encoding = connection.getContentEncoding();
                            String contentType = connection.getContentType();

                            // A non-empty "MF_RESPONSE_HEADER_URL" header in the reply makes the
                            // fetched body be dropped; the WebView then loads the URL itself.
                            String responseHeader = connection.getHeaderField("MF_RESPONSE_HEADER_URL");

                            if (responseHeader != null && !responseHeader.isEmpty())
                            {
                                return super.shouldInterceptRequest(view, url);
                            }

                            // The body is read completely before returning, because the finally
                            // block below disconnects the connection. The server's content type
                            // and encoding are passed to the WebView as given.
                            return new WebResourceResponse(contentType, encoding, new ByteArrayInputStream(readInputStream(connection.getInputStream())));
                        }
                    }
                }
                catch (Exception ex)
                {
                    Log.e(ex.getMessage(), ex.getStackTrace().toString());
                }
                finally
                {
                    if (connection != null)
                    {
                        connection.disconnect();
                    }
                }

                return super.shouldInterceptRequest(view, url);
            }


            // Every navigation of a page on the site passes here, so mRequestedURL ends up holding
            // the last link followed, with or without an operation. The return value is
            // processRequest's: true only when an operation started, which stops the WebView from
            // navigating to the operation URL; false lets the link load as usual.
            protected boolean processURL(String url)
            {
                if (!mSettingUp && isSitePage())
                {
                    Uri uri = Uri.parse(url);
                    String operation = uri.getQueryParameter("operation");

                    // Ignore repeated ARPC requests while one is already in progress
                    if (((mRequestedURL != null) && !mRequestedURL.isEmpty())
                            && (MagneFlexOperation.IsSendARPCOperation(operation))
                            && MagneFlexOperation.IsSendARPCOperation(Uri.parse(mRequestedURL).getQueryParameter("operation")))
                    {
                        return true;
                    }

                    mRequestedURL = url;
                    mBridgeOperation = null;
                    // Each URL request starts from the default reader, so a device picked for an
                    // earlier request is not reused.
                    mDeviceSetting = mSessionManager.getApplicationSettings().getDefaultDeviceSetting();

                    return processRequest();
                }

                return false;
            }

            // Returning true cancels the WebView's own navigation to the URL.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                Log.i(BrowserFragment.class.getSimpleName() + "_WebViewClient", "shouldOverrideUrlLoading=" + url);

                return processURL(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);

                // Recording the URL as the load starts means isSitePage already judges bridge
                // calls and links against the new page.
                mSiteURL = url;
            }

            // Shows the page's state and address, then picks at most one script for the page:
            // capture of the HTTP login in set-up, login-field capture in set-up, or auto-login on
            // the favorite's URL. Each runs 500 ms later so the page has time to settle. The print
            // hook is installed except while one of the last two runs, and the page's support
            // function is called on every load.
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);

                mSiteURL = url;

                if (url.startsWith("https"))
                {
                    mSecuredImageView.setVisibility(View.VISIBLE);
                }
                else
                {
                    mSecuredImageView.setVisibility(View.GONE);
                }

                mStatusContainer.setVisibility(View.GONE);
                mURLEditText.setText(url);

                boolean setupJSPrint = true;

                if (mCaptureWebLoginInfo)
                {
                    mCaptureWebLoginInfo = false;

                    // IDs are empty because the HTTP login popup has no form fields; only the URL
                    // and the typed values are known.
                    confirmSavingLoginCredential(mLoginURL, "", mUsernameValue, "", mPasswordValue, "");
                }
                else if (mSettingUp)
                {
                    setupJSPrint = false;

                    Handler handler = new Handler(Looper.getMainLooper());

                    // Give just a little time to let the page settle
                    handler.postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            setupLoginCapture();
                        }
                    }, 500);
                }
                else if (mSiteURL.equalsIgnoreCase(mFavoriteSetting.SiteURL))
                {
                    // Auto-login needs a saved username field id and runs once per arrival on the
                    // favorite's URL. After the first run the count stays at 1 and the same page
                    // does not trigger it again.
                    if ((mFavoriteSetting.UsernameID != null) && (!mFavoriteSetting.UsernameID.isEmpty()) && (mLoginCount == 0))
                    {
                        setupJSPrint = false;

                        mLoginCount++;

                        Handler handler = new Handler(Looper.getMainLooper());

                        // Give just a little more time to let the page settle
                        handler.postDelayed(new Runnable()
                        {
                            public void run()
                            {
                                startAutoLogin();
                            }
                        }, 500);
                    }
                    else
                    {
                        // The same page is being loaded again, so auto login is not started again.
                    }
                }
                else
                {
                    // A page with another URL finishing resets the count, so coming back to the
                    // login URL later logs in again.
                    mLoginCount = 0;
                }

                if (setupJSPrint)
                {
                    Handler handler = new Handler(Looper.getMainLooper());

                    // Give just a little time to let the page settle
                    handler.postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            setupJSPrint();
                        }
                    }, 500);
                }

                // Calls a global function that the page may define. A page without it only raises
                // a script error inside the page.
                setMagneFlexSupportJavascript();

            }

            // Outside set-up, a favorite with a saved non-empty user name answers the challenge at
            // once with its saved name and password. In all other cases the user is asked through
            // the login popup, and onLogin or onCancelLogin answers the challenge later.
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
            {
                if (!mSettingUp && (mFavoriteSetting != null))
                {
                    String usernameValue = mFavoriteSetting.UsernameValue;
                    String passwordValue = mFavoriteSetting.PasswordValue;

                    if (!usernameValue.isEmpty())
                    {
                        handler.proceed(usernameValue, passwordValue);

                        return;
                    }
                }

                showWebLoginPopup(host, handler);
            }
        };

        mWebView.setWebViewClient(mWebViewClient);

        mWebViewJSInterface = new WebViewJSInterface();
        // The bridge is visible to every page loaded in this WebView, which is why each of its
        // methods first checks isSitePage.
        mWebView.addJavascriptInterface(mWebViewJSInterface, "WebViewJSInterface");

        mWebView.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event)
            {
                // Every back key-up is consumed, so the back key never leaves the fragment. It
                // goes back in history only when there is history and the WebView has focus, and
                // clearing the operation first keeps shouldInterceptRequest from reposting a
                // pending body during that navigation.
                if (event.getAction() == KeyEvent.ACTION_UP)
                {
                    if (keyCode == KeyEvent.KEYCODE_BACK)
                    {
                        if (mWebView.canGoBack() && mWebView.hasFocus())
                        {
                            mMagneFlexOperation = null;

                            mWebView.goBack();
                        }

                        return true;
                    }
                }

                return false;
            }
        });

        mURLEditText.setText(mSiteURL);

        // The default device is read before the user agent is built, so the device token matches
        // it.
        mDeviceSetting = mSessionManager.getApplicationSettings().getDefaultDeviceSetting();

        try
        {
            mUserAgentString = webSettings.getUserAgentString();
        }
        catch (Exception ex)
        {
            Log.i(TAG, "getUserAgent Exception " + ex.getMessage());
        }

        // For example, a default user agent "Mozilla/5.0 (...)" with an MSR device becomes
        // "Mozilla/5.0 (...);MAGNEFLEX-ANDROID;SYVIVIA_DEVICE_MSR". If the default cannot be read
        // or is empty, the token is used alone.
        String deviceUserAgentString = getDeviceUserAgentString();

        if ((mUserAgentString == null) || (mUserAgentString.isEmpty()))
        {
            mUserAgentString = deviceUserAgentString;
        }
        else
        {
            if (!deviceUserAgentString.isEmpty())
            {
                mUserAgentString += ";" + deviceUserAgentString;
            }
        }

        Log.i(TAG, "*** User Agent String=" + mUserAgentString);

        webSettings.setUserAgentString(mUserAgentString);

        // The URL bar is shown in set-up or when no site URL is known, for example with no
        // favorite. Otherwise the status row stays visible until onPageFinished hides it, and the
        // favorite's site starts loading.
        if (mSettingUp || mSiteURL.isEmpty())
        {
            mUrlContainer.setVisibility(View.VISIBLE);

            mStatusContainer.setVisibility(View.GONE);
        }
        else
        {
            mStatusContainer.setVisibility(View.VISIBLE);

            loadStartupURL();
        }

        if (mFavoriteSetting != null)
        {
            // The action bar is hidden when the favorite asks for full screen.
            showActionBar(!mFavoriteSetting.FullScreeen);
        }
    }

    /**
     * The flag is kept in a field so that onResume applies it again later. The update runs after
     * 200 ms on the main thread, which also lets a bridge call toggle the bar.
     */
    protected void showActionBar(boolean show)
    {
        mShowActionBar = show;

        Handler handler = new Handler(Looper.getMainLooper());

        // Update the action bar after a short delay
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                updateActionBarStates();
            }
        }, 200);
    }

    // Whether the page shown, as the WebViewClient records it, is of the site the browser was opened
    // for; in set-up mode the site being set up is the one browsed to. Only such a page runs an
    // operation, by the bridge or by an operation URL.
    protected boolean isSitePage()
    {
        String pageHost = Uri.parse(mSiteURL).getHost();

        return (pageHost != null) && pageHost.equalsIgnoreCase(Uri.parse(mSettingUp ? mSiteURL : mOpenedSiteURL).getHost());
    }

    /**
     * Without a favorite nothing is loaded, and the URL bar is the only way in.
     */
    protected void loadStartupURL()
    {
        if (mFavoriteSetting != null)
        {
            executeLoadURL(mFavoriteSetting.SiteURL);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        updateActionBarStates();
    }

    /**
     * Does nothing when the fragment is not attached; the host activity must be a MainActivity for
     * the cast to succeed.
     */
    public void updateActionBarStates()
    {
        MainActivity mainActivity = (MainActivity) getActivity();

        if (mainActivity != null)
        {
            mainActivity.updateActionBarStates(new ActionBarStates(mTitle, false, mShowActionBar));
        }

    }

    private void hideKeyboard()
    {
        InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

        inputMethodManager.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * clearCache(true) also deletes the disk cache, so the reload fetches the page and its
     * resources from the network again.
     */
    protected void reloadBrowser()
    {
        if (mWebView != null)
        {
            // Clear the view and the cache before reloading the page.
            mWebView.clearView();
            mWebView.clearCache(true);

            mWebView.reload();
        }
    }

    /**
     * The device flag is cleared so that "Continue", the first button, reaches closeBrowser in
     * onMessageButton1 rather than the device list.
     */
    protected void confirmClosingBrowser()
    {
        mDeviceSelectionPrompt = false;

        mSessionManager.showMessagePopupFragment(1,
                "Close Browser",
                "This will close the browser, any progress in it will be lost.  Continue ?",
                "Continue",
                "Cancel",
                this);
    }

    protected void closeBrowser()
    {
        mSessionManager.showFavoritesFragment();
    }

    /**
     * Reached from the bridge when page script calls window.print, after setupJSPrint has replaced
     * it. The delay lets the page finish its own work before the print is taken.
     */
    protected void requestPrintWebView()
    {
        Handler handler = new Handler(Looper.getMainLooper());

        // Give just a little more time to let the page settle
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                printWebView();
            }
        }, 500);
    }

    /**
     * The readers popup is shown after 500 ms, posted on the main thread.
     */
    protected void showSettings()
    {
        Handler handler = new Handler(Looper.getMainLooper());

        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                mSessionManager.showSetReadersFragmentAsPopup();
            }
        }, 500);
    }

    /**
     * A printer type of exactly "DEFAULT" uses the system print framework; any other value, null
     * included, sends the page to the configured printer address and port.
     */
    protected void printWebView()
    {
        ApplicationSettings applicationSettings = mSessionManager.getApplicationSettings();
        if("DEFAULT".equals(applicationSettings.mPrinterType))
        {
            defaultPrintWebView();
        }
        else
        {
            starPrintWebView(applicationSettings.mPrinterAddress, applicationSettings.mPrinterPort);
        }
    }

    /**
     * Printing is skipped below KitKat. Before Lollipop the adapter is created without a document
     * name, and from Lollipop on it is named "MagneFlex". print opens the system print dialog with
     * default attributes.
     */
    protected void defaultPrintWebView()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            return;
        }

        PrintDocumentAdapter printDocumentAdapter = null;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            printDocumentAdapter = mWebView.createPrintDocumentAdapter();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            printDocumentAdapter = mWebView.createPrintDocumentAdapter("MagneFlex");
        }

        PrintManager printManager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);

        mPrintJob = printManager.print("MagneFlex Print Job", printDocumentAdapter, new PrintAttributes.Builder().build());

        if (mPrintJob != null)
        {
            // A background thread checks the job once a second until it is started or queued, or
            // until it is cancelled, completed or failed.
            Thread thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        while (!mPrintJob.isStarted() && !mPrintJob.isQueued())
                        {
                            if (mPrintJob.isCancelled() || mPrintJob.isCompleted() || mPrintJob.isFailed())
                            {
                                break;
                            }

                            Thread.sleep(1000);
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            });

            thread.start();
        }
    }

    /**
     * A new service is created for each print, replacing the previous one.
     */
    private StarPrinterService mStarPrinterService = null;

    /**
     * Passes the WebView's current URL, not rendered page content.
     */
    protected void starPrintWebView(String address, String port)
    {
        mStarPrinterService = new StarPrinterService(this.getActivity(), address, port);
        mStarPrinterService.print(mWebView.getUrl());
    }

    /**
     * The favorite gets the current URL and preview before the fragment is popped, so the
     * adapter's onUpdate sees the saved values.
     */
    protected void closeSetup()
    {
        saveSiteInfo();

        mSessionManager.popFragment();

        if (mSiteSettingAdapter != null)
        {
            mSiteSettingAdapter.onUpdate();
        }
    }

    /**
     * First button of the shared message popup. After the credential prompt ("Yes"), the
     * credential and site are saved and two fragments are popped: the popup, then the browser.
     * saveSiteInfo runs second, so its SiteURL, the page shown at that moment, is the one kept.
     * After the device prompt ("Yes"), the device list is shown. Otherwise this is the close
     * confirmation's "Continue".
     */
    @Override
    public void onMessageButton1()
    {
        if (mSavingCredentialPrompt)
        {
            mSavingCredentialPrompt = false;

            saveLoginCredential();
            saveSiteInfo();

            mSessionManager.popFragment();

            mSessionManager.popFragment();

            if (mSiteSettingAdapter != null)
            {
                mSiteSettingAdapter.onUpdate();
            }
        }
        else if (mDeviceSelectionPrompt)
        {
            mDeviceSelectionPrompt = false;

            mSessionManager.popFragment();

            showDeviceSelections();
        }
        else
        {
            closeBrowser();
        }
    }

    /**
     * Second button of the shared message popup. After a device or payment error, the message
     * popup is popped now and the status popup 100 ms later. With no flag set it just dismisses,
     * as with the close confirmation's "Cancel".
     */
    @Override
    public void onMessageButton2()
    {
        if (mSavingCredentialPrompt)
        {
            mSavingCredentialPrompt = false;

            mSessionManager.popFragment();
        }
        else if (mDeviceSelectionPrompt)
        {
            startRemoveDisplayMessage(100);

            mDeviceSelectionPrompt = false;

            mSessionManager.popFragment();
        }
        else if (mPaymentStatusPrompt)
        {
            startRemoveDisplayMessage(100);

            mPaymentStatusPrompt = false;

            mSessionManager.popFragment();
        }
        else
        {
            mSessionManager.popFragment();
        }
    }

    /**
     * Parses the operation parameters from mRequestedURL. Missing parameters are null, and an
     * absent operation makes executeRequest return false. Used for link requests and to re-run one
     * after a new device is picked.
     */
    protected boolean processRequest()
    {
        Uri uri = Uri.parse(mRequestedURL);

        String operation = uri.getQueryParameter("operation");
        String httpMethod = uri.getQueryParameter("httpMethod");
        String destinationURL = uri.getQueryParameter("destinationURL");
        String readerArgument = uri.getQueryParameter("readerArgument");
        String passInData = uri.getQueryParameter("passInData");
        String closeDeviceAfter = uri.getQueryParameter("closeDeviceAfter");
        String featureType = uri.getQueryParameter("featureType");

        return executeRequest(
                operation,
                httpMethod,
                destinationURL,
                readerArgument,
                passInData,
                closeDeviceAfter,
                featureType,
                false);
    }

    protected boolean executeOperation(String operation, String queryParams, boolean updateProcessingStatus)
    {
        mBridgeOperation = operation;
        mBridgeQueryParams = queryParams;

        Uri uri = Uri.parse("http://test?" + queryParams);

        String httpMethod = uri.getQueryParameter("httpMethod");
        String destinationURL = uri.getQueryParameter("destinationURL");
        String readerArgument = uri.getQueryParameter("readerArgument");
        String passInData = uri.getQueryParameter("passInData");
        String closeDeviceAfter = uri.getQueryParameter("closeDeviceAfter");
        String featureType = uri.getQueryParameter("featureType");

        return executeRequest(
                operation,
                httpMethod,
                destinationURL,
                readerArgument,
                passInData,
                closeDeviceAfter,
                featureType,
                updateProcessingStatus);
    }

    /**
     * Clears the current operation first, so an empty or unknown operation leaves none. The
     * matching branch shows a status message, configures the reader with the chip and contactless
     * flags, and creates the operation. Returns true only when an operation was created and
     * executed. ARPC, image and user authentication requests do not configure the reader, the two
     * command requests show no starting message, and the feature request creates no operation.
     */
    protected boolean executeRequest(
            String operation,
            String httpMethod,
            String destinationURL,
            String readerArgument,
            String passInData,
            String closeDeviceAfter,
            String featureType,
            boolean updateProcessingStatus)
    {
        Log.i(TAG, "Operation=" + operation);
        Log.i(TAG, "HttpMethod=" + httpMethod);
        Log.i(TAG, "DestinationURL=" + destinationURL);
        Log.i(TAG, "ReaderArgument=" + readerArgument);
        Log.i(TAG, "PassInData=" + passInData);
        Log.i(TAG, "CloseDeviceAfter=" + closeDeviceAfter);
        Log.i(TAG, "FeatureType=" + featureType);

        boolean successful = false;

        mMagneFlexOperation = null;

        DeviceManager deviceManager = mSessionManager.getDeviceManager();

        if ((operation == null) || (operation.isEmpty()))
        {
            // Operation not specified.
        }
        else if (MagneFlexOperation.IsRequestSwipeCardOperation(operation))
        {
            updateDisplayMessage("Starting Swipe Transaction\n\nPlease wait...");

            mChipEnabled = false;
            mContactlessEnabled = false;

            mSessionManager.setupPaymentDevice(mDeviceSetting, mChipEnabled, mContactlessEnabled);

            mMagneFlexOperation = new MagneFlexOperation(deviceManager, mMagneFlexOperationAdapter, operation, httpMethod, destinationURL, readerArgument, passInData, closeDeviceAfter, updateProcessingStatus);
        }
        else if (MagneFlexOperation.IsRequestStartEMVTransactionOperation(operation))
        {
            updateDisplayMessage("Starting Dip Transaction\n\nPlease wait...");

            mChipEnabled = true;
            mContactlessEnabled = false;

            // Contactless is enabled along with chip only when readerArgument contains the literal
            // text "cardType: 07".
            if ((readerArgument != null) && (!readerArgument.isEmpty()))
            {
                if (readerArgument.contains("cardType: 07"))
                {
                    mContactlessEnabled = true;
                }
            }

            mSessionManager.setupPaymentDevice(mDeviceSetting, mChipEnabled, mContactlessEnabled);

            mMagneFlexOperation = new MagneFlexOperation(deviceManager, mMagneFlexOperationAdapter, operation, httpMethod, destinationURL, readerArgument, passInData, closeDeviceAfter, updateProcessingStatus);
        }
        else if (MagneFlexOperation.IsSendARPCOperation(operation))
        {
            updateDisplayMessage("Sending Acquirer Response\n\nPlease wait...");

            mMagneFlexOperation = new MagneFlexOperation(deviceManager, mMagneFlexOperationAdapter, operation, httpMethod, destinationURL, readerArgument, passInData, closeDeviceAfter, updateProcessingStatus);
        }
        else if (MagneFlexOperation.IsRequestSendCommandOperation(operation))
        {
            mChipEnabled = false;
            mContactlessEnabled = false;

            mSessionManager.setupPaymentDevice(mDeviceSetting, mChipEnabled, mContactlessEnabled);

            mMagneFlexOperation = new MagneFlexOperation(deviceManager, mMagneFlexOperationAdapter, operation, httpMethod, destinationURL, readerArgument, passInData, closeDeviceAfter, updateProcessingStatus);
        }
        else if (MagneFlexOperation.IsRequestSendExtendedCommandOperation(operation))
        {
            mChipEnabled = false;
            mContactlessEnabled = false;

            mSessionManager.setupPaymentDevice(mDeviceSetting, mChipEnabled, mContactlessEnabled);

            mMagneFlexOperation = new MagneFlexOperation(deviceManager, mMagneFlexOperationAdapter, operation, httpMethod, destinationURL, readerArgument, passInData, closeDeviceAfter, updateProcessingStatus);
        }
        else if (MagneFlexOperation.IsRequestPINOperation(operation))
        {
            updateDisplayMessage("Requesting PIN Entry\n\nPlease wait...");

            mChipEnabled = false;
            mContactlessEnabled = false;

            mSessionManager.setupPaymentDevice(mDeviceSetting, mChipEnabled, mContactlessEnabled);

            mMagneFlexOperation = new MagneFlexOperation(deviceManager, mMagneFlexOperationAdapter, operation, httpMethod, destinationURL, readerArgument, passInData, closeDeviceAfter, updateProcessingStatus);
        }
        else if (MagneFlexOperation.IsRequestManualCardOperation(operation))
        {
            updateDisplayMessage("Requesting Manual Entry\n\nPlease wait...");

            mChipEnabled = false;
            mContactlessEnabled = false;

            mSessionManager.setupPaymentDevice(mDeviceSetting, mChipEnabled, mContactlessEnabled);

            mMagneFlexOperation = new MagneFlexOperation(deviceManager, mMagneFlexOperationAdapter, operation, httpMethod, destinationURL, readerArgument, passInData, closeDeviceAfter, updateProcessingStatus);
        }
        else if (MagneFlexOperation.IsRequestSignatureOperation(operation))
        {
            updateDisplayMessage("Requesting Signature\n\nPlease wait...");

            mChipEnabled = false;
            mContactlessEnabled = false;

            mSessionManager.setupPaymentDevice(mDeviceSetting, mChipEnabled, mContactlessEnabled);

            mMagneFlexOperation = new MagneFlexOperation(deviceManager, mMagneFlexOperationAdapter, operation, httpMethod, destinationURL, readerArgument, passInData, closeDeviceAfter, updateProcessingStatus);
        }
        else if (MagneFlexOperation.IsRequestGetImageOperation(operation))
        {
            updateDisplayMessage("Requesting Get Image\n\nPlease wait...");

            mChipEnabled = false;
            mContactlessEnabled = false;

            mMagneFlexOperation = new MagneFlexOperation(deviceManager, mMagneFlexOperationAdapter, operation, httpMethod, destinationURL, readerArgument, passInData, closeDeviceAfter, updateProcessingStatus);
        }
        else if (MagneFlexOperation.IsRequestUserAuthenticationOperation(operation))
        {
            updateDisplayMessage("Requesting User Authentication\n\nPlease wait...");

            mChipEnabled = false;
            mContactlessEnabled = false;

            mMagneFlexOperation = new MagneFlexOperation(deviceManager, mMagneFlexOperationAdapter, operation, httpMethod, destinationURL, readerArgument, passInData, closeDeviceAfter, updateProcessingStatus);
        }
        else if (MagneFlexOperation.IsRequestMagneFlexFeatureOperation(operation))
        {
            if ("requestShowToolbar".equalsIgnoreCase(featureType))
            {
                showActionBar(true);
            }
            else if ("requestHideToolbar".equalsIgnoreCase(featureType))
            {
                showActionBar(false);
            }
        }

        if (mMagneFlexOperation != null)
        {
            mMagneFlexOperation.execute();

            successful = true;
        }

        return successful;
    }

    /**
     * The values are kept in fields because the user's answer arrives later in onMessageButton1 or
     * onMessageButton2. The flag is set before the popup is shown so that those callbacks take the
     * credential branch.
     */
    private void confirmSavingLoginCredential(String loginURL, String usernameID, String usernameValue, String passwordID, String passwordValue, String submitID)
    {
        mLoginURL = loginURL;
        mUsernameID = usernameID;
        mUsernameValue = usernameValue;
        mPasswordID = passwordID;
        mPasswordValue = passwordValue;
        mSubmitID = submitID;

        MessagePopupFragment messagePopupFragment = new MessagePopupFragment();

        messagePopupFragment.initialize(0,
                "Password Detected",
                "Login credential detected, would you like to use this in MagneFLEX?",
                "Yes",
                "No",
                this);

        mSavingCredentialPrompt = true;

        mSessionManager.showFragment("MessagePopupFragment", messagePopupFragment, FragmentAction.ActionType.Popup);
    }

    /**
     * Overwrites the favorite's login fields. SiteURL becomes the page on which the credential was
     * captured, the URL that onPageFinished later compares for auto-login.
     */
    protected void saveLoginCredential()
    {
        mFavoriteSetting.SiteURL = mLoginURL;
        mFavoriteSetting.UsernameID = mUsernameID;
        mFavoriteSetting.UsernameValue = mUsernameValue;
        mFavoriteSetting.PasswordID = mPasswordID;
        mFavoriteSetting.PasswordValue = mPasswordValue;
        mFavoriteSetting.SubmitID = mSubmitID;
    }

    /**
     * Stores the current page URL, then a preview of the WebView as currently drawn.
     */
    protected void saveSiteInfo()
    {
        mFavoriteSetting.SiteURL = mSiteURL;

        saveSitePreview();
    }

    /**
     * Renders the WebView into its drawing cache and copies the bitmap before the cache is
     * destroyed. The copy is scaled to 60 by 60 without filtering and without keeping the aspect
     * ratio, so a 1080 by 1920 view becomes a 60 by 60 square. If the cache cannot be built, the
     * favorite keeps its old preview.
     */
    protected void saveSitePreview()
    {
        if (mWebView != null)
        {
            mWebView.setDrawingCacheEnabled(true);

            mWebView.measure(View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED));

            mWebView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            mWebView.buildDrawingCache(true);

            Bitmap drawingCache = mWebView.getDrawingCache();
            Bitmap bitmap = (drawingCache != null) ? Bitmap.createBitmap(drawingCache) : null;

            mWebView.setDrawingCacheEnabled(false);
            mWebView.destroyDrawingCache();

            if (bitmap != null)
            {
                mFavoriteSetting.SitePreview = Bitmap.createScaledBitmap(bitmap, 60, 60, false);
            }
        }
    }

    /**
     * Hooks the click of each input of type submit in the forms that exist 500 ms after load;
     * forms added later, and submit buttons that are not inputs, are not hooked. On click it scans
     * the clicked form's inputs and takes the last password input and the input just before it as
     * the user name field. If the form has no password input, empty strings are sent for those
     * fields. The result goes back through the bridge to processLoginCredential.
     */
    public void setupLoginCapture()
    {
        mWebView.evaluateJavascript("var forms=document.getElementsByTagName('form');" +
                                        "for (var i=0; i<forms.length; i++){ " +
                                        "var inputs=forms[i].getElementsByTagName('input');" +
                                        "for (var j=0; j<inputs.length; j++){ " +
                                        "if (inputs[j].type.toLowerCase() == 'submit'){" +
                                        "inputs[j].addEventListener('click', function() { onSubmit(this); });" +
                                        "}}} " +
                                        "function onSubmit(submitButton){ " +
                                        "var form=submitButton.form;" +
                                        "var previousInput='';" +
                                        "var usernameID='';" +
                                        "var usernameValue='';" +
                                        "var passwordID='';" +
                                        "var passwordValue='';" +
                                        "var submitID = submitButton.id;" +
                                        "var inputs=form.getElementsByTagName('input');" +
                                        "for (var i=0; i<inputs.length; i++){ " +
                                        "if (inputs[i].type.toLowerCase() == 'password'){" +
                                        "usernameID=previousInput.id;" +
                                        "usernameValue=previousInput.value;" +
                                        "passwordID=inputs[i].id;" +
                                        "passwordValue=inputs[i].value;" +
                                        "}" +
                                        "previousInput=inputs[i];" +
                                        "}" +
                                        "WebViewJSInterface.processLoginCredential(window.location.href, usernameID, usernameValue, passwordID, passwordValue, submitID);" +
                                        "} ",
                null);
    }

    // Escapes a value for use inside a single quoted JavaScript string literal.
    private static String escapeJavascriptString(String value)
    {
        // Backslashes are doubled first, so the backslashes added by the later replacements are
        // not doubled again; "O'Brien" becomes "O\'Brien". A null value becomes the text null,
        // which inside the quotes turns into the string 'null'.
        if (value == null)
        {
            return "null";
        }

        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    /**
     * Fills the saved user name and password into the elements with the saved ids, highlights
     * them, and clicks the saved submit element. If an id is not found on the page, the script
     * stops at that line with an error inside the page, and since the result callback is null,
     * nothing reaches Java.
     */
    public void startAutoLogin()
    {
        String javascript =
                "var usernameInput=document.getElementById('" + escapeJavascriptString(mFavoriteSetting.UsernameID) + "');" +
                        "usernameInput.value='" + escapeJavascriptString(mFavoriteSetting.UsernameValue) + "'; " +
                        "usernameInput.style.backgroundColor='#FFD700';" +
                        "var passwordInput=document.getElementById('" + escapeJavascriptString(mFavoriteSetting.PasswordID) + "');" +
                        "passwordInput.value='" + escapeJavascriptString(mFavoriteSetting.PasswordValue) + "'; " +
                        "passwordInput.style.backgroundColor='#FFD700';" +
                        "var submitButton=document.getElementById('" + escapeJavascriptString(mFavoriteSetting.SubmitID) + "');" +
                        "submitButton.click();";

        mWebView.evaluateJavascript(javascript, null);
    }

    /**
     * Runs the same fill-and-submit script as startAutoLogin.
     */
    public void setupResponseProcessing()
    {
        String javascript =
                "var usernameInput=document.getElementById('" + escapeJavascriptString(mFavoriteSetting.UsernameID) + "');" +
                        "usernameInput.value='" + escapeJavascriptString(mFavoriteSetting.UsernameValue) + "'; " +
                        "usernameInput.style.backgroundColor='#FFD700';" +
                        "var passwordInput=document.getElementById('" + escapeJavascriptString(mFavoriteSetting.PasswordID) + "');" +
                        "passwordInput.value='" + escapeJavascriptString(mFavoriteSetting.PasswordValue) + "'; " +
                        "passwordInput.style.backgroundColor='#FFD700';" +
                        "var submitButton=document.getElementById('" + escapeJavascriptString(mFavoriteSetting.SubmitID) + "');" +
                        "submitButton.click();";

        mWebView.evaluateJavascript(javascript, null);
    }

    /**
     * It must run on each page load, because a new page gets a fresh window with its original
     * print function. The leading "javascript:" parses as a statement label, so the assignment
     * runs as written.
     */
    public void setupJSPrint()
    {
        String javascript = "javascript:window.print = function() {WebViewJSInterface.RequestJSPrint();}";

        mWebView.evaluateJavascript(javascript, null);
    }

    /**
     * Builds a call with one quoted string argument: jsCallback "onResult" with param "a'b" runs
     * onResult('a\'b');. The callback name is inserted as given, so it must name a function the
     * page defines. The catch only covers failures on the Java side, not script errors.
     */
    public void executeJSCallback(String jsCallback, String param)
    {
        try
        {
            String javascript = jsCallback + "('" + escapeJavascriptString(param) + "');";

            mWebView.evaluateJavascript(javascript, null);
        }
        catch (Exception ex)
        {
            Log.i(TAG, "executeJSCallback Exception: " + ex.getMessage());
        }

    }

    public void setMagneFlexSupportJavascript()
    {
        try
        {
            String javascript = "setMagneFlexSupportJavascript()";

            mWebView.evaluateJavascript(javascript, null);
        }
        catch (Exception ex)
        {
            Log.i(TAG, "executeJSCallback Exception: " + ex.getMessage());
        }

    }


    /**
     * A pending removal is cancelled first, so a timer started earlier cannot close a message that
     * has just been updated. The popup is created once and only its text is changed afterwards;
     * its Cancel button leads to onStatusMessageCancelButton.
     */
    protected void updateDisplayMessage(String message)
    {
        cancelRemoveDisplayMessage();

        if (mStatusMessagePopupFragment == null)
        {
            mStatusMessagePopupFragment = new StatusMessagePopupFragment();

            mSessionManager.showStatusMessagePopupFragment(mStatusMessagePopupFragment, message, "Cancel", this);
        }
        else
        {
            mStatusMessagePopupFragment.updateProcessingStatus(message);
        }
    }

    /**
     * Used once an operation has handed over a URL or a callback, leaving the last message visible
     * for two seconds.
     */
    protected void removeDisplayMessage()
    {
        startRemoveDisplayMessage(MESSAGE_REMOVAL_DELAY);
    }

    /**
     * Only one removal is pending at a time. The Handler uses the caller's looper, which for these
     * callers is the main thread. The removal pops only while the popup is still tracked, then
     * forgets it so that the next message creates a new popup.
     */
    protected void startRemoveDisplayMessage(long delayInMilliseconds)
    {
        cancelRemoveDisplayMessage();

        mRemoveDisplayMessageHandler = new Handler();
        mRemoveDisplayMessageRunnable = new Runnable()
        {
            public void run() {
                if (mStatusMessagePopupFragment != null)
                {
                    mSessionManager.popFragment();

                    mStatusMessagePopupFragment = null;
                }
            }
        };

        mRemoveDisplayMessageHandler.postDelayed(mRemoveDisplayMessageRunnable, delayInMilliseconds);
    }

    /**
     * The pending removal and the handler it was posted to, both null when no removal is pending.
     */
    private Handler mRemoveDisplayMessageHandler = null;
    private Runnable mRemoveDisplayMessageRunnable = null;

    private void cancelRemoveDisplayMessage()
    {
        if (mRemoveDisplayMessageHandler != null)
        {
            if (mRemoveDisplayMessageRunnable != null)
            {
                mRemoveDisplayMessageHandler.removeCallbacks(mRemoveDisplayMessageRunnable);

                mRemoveDisplayMessageRunnable = null;
            }

            mRemoveDisplayMessageHandler = null;
        }
    }

    /**
     * The device name comes from mDeviceSetting, the reader chosen for this request.
     */
    protected void processDeviceConnecting(MagneFlexOperation magneFlexOperation)
    {
        updateDisplayMessage("Connecting to " + ApplicationSettings.getDeviceName(mDeviceSetting) + "\n\nPlease wait...");
    }

    /**
     * A PPSCRA reader gets one message for every operation, since the reader shows its own
     * prompts. Other readers get a message by operation type, and operations not listed keep the
     * message set when they started.
     */
    protected void processDeviceConnected(MagneFlexOperation magneFlexOperation)
    {
        if (isPPSCRADevice())
        {
            updateDisplayMessage("Reader connected\n\nPlease follow instructions shown on the reader.");
            return;
        }

        if (MagneFlexOperation.IsRequestSwipeCardOperation(magneFlexOperation.getOperation()))
        {
            updateDisplayMessage("Reader connected\n\nPlease swipe card...");
        }
        else if (MagneFlexOperation.IsRequestStartEMVTransactionOperation(magneFlexOperation.getOperation()))
        {
            updateDisplayMessage("Reader connected\n\nPresent card when ready...");
        }
        else if (MagneFlexOperation.IsRequestSendCommandOperation(magneFlexOperation.getOperation()))
        {
            updateDisplayMessage("Sending command...");
        }
        else if (MagneFlexOperation.IsRequestSendExtendedCommandOperation(magneFlexOperation.getOperation()))
        {
            updateDisplayMessage("Sending extended command...");
        }
    }

    protected void processDeviceDisconnecting(MagneFlexOperation magneFlexOperation)
    {

    }

    protected void processDeviceDisconnected(MagneFlexOperation magneFlexOperation)
    {

    }

    /**
     * The flag allows only one error popup at a time until a button clears it. Only the
     * unreachable case has a first button ("Yes"), which leads to the device list through
     * onMessageButton1. The second button of every case removes the status popup through
     * onMessageButton2.
     */
    protected void processDeviceError(DeviceStatus deviceStatus)
    {
        if (!mDeviceSelectionPrompt)
        {
            mDeviceSelectionPrompt = true;

            if (deviceStatus == DeviceStatus.NOT_PAIRED)
            {
                mSessionManager.showMessagePopupFragment(1,
                        "Not Paired",
                        "Device is not paired, please pair and try again.",
                        "",
                        "Okay",
                        this);
            }
            else if (deviceStatus == DeviceStatus.UNREACHABLE)
            {
                mSessionManager.showMessagePopupFragment(1,
                        "Cannot connect to default device",
                        "Could not connect to device, do you want to select a different device?",
                        "Yes",
                        "No",
                        this);
            }
            else if (deviceStatus == DeviceStatus.UNAVAILABLE)
            {
                mSessionManager.showMessagePopupFragment(1,
                        "Device Unavailable",
                        "Device is unavailable, please make sure device is accessible.",
                        "",
                        "Okay",
                        this);
            }
            else if (deviceStatus == DeviceStatus.DENIED)
            {
                mSessionManager.showMessagePopupFragment(1,
                        "Device Rejected Connection",
                        "Device rejected connection, please pair and try again.",
                        "",
                        "Okay",
                        this);
            }
            else if (deviceStatus == DeviceStatus.POWER_LOW)
            {
                mSessionManager.showMessagePopupFragment(1,
                        "Device Power Low",
                        "Device power is low, please charge the device and then try again.",
                        "",
                        "Okay",
                        this);
            }
        }
    }

    /**
     * The four connection states and the five error states are dispatched; any other status is
     * only logged.
     */
    @Override
    public void onDeviceStatus(final MagneFlexOperation magneFlexOperation, final DeviceStatus deviceStatus)
    {
        Log.i(TAG, "onDeviceStatus " + deviceStatus);

        if (deviceStatus == DeviceStatus.CONNECTING)
        {
            processDeviceConnecting(magneFlexOperation);
        }
        else if (deviceStatus == DeviceStatus.CONNECTED)
        {
            processDeviceConnected(magneFlexOperation);
        }
        else if (deviceStatus == DeviceStatus.DISCONNECTING)
        {
            processDeviceDisconnecting(magneFlexOperation);
        }
        else if (deviceStatus == DeviceStatus.DISCONNECTED)
        {
            processDeviceDisconnected(magneFlexOperation);
        }
        else if (deviceStatus == DeviceStatus.UNAVAILABLE ||
                 deviceStatus == DeviceStatus.DENIED ||
                 deviceStatus == DeviceStatus.UNREACHABLE ||
                 deviceStatus == DeviceStatus.POWER_LOW ||
                 deviceStatus == DeviceStatus.NOT_PAIRED)
        {
            processDeviceError(deviceStatus);
        }
    }

    /**
     * Asks the device manager about its current device, not mDeviceSetting.
     */
    protected boolean isPPSCRADevice()
    {
        return mSessionManager.getDeviceManager().isPPSCRADevice();
    }

    @Override
    public void onCardSwipeError(MagneFlexOperation magneFlexOperation)
    {
    }

    @Override
    public void onChipCardInserted(MagneFlexOperation magneFlexOperation)
    {
        updateDisplayMessage("Reading chip...\n\nPlease do not remove the card");
    }

    /**
     * Each of the three failure statuses shows a popup whose only button is OK; the flag makes
     * that button also remove the status popup. Other statuses show nothing here.
     */
    @Override
    public void onPaymentStatus(MagneFlexOperation magneFlexOperation, PaymentInfoStatus paymentInfoStatus)
    {
        switch (paymentInfoStatus)
        {
            case ERROR:
                mPaymentStatusPrompt = true;

                mSessionManager.showMessagePopupFragment(1,
                        "Payment Status",
                        "Cancelled",
                        "",
                        "OK",
                        this);
                break;

            case FEATURE_NOT_SUPPORTED:
                mPaymentStatusPrompt = true;

                mSessionManager.showMessagePopupFragment(1,
                        "Payment Status",
                        "Feature Not Supported",
                        "",
                        "OK",
                        this);
                break;

            case TRANSACTION_ERROR:
                mPaymentStatusPrompt = true;

                mSessionManager.showMessagePopupFragment(1,
                        "Payment Status",
                        "Transaction Error",
                        "",
                        "OK",
                        this);
                break;

            default:
                break;
        }
    }

    @Override
    public void onDisplayMessage(MagneFlexOperation magneFlexOperation, String message)
    {
        updateDisplayMessage(message);
    }

    /**
     * The operation has finished and hands over a page to load. The status popup closes two
     * seconds later while that page loads.
     */
    @Override
    public void onURLRequest(MagneFlexOperation magneFlexOperation, String url, String urlParameters, boolean isPostMethod)
    {
        removeDisplayMessage();

        loadURL(url, urlParameters, isPostMethod);
    }

    /**
     * rawData comes from the reader and is laid out as processSelectionRequest expects.
     */
    @Override
    public void onUserSelectionRequest(MagneFlexOperation magneFlexOperation, byte[] rawData)
    {
        Log.i(TAG, "onUserSelectionRequest");

        processSelectionRequest(rawData);
    }

    /**
     * If a temporary file could be made, the camera writes the full picture there and
     * onActivityResult reads it through handleImageFile. Otherwise the camera's thumbnail in the
     * result's "data" extra is used.
     */
    @Override
    public void onRequestGetImage(MagneFlexOperation magneFlexOperation)
    {
        mRequestingMagneFlexOperation = magneFlexOperation;

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File photoFile = createImageFile();

        if (photoFile != null)
        {
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        }

        startActivityForResult(takePictureIntent, REQUEST_CODE_GET_IMAGE);
    }

    /**
     * Only a secure lock screen on Lollipop or later starts the confirmation screen.
     * handleUserAuthentication reaches the operation only when that screen returns a result.
     */
    @Override
    public void onRequestUserAuthentication(MagneFlexOperation magneFlexOperation)
    {
        mRequestingMagneFlexOperation = magneFlexOperation;

        if (mKeyguardManager != null)
        {
            if (mKeyguardManager.isKeyguardSecure())
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    Intent authIntent = mKeyguardManager.createConfirmDeviceCredentialIntent(null, null);

                    if (authIntent != null)
                    {
                        startActivityForResult(authIntent, REQUEST_CODE_USER_AUTHENTICATION);
                    }
                }
            }
        }
    }

    @Override
    public void onSendingCommand(MagneFlexOperation magneFlexOperation, String command)
    {
        updateDisplayMessage("Sending Command " + command + "\n\nPlease wait...");
    }

    @Override
    public void onSendingExtendedCommand(MagneFlexOperation magneFlexOperation, String command)
    {
        updateDisplayMessage("Sending Extended Command " + command + "\n\nPlease wait...");
    }

    /**
     * The status popup closes two seconds after the callback has been passed to the page.
     */
    @Override
    public void onSendJSCallback(String jsCallback, String data)
    {
        removeDisplayMessage();

        executeJSCallback(jsCallback, data);
    }

    /**
     * Callbacks of the two file chooser paths, answered in onActivityResult; mCurrentImagePath is
     * the camera's target file, and null means the picture comes as a thumbnail in the result
     * instead.
     */
    private ValueCallback<Uri> mChoosenFileValue;
    private ValueCallback<Uri[]> mChoosenFileValues;
    private String mCurrentImagePath;

    /**
     * The name is "JPEG_" followed by a yyyyMMdd_HHmmss stamp and an underscore; createTempFile
     * adds a unique part and ".jpg". The file is placed in the app's external pictures directory.
     */
    private File createImageFile()
    {
        File file = null;

        try
        {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String fileName = "JPEG_" + timeStamp + "_";
            File storageDirectory = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);

            file = File.createTempFile(fileName, ".jpg", storageDirectory);

            mCurrentImagePath = file.getAbsolutePath();
        }
        catch (Exception ex)
        {
            // No file: the camera returns its picture in the result instead.
            mCurrentImagePath = null;
        }

        return file;
    }

    public void loadURL(String baseURL, String data, boolean isPost)
    {
        if (isPost)
        {
            byte[] byteData = EncodingUtils.getBytes(data, "BASE64");

            if (mMagneFlexOperation != null)
            {
                mMagneFlexOperation.setPostData(byteData);
            }

            executePostURL(baseURL, byteData);
        }
        else
        {
            String url = baseURL;

            if ((data != null) && (!data.isEmpty()))
            {
                url = baseURL + "?" + data;
            }

            executeLoadURL(url);
        }
    }

    /**
     * A new map is built on every load, always with the same single header.
     */
    protected void setHeaders()
    {
        mHeaders = new HashMap<>();

        String paymentReaderOptions = "msr=true; contact=true; contactless=false; quickchip=true;";

        mHeaders.put("Payment-Reader-Options", paymentReaderOptions);

        Log.i(TAG, "Payment-Reader-Options: " + paymentReaderOptions);
    }

    /**
     * The headers are passed with the request for the main page. Any exception from the load is
     * swallowed, leaving the page unchanged.
     */
    protected void executeLoadURL(String url)
    {
        if (mWebView != null)
        {
            try
            {
                setHeaders();

                mWebView.loadUrl(url, mHeaders);
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * postUrl takes no headers, so on a post they reach the server only through the copy that
     * shouldInterceptRequest makes. Exceptions are swallowed as in executeLoadURL.
     */
    protected void executePostURL(String url, byte[] byteData)
    {
        if (mWebView != null)
        {
            try
            {
                setHeaders();

                mWebView.postUrl(url, byteData);
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * Splits the bytes from offset into strings, each ended by a zero byte. For example, {1, 2,
     * 'T', 'i', 0, 'A', 0, 'B'} with offset 2 gives "Ti" and "A", and the unterminated "B" is
     * dropped. Two zeros in a row give an empty string, and the bytes are decoded with the
     * platform's default charset.
     */
    protected ArrayList<String> getSelectionList(byte[] rawData, int offset)
    {
        ArrayList<String> selectionList = new ArrayList<>();

        if (rawData != null)
        {
            int rawLength = rawData.length;

            if (rawLength >= offset)
            {
                int startOffset = offset;

                while (offset < rawLength)
                {
                    if (rawData[offset] == 0)
                    {
                        int length = offset - startOffset;

                        if (length >= 0)
                        {
                            selectionList.add(new String(rawData, startOffset, length));
                        }

                        startOffset = offset + 1;
                    }

                    offset++;
                }
            }
        }

        return selectionList;
    }

    /**
     * Result 0 sends the chosen index, as in onSelection; result 1 is sent with index 0 by
     * onCancelSelection.
     */
    protected void setUserSelectionResult(byte result, byte index)
    {
        mMagneFlexOperation.setUserSelection(result, index);
    }

    /**
     * Byte 0 is the selection type and byte 1 is read as the value encoding. The rest is
     * zero-ended strings: the first is the title, the others are the choices. For type 1, each
     * choice's bytes are passed to EMVLanguage.GetLanguage, and a match is shown by its name. Data
     * of two bytes or fewer, or with no choices after the title, shows nothing.
     */
    protected void processSelectionRequest(byte[] rawData)
    {
        if ((rawData != null) && (rawData.length > 2))
        {
            byte selectionType = rawData[0];
            byte valueEncoding = rawData[1];

            int offset = 2;

            ArrayList<String> selectionList = getSelectionList(rawData, offset);

            String title = selectionList.get(0);

            selectionList.remove(0);

            int length = selectionList.size();

            if (length > 0)
            {
                if (selectionType == 1)
                {
                    for (int i = 0; i < length; i++)
                    {
                        byte[] data = selectionList.get(i).getBytes();

                        EMVLanguage language = EMVLanguage.GetLanguage(data);

                        if (language != null)
                        {
                            selectionList.set(i, language.getName());
                        }
                    }
                }

                showEMVSelections(title, selectionList);
            }
        }
    }

    /**
     * Serves both lists. For the device list, the item indexes mEnabledDeviceSettings; the request
     * is re-run with that reader through the bridge when one is stored, otherwise from
     * mRequestedURL, and an item out of range only closes the popup. For an EMV list, the index
     * goes to the operation with result 0.
     */
    @Override
    public void onSelection(int item)
    {
        if (mDeviceSelectionPrompt)
        {
            mDeviceSelectionPrompt = false;

            mSessionManager.popFragment();

            if ((mEnabledDeviceSettings != null) && (item >= 0) && (item < mEnabledDeviceSettings.size()))
            {
                mDeviceSetting = mEnabledDeviceSettings.get(item);

                if (mBridgeOperation != null)
                {
                    executeOperation(mBridgeOperation, mBridgeQueryParams, true);
                }
                else
                {
                    processRequest();
                }
            }
        }
        else
        {
            setUserSelectionResult((byte)0, (byte) item);

            mSessionManager.popFragment();
        }
    }

    /**
     * Safe to call with no operation running; nothing happens then.
     */
    protected void stopOperation()
    {
        if (mMagneFlexOperation != null)
        {
            mMagneFlexOperation.stop();
        }
    }

    /**
     * Cancelling the device list stops the operation and removes the status popup 100 ms after the
     * list is popped. Cancelling an EMV list answers the operation with result 1 instead.
     */
    @Override
    public void onCancelSelection()
    {
        if (mDeviceSelectionPrompt)
        {
            stopOperation();

            startRemoveDisplayMessage(100);

            mDeviceSelectionPrompt = false;

            mSessionManager.popFragment();
        }
        else
        {
            setUserSelectionResult((byte) 1, (byte)0);

            mSessionManager.popFragment();
        }
    }

    /**
     * The tracked popup is forgotten before it is popped, so a removal still pending finds it null
     * and does not pop a second fragment.
     */
    @Override
    public void onStatusMessageCancelButton()
    {
        stopOperation();

        mMagneFlexOperation = null;
        mStatusMessagePopupFragment = null;

        mSessionManager.popFragment();
    }

    /**
     * The challenge is answered once and forgotten. The URL and typed values are kept so that, in
     * set-up mode, the next onPageFinished offers to save them.
     */
    @Override
    public void onLogin(String username, String password)
    {
        mSessionManager.popFragment();

        if (mHttpAuthHandler != null)
        {
            mLoginURL = mSiteURL;

            mUsernameValue = username;
            mPasswordValue = password;

            mHttpAuthHandler.proceed(username, password);
            mHttpAuthHandler = null;
        }
    }

    /**
     * Also clears the capture flag, so the next page load does not offer to save a login that was
     * cancelled.
     */
    @Override
    public void onCancelLogin()
    {
        mSessionManager.popFragment();

        mCaptureWebLoginInfo = false;

        if (mHttpAuthHandler != null)
        {
            mHttpAuthHandler.cancel();
            mHttpAuthHandler = null;
        }
    }

    /**
     * In set-up mode the flag makes the next finished page offer to save the credentials entered
     * here.
     */
    protected void showWebLoginPopup(String host, HttpAuthHandler handler)
    {
        mHttpAuthHandler = handler;

        String message = host + " requires user name and password.";

        if (mSettingUp)
        {
            mCaptureWebLoginInfo = true;
        }

        mSessionManager.showWebLoginPopupFragment("Login Required", message, this);
    }

    /**
     * Clearing the device flag sends the shared onSelection and onCancelSelection to the EMV
     * branch. Each choice is numbered by its position, which is the index sent back to the
     * operation.
     */
    protected void showEMVSelections(String title, ArrayList<String> stringList)
    {
        mDeviceSelectionPrompt = false;

        int length = stringList.size();

        if (length > 0)
        {
            String message = "Selections:";

            ArrayList<Pair<Integer, String>> selectionList = new ArrayList<>();

            for (int i=0; i < stringList.size(); i++)
            {
                selectionList.add(new Pair(i, stringList.get(i)));
            }

            mSessionManager.showSelectionsPopupFragment(title, message, selectionList, this);
        }
    }

    /**
     * The flag is set before the list is shown, so the shared selection callbacks take the device
     * branch. A null entry is skipped but the numbering is kept, so each number still indexes
     * mEnabledDeviceSettings.
     */
    protected void showDeviceSelections()
    {
        mDeviceSelectionPrompt = true;
        mEnabledDeviceSettings = mSessionManager.getApplicationSettings().getEnabledDeviceSettings();

        if (mEnabledDeviceSettings.size() > 0)
        {
            String title = "Select A Device";
            String message = "Please select a device that is enabled";

            ArrayList<Pair<Integer, String>> devices = new ArrayList<>();

            for (int i = 0; i < mEnabledDeviceSettings.size(); i++)
            {
                DeviceSetting deviceSetting = mEnabledDeviceSettings.get(i);

                if (deviceSetting != null)
                {
                    String deviceName = ApplicationSettings.getDeviceName(deviceSetting);

                    devices.add(new Pair<>(i, deviceName));
                }
            }

            mSessionManager.showSelectionsPopupFragment(title, message, devices, this);
        }
    }

    /**
     * The thumbnail is copied at its own size, encoded as PNG, and sent to the waiting operation
     * as Base64. With Base64.DEFAULT the text contains line breaks.
     */
    private void handleImageData(Intent data)
    {
        Bitmap thumbnail = (Bitmap) data.getExtras().get("data");

        if (thumbnail != null)
        {
            Bitmap bitmap = Bitmap.createScaledBitmap(thumbnail, thumbnail.getWidth(), thumbnail.getHeight(), true);

            ByteArrayOutputStream imageStream = new ByteArrayOutputStream();

            // Compression has no effect on the quality of a PNG as it is a lossless format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, imageStream);

            String imageData = Base64.encodeToString(imageStream.toByteArray(), Base64.DEFAULT);

            Log.e(TAG, "ImageSize=" + imageData.length());

            if (mRequestingMagneFlexOperation != null)
            {
                mRequestingMagneFlexOperation.onImageData(imageData);
            }
        }
    }

    /**
     * Decodes the file the camera wrote at full resolution (sample size 1), encodes it as PNG and
     * sends it to the waiting operation as Base64. The image is not sent if the file cannot be
     * decoded.
     */
    private void handleImageFile()
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;

        options.inSampleSize = 1;

        Bitmap thumbnail = BitmapFactory.decodeFile(mCurrentImagePath, options);

        if (thumbnail != null)
        {
            int width = thumbnail.getWidth() / 4;
            int height = thumbnail.getHeight() / 4;

            Bitmap bitmap = thumbnail;

            ByteArrayOutputStream imageStream = new ByteArrayOutputStream();

            // Compression has no effect on the quality of a PNG as it is a lossless format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, imageStream);

            String imageData = Base64.encodeToString(imageStream.toByteArray(), Base64.DEFAULT);

            Log.e(TAG, "ImageSize=" + imageData.length());

            if (mRequestingMagneFlexOperation != null)
            {
                mRequestingMagneFlexOperation.onImageData(imageData);
            }
        }
    }

    /**
     * Passes true only for RESULT_OK, so a cancelled confirmation reaches the operation as false.
     */
    private void handleUserAuthentication(boolean result)
    {
        if (mRequestingMagneFlexOperation != null)
        {
            mRequestingMagneFlexOperation.onUserAuthentication(result);
        }
    }

    /**
     * Reads a single Uri from the result's data string; a result without one answers null.
     */
    private void handleChoseFile2(Intent data)
    {
        Uri[] results = null;

        if (data != null)
        {
            String dataString = data.getDataString();

            if (dataString != null)
            {
                results = new Uri[] {Uri.parse(dataString)};
            }
        }

        // A cancelled chooser answers null, so that the page's file input works again.
        if (mChoosenFileValues != null)
        {
            mChoosenFileValues.onReceiveValue(results);
        }
    }

    /**
     * A camera result is used only with RESULT_OK, and the file path is preferred over the
     * thumbnail in the data. The legacy chooser gets null when the result has no data, which lets
     * the page's file input work again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_GET_IMAGE:
                if (resultCode == Activity.RESULT_OK)
                {
                    if (mCurrentImagePath != null)
                    {
                        handleImageFile();
                    }
                    else if (data != null)
                    {
                        handleImageData(data);
                    }
                }
                break;

            case REQUEST_CODE_USER_AUTHENTICATION:
                handleUserAuthentication(resultCode == Activity.RESULT_OK);
                break;

            case REQUEST_CODE_CHOOSE_FILE:
                if (mChoosenFileValue != null)
                {
                    mChoosenFileValue.onReceiveValue((data != null) ? data.getData() : null);
                }
                break;

            case REQUEST_CODE_CHOOSE_FILE2:
                handleChoseFile2(data);
                break;
        }
    }
}
