/*
 * Drives a BrowserFragment under Robolectric with the calls a WebView, a page and other apps would
 * make. It then checks what the fragment asked the WebView to load or evaluate, which popups it
 * shows, and whether the readers plugged in through MTCardReader and MTPinPad accept input. Each
 * test starts with open, which saves settings and launches MainActivity through TestApp so the
 * browser is the top fragment. The helpers request, page, click and touch each advance the main
 * looper by a second, so work the fragment posts has run before the asserts.
 */
package com.syvivia.mobile.android.magneflex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.syvivia.mobile.android.mtlib.MTCardReader;
import com.syvivia.mobile.android.mtlib.MTParser;
import com.syvivia.mobile.android.ppscra.MTConnectionType;
import com.syvivia.mobile.android.ppscra.MTPinPad;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The browser as SessionManager shows it: the test plays the page (the WebViewClient's calls and
 * the JavaScript bridge), the other apps (camera, chooser, screen lock) and the person at the
 * reader stand-in, and reads what the WebView was asked to load or evaluate.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest
{
    /**
     * The same track data DeviceManagerTest uses, so both suites swipe the same card.
     */
    static final String TRACK1 = DeviceManagerTest.TRACK1;
    static final String TRACK2 = DeviceManagerTest.TRACK2;
    /**
     * The success tail of each redirect-style result. The passInData=7 in it is echoed from the
     * value every request in this class sends.
     */
    static final String DONE = "&operationStatus=0&errorCode=0&errorMessage=OK&passInData=7";

    private MainActivity activity;
    private BrowserFragment browser;
    private WebView web;

    @After
    public void unplug()
    {
        // Readers are plugged in through static calls, so without this a reader from one test
        // could still answer in the next.
        MTCardReader.unplugAll();
    }

    /**
     * Builds an enabled reader entry. USB readers get "" for the name and address, while BLE and
     * IP readers carry the address the test pairs or plugs in.
     */
    static DeviceSetting reader(int type, String name, String address)
    {
        DeviceSetting reader = new DeviceSetting();
        reader.setType(type);
        reader.setName(name);
        reader.setAddress(address);
        reader.setEnabled(true);
        return reader;
    }

    /** Saves the readers, the first the default, and the site as the favorite opened at start; starts. */
    private void open(FavoriteSetting site, DeviceSetting... readers)
    {
        // Settings are written through a fresh SettingsManager before the activity exists, so
        // MainActivity reads them when it starts.
        SettingsManager settings = new SettingsManager(RuntimeEnvironment.getApplication());
        ApplicationSettings app = settings.getApplicationSettings();
        // At least one reader is required, because readers[0] is marked as the default without any
        // check.
        readers[0].setIsDefault(true);
        for (DeviceSetting reader : readers) app.getDeviceSettings().add(reader);
        if (site != null)
        {
            site.IsDefault = true;
            app.mFavoriteSettings.add(site);
        }
        // Launch option 0 goes with a saved default favorite and 2 with none;
        // aBlankBrowserLoadsTheTypedAddress shows that the second case opens with the address bar
        // visible.
        app.mLaunchOption = (site != null) ? 0 : 2;
        settings.SaveSettings();
        activity = TestApp.start();
        browser = (BrowserFragment) TestApp.top(activity);
        web = webView(browser);
    }

    private void open(String url)
    {
        // Wraps the URL as the default favorite, with a single USB reader as the default device.
        open(new FavoriteSetting("Shop", "#FFF", true, false, url), reader(ApplicationSettings.READER_TYPE_USB, "", ""));
    }

    /** The browser's WebView, given the size and focus its engine would give it (Robolectric's has none). */
    private static WebView webView(BrowserFragment browser)
    {
        WebView web = (WebView) browser.getView().findViewById(R.id.browserWebView);
        // With left and top left at zero, setting mRight and mBottom gives the view a 320 by 400
        // size without any layout pass.
        ReflectionHelpers.setField(View.class, web, "mRight", 320);
        ReflectionHelpers.setField(View.class, web, "mBottom", 400);
        web.setFocusable(true);
        // requestFocusNoSearch is not public, so it is called reflectively; it focuses the view
        // directly instead of searching for a focusable one.
        ReflectionHelpers.callInstanceMethod(View.class, web, "requestFocusNoSearch",
                ClassParameter.from(int.class, View.FOCUS_DOWN), ClassParameter.from(Rect.class, null));
        return web;
    }

    private WebViewClient client()
    {
        // The client the fragment installed on its WebView, so the test's calls reach the
        // fragment's own handlers.
        return shadowOf(web).getWebViewClient();
    }

    /** Runs what falls due within the seconds given (a full idle would run the reader's time-outs). */
    private static void after(int seconds)
    {
        // idleFor only runs tasks due within the window. For example, after(1) lets a popup
        // appear, while a 60-second reader time-out stays pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The page navigates to an operation URL; the browser must take it over. */
    private void request(String query)
    {
        // Returning true means the fragment handles the operation URL itself rather than letting
        // the WebView load it. The host matches the opened site, because a foreign host is refused
        // (see aPageOfAnotherSiteGetsNoReaderAndSavesNoLogin).
        assertTrue(client().shouldOverrideUrlLoading(web, "http://shop.test/?" + query));
        after(1);
    }

    /** Calls a method of the page's bridge off the main thread, as the WebView does. */
    private void page(String name, Object... args) throws Exception
    {
        // The name the fragment registers the bridge under, which is also the name the injected
        // print script calls.
        Object bridge = shadowOf(web).getJavascriptInterface("WebViewJSInterface");
        // Every public method with that name is called with the same arguments. The first failure
        // is rethrown after its thread ends, wrapped as reflection wraps it.
        for (Method method : bridge.getClass().getMethods())
        {
            if (method.getName().equals(name))
            {
                method.setAccessible(true);
                Exception[] failure = new Exception[1];
                // A separate thread makes any hand-off the bridge does to the main thread really
                // happen. join waits for the call, and after(1) then runs whatever it posted.
                Thread thread = new Thread(() ->
                {
                    try { method.invoke(bridge, args); } catch (Exception e) { failure[0] = e; }
                });
                thread.start();
                thread.join();
                if (failure[0] != null) throw failure[0];
            }
        }
        after(1);
    }

    private String loaded()
    {
        return shadowOf(web).getLastLoadedUrl();
    }

    private String evaluated()
    {
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    private View find(int id)
    {
        // Looks up views in whichever fragment is on top, so the same helper reads popups and the
        // browser alike.
        return TestApp.top(activity).getView().findViewById(id);
    }

    private String shown(int id)
    {
        return ((TextView) find(id)).getText().toString();
    }

    private void click(int id)
    {
        // The second before the click lets a popup that was just posted finish showing, so its
        // button exists.
        after(1);
        find(id).performClick();
        after(1);
    }

    private static void touch(View view)
    {
        // Sends only an ACTION_UP at the origin through dispatchTouchEvent rather than
        // performClick, so handlers that listen to touch events receive it.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        after(1);
    }

    /** Touches the row of the selection popup that shows the text. */
    private void choose(String text)
    {
        ListView list = (ListView) find(R.id.selectionListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            // Each row is built through the adapter's getView rather than read from the ListView's
            // children, so it works without the list being laid out.
            TextView row = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.selectionButton);
            if (row.getText().toString().equals(text))
            {
                touch(row);
                return;
            }
        }
        // Failing here means the popup listed no row with exactly this text.
        throw new AssertionError(text + " not offered");
    }

    private SessionManager session()
    {
        // MainActivity keeps its SessionManager in a private field, which is read reflectively.
        return ReflectionHelpers.getField(activity, "mSessionManager");
    }

    /** Stands in for the system's print service: notes the print jobs asked for. */
    @Implements(PrintManager.class)
    public static class PrintJobs
    {
        /**
         * Static, so the test can read the jobs after the shadowed PrintManager records them. The
         * test that uses it clears it first.
         */
        static final ArrayList<String> sJobs = new ArrayList<String>();

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes)
        {
            sJobs.add(printJobName);
            return null;
        }
    }

    // ---- The page ----

    @Test
    public void aSiteLoadsWithTheReaderHeaderAndUserAgentAndHttpsShowsTheLock()
    {
        open("https://shop.test/pay");

        assertEquals("https://shop.test/pay", loaded());
        // The header must match exactly. Contactless is false for the USB reader that open(url)
        // saves.
        assertEquals("msr=true; contact=true; contactless=false; quickchip=true;",
                shadowOf(web).getLastAdditionalHttpHeaders().get("Payment-Reader-Options"));
        assertTrue(web.getSettings().getUserAgentString().endsWith(";MAGNEFLEX-ANDROID;SYVIVIA_DEVICE_MSR"));
        // When a favorite is opened, the address bar stays hidden.
        assertFalse(find(R.id.urlContainer).isShown());

        // Finishing an https page shows the lock and injects the script that sends window.print to
        // the bridge's RequestJSPrint.
        client().onPageFinished(web, "https://shop.test/pay");
        after(1);
        assertTrue(find(R.id.securedImageView).isShown());
        assertEquals("javascript:window.print = function() {WebViewJSInterface.RequestJSPrint();}", evaluated());
        // The lock follows the scheme of the last finished page, so a later http page hides it
        // again.
        client().onPageFinished(web, "http://shop.test/next");
        assertFalse(find(R.id.securedImageView).isShown());
    }

    @Test
    public void aBlankBrowserLoadsTheTypedAddress()
    {
        // A PIN pad reader over IP changes the user agent's last part to PINPAD; the USB card
        // reader in the previous test gives MSR.
        open(null, reader(ApplicationSettings.READER_TYPE_PPSCRA_IP, "", "127.0.0.1"));
        assertTrue(web.getSettings().getUserAgentString().endsWith(";MAGNEFLEX-ANDROID;SYVIVIA_DEVICE_PINPAD"));
        TextView url = (TextView) find(R.id.urlEditText);
        assertTrue(url.isShown());

        url.setText("shop.test/pay");
        shadowOf(activity).setCurrentFocus(null);   // Go with nothing focused
        click(R.id.goButton);

        assertEquals("http://shop.test/pay", loaded());
        assertTrue(shadowOf(web).getLastAdditionalHttpHeaders().containsKey("Payment-Reader-Options"));
    }

    @Test
    public void aSavedLoginIsFilledInAndSubmittedAndAnswersHttpAuthentication()
    {
        FavoriteSetting site = new FavoriteSetting("Shop", "#FFF", true, false, "http://shop.test/login");
        site.UsernameID = "user";
        site.UsernameValue = "bob";
        site.PasswordID = "pass";
        // The apostrophe checks escaping: the saved it's appears in the script as it\'s, because
        // the Java literal "it\\'s" is the text it\'s.
        site.PasswordValue = "it's";
        site.SubmitID = "go";
        open(site, reader(ApplicationSettings.READER_TYPE_USB, "", ""));

        client().onPageFinished(web, "http://shop.test/login");
        after(1);
        assertTrue(evaluated(), evaluated().contains("getElementById('user');usernameInput.value='bob';"));
        assertTrue(evaluated(), evaluated().contains("getElementById('pass');passwordInput.value='it\\'s';"));
        // The submit click must come last, after both fields are filled.
        assertTrue(evaluated(), evaluated().endsWith("getElementById('go');submitButton.click();"));

        String[] proceeded = new String[1];
        client().onReceivedHttpAuthRequest(web, new HttpAuthHandler()
        {
            @Override
            public void proceed(String username, String password)
            {
                proceeded[0] = username + "/" + password;
            }
        }, "shop.test", "Shop");
        // HTTP authentication gets the saved password as stored, without the script escaping.
        assertEquals("bob/it's", proceeded[0]);
    }

    @Test
    public void httpAuthenticationWithoutASavedLoginAsksInThePopup()
    {
        open("http://shop.test/");
        String[] answer = new String[1];
        HttpAuthHandler handler = new HttpAuthHandler()
        {
            @Override
            public void proceed(String username, String password)
            {
                answer[0] = username + "/" + password;
            }

            @Override
            public void cancel()
            {
                answer[0] = "cancelled";
            }
        };

        // With no saved login, the request opens the Login Required popup. OK passes the typed
        // name and password to proceed and returns to the browser.
        client().onReceivedHttpAuthRequest(web, handler, "shop.test", "Shop");
        after(1);
        assertEquals("Login Required", shown(R.id.titleTextView));
        ((TextView) find(R.id.userNameEditText)).setText("ann");
        ((TextView) find(R.id.passwordEditText)).setText("pw");
        touch(find(R.id.okButton));
        assertEquals("ann/pw", answer[0]);
        assertTrue(TestApp.top(activity) instanceof BrowserFragment);

        // The same popup's Cancel calls the handler's cancel, and the browser is again on top.
        client().onReceivedHttpAuthRequest(web, handler, "shop.test", "Shop");
        after(1);
        touch(find(R.id.cancelButton));
        assertEquals("cancelled", answer[0]);
        assertTrue(TestApp.top(activity) instanceof BrowserFragment);
    }

    /** Browse from a site's settings: the browser in set-up mode over the settings. */
    private FavoriteSetting setUp(boolean[] updated)
    {
        // A site is opened first so the session exists. A set-up-mode browser for a blank site is
        // then pushed as a popup, and its callback records that the site was updated.
        open("http://other.test/");
        FavoriteSetting site = new FavoriteSetting("Shop", "#FFF", false, false, "");
        browser = new BrowserFragment();
        browser.initialize(session(), site, true, () -> updated[0] = true);
        session().showFragment("BrowserFragment", browser, FragmentAction.ActionType.Popup);
        after(1);
        web = webView(browser);
        assertTrue(find(R.id.urlContainer).isShown());
        return site;
    }

    @Test
    public void setUpModeCapturesALoginAndReturnsItToTheSiteSettings() throws Exception
    {
        boolean[] updated = new boolean[1];
        FavoriteSetting site = setUp(updated);

        client().onPageFinished(web, "http://shop.test/login");
        after(1);
        // In set-up mode the finished page gets a script that reports the login fields to
        // processLoginCredential instead of filling them.
        assertTrue(evaluated().contains("WebViewJSInterface.processLoginCredential(window.location.href, usernameID"));
        page("processLoginCredential", "http://shop.test/login", "user", "bob", "pass", "pw", "go");
        assertEquals("Password Detected", shown(R.id.titleTextView));
        // Accepting the Password Detected popup copies all six reported values into the site,
        // calls the update callback and closes the browser.
        click(R.id.button1);

        assertEquals("http://shop.test/login user bob pass pw go",
                String.join(" ", site.SiteURL, site.UsernameID, site.UsernameValue, site.PasswordID, site.PasswordValue, site.SubmitID));
        assertTrue(updated[0]);
        assertNotSame(browser, TestApp.top(activity));
    }

    @Test
    public void anHttpLoginCapturedInSetUpModeIsSavedWithTheSiteAndAnswersItsAuthentication()
    {
        // The same path through the app's screens: Favorites, add link, name the site Bank, then
        // Browse, which opens the set-up browser.
        open("http://other.test/");
        session().showFavoritesFragment();
        after(1);
        TestApp.top(activity).onOptionsItemSelected(new RoboMenuItem(R.id.action_add_link));
        after(1);
        ((TextView) find(R.id.siteEditText)).setText("Bank");
        click(R.id.browseButton);
        browser = (BrowserFragment) TestApp.top(activity);
        web = webView(browser);
        String[] proceeded = new String[1];
        HttpAuthHandler handler = new HttpAuthHandler()
        {
            @Override
            public void proceed(String username, String password)
            {
                proceeded[0] = username + "/" + password;
            }
        };

        client().onReceivedHttpAuthRequest(web, handler, "bank.test", "Bank");
        after(1);
        ((TextView) find(R.id.userNameEditText)).setText("ann");
        ((TextView) find(R.id.passwordEditText)).setText("pw");
        // The login typed into the popup is remembered. button1 accepts the capture that follows
        // the finished page, and Save stores Bank with it.
        touch(find(R.id.okButton));
        client().onPageFinished(web, "http://bank.test/");
        click(R.id.button1);
        click(R.id.saveButton);

        // Cleared, so the assert below proves the answer comes from the saved site.
        proceeded[0] = null;
        ListView sites = (ListView) find(R.id.favoriteSettingslistView);
        // Row 1 is Bank: row 0 holds Shop, saved by open.
        sites.getChildAt(1).findViewById(R.id.titleButton).performClick();
        after(1);
        web = webView((BrowserFragment) TestApp.top(activity));
        client().onReceivedHttpAuthRequest(web, handler, "bank.test", "Bank");
        // A saved login answers without any popup, and here without advancing the looper, so the
        // answer is given synchronously.
        assertEquals("ann/pw", proceeded[0]);
    }

    @Test
    public void closingSetUpModeSavesTheSiteAndAPreview()
    {
        boolean[] updated = new boolean[1];
        FavoriteSetting site = setUp(updated);
        // Closing set-up mode takes the site's URL from the last finished page and saves a 60 by
        // 60 preview.
        client().onPageFinished(web, "https://shop.test/");

        browser.onOptionsItemSelected(new RoboMenuItem(R.id.action_browser_close));
        after(1);

        assertEquals("https://shop.test/", site.SiteURL);
        assertEquals(60, site.SitePreview.getWidth());
        assertEquals(60, site.SitePreview.getHeight());
        assertTrue(updated[0]);
        assertNotSame(browser, TestApp.top(activity));
    }

    @Test
    public void theMenuRefreshesOpensReaderSettingsAndClosesToTheFavorites()
    {
        open("http://shop.test/");

        // Refresh clears the view and the cache before reloading once.
        browser.onOptionsItemSelected(new RoboMenuItem(R.id.action_browser_refresh));
        assertTrue(shadowOf(web).wasClearViewCalled());
        assertTrue(shadowOf(web).wasClearCacheCalled());
        assertEquals(1, shadowOf(web).getReloadInvocations());

        browser.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        after(1);
        assertTrue(TestApp.top(activity) instanceof SetReadersFragment);
        // Popping the back stack returns to the browser for the next menu item.
        activity.getFragmentManager().popBackStack();
        after(1);

        browser.onOptionsItemSelected(new RoboMenuItem(R.id.action_browser_close));
        after(1);
        // Close asks for confirmation; button1 confirms and goes to the favorites list.
        assertEquals("Close Browser", shown(R.id.titleTextView));
        click(R.id.button1);
        assertTrue(TestApp.top(activity) instanceof FavoritesFragment);
    }

    @Test
    @Config(shadows = PrintJobs.class)
    public void printAndThePagesWindowPrintMakeAPrintJob() throws Exception
    {
        PrintJobs.sJobs.clear();
        open("http://shop.test/");
        // With the default printer type, printing goes through PrintManager. The menu item and the
        // page's window.print each add one job, so two names are recorded.
        session().getApplicationSettings().mPrinterType = ApplicationSettings.PRINTER_TYPE_DEFAULT;

        browser.onOptionsItemSelected(new RoboMenuItem(R.id.action_print));
        page("RequestJSPrint");

        assertEquals("[MagneFlex Print Job, MagneFlex Print Job]", PrintJobs.sJobs.toString());
    }

    @Test
    public void backGoesBackInThePageHistory()
    {
        open("http://shop.test/");
        shadowOf(web).setCanGoBack(true);

        // The key listener sits in View's private ListenerInfo, so it is read reflectively. A back
        // key-up with history is consumed and goes back once.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
        assertTrue(keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));

        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void aFileInputReceivesTheChosenFile()
    {
        open("http://shop.test/");
        Uri[][] chosen = new Uri[1][];

        // Both file chooser tests pass null for the chooser parameters. The fragment starts a
        // chooser intent, and the picked URI comes back as a one-element array.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> chosen[0] = value, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/receipt.pdf")));

        assertEquals(Uri.parse("content://files/receipt.pdf"), chosen[0][0]);
    }

    @Test
    public void aCancelledFileChooserAnswersTheFileInputWithNothing()
    {
        open("http://shop.test/");
        // Starts non-null, so the assert proves a cancel answers the callback with null rather
        // than skipping it.
        Uri[][] chosen = { new Uri[0] };

        shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> chosen[0] = value, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);

        assertEquals(null, chosen[0]);
    }

    @Test
    public void getImageSendsTheCameraPictureAsPng() throws Exception
    {
        open("http://shop.test/");

        request("operation=requestGetImage&destinationURL=http://shop.test/image&passInData=7");
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Writes an 8 by 4 PNG to the path the fragment put in EXTRA_OUTPUT, as a camera app
        // would.
        try (OutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()))
        {
            Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        after(3);

        assertTrue(loaded(), loaded().startsWith("http://shop.test/image?opType=REQUEST_IMAGE_RESULT&ImageDataIn="));
        assertTrue(loaded(), loaded().endsWith(DONE));
        // ImageDataIn is base64 PNG; a decoded width of 8 shows it is the picture written above.
        byte[] png = Base64.decode(Uri.parse(loaded()).getQueryParameter("ImageDataIn"), Base64.DEFAULT);
        assertEquals(8, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
        assertTrue(TestApp.top(activity) instanceof BrowserFragment);
    }

    @Test
    public void userAuthenticationAsksTheScreenLock()
    {
        open("http://shop.test/");
        KeyguardManager keyguard = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        // Both flags are set so the screen lock check is available; an OK result from the started
        // check gives UserAuthenticationResult=true.
        shadowOf(keyguard).setIsKeyguardSecure(true);
        shadowOf(keyguard).setIsDeviceSecure(true);

        request("operation=requestUserAuthentication&destinationURL=http://shop.test/auth&passInData=7");
        Intent check = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(check, Activity.RESULT_OK, null);
        after(1);

        assertEquals("http://shop.test/auth?opType=USER_AUTHENTICATION_RESULT&UserAuthenticationResult=true" + DONE, loaded());
    }

    @Test
    public void thePageShowsAndHidesTheToolbar() throws Exception
    {
        open("http://shop.test/");
        assertTrue(activity.getSupportActionBar().isShowing());

        // The page's bridge call toggles the action bar, which the browser shows at start.
        page("RequestMagneFlexFeature", "featureType=requestHideToolbar");
        assertFalse(activity.getSupportActionBar().isShowing());

        page("RequestMagneFlexFeature", "featureType=requestShowToolbar");
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void aPageOfAnotherSiteGetsNoReaderAndSavesNoLogin() throws Exception
    {
        MTCardReader reader = MTCardReader.plugIn(MTConnectionType.USB, "");
        open("http://shop.test/");

        // Starting a page on another host makes the page foreign. Its bridge swipe request and
        // login capture are ignored, and its operation URL is left for the WebView to load.
        client().onPageStarted(web, "http://other.test/", null);
        page("RequestCardSwipe", "destinationURL=http://other.test/paid&passInData=7");
        page("processLoginCredential", "http://other.test/", "user", "eve", "pass", "pw", "go");
        assertFalse(client().shouldOverrideUrlLoading(web, "http://other.test/?operation=requestCardSwipe&passInData=7"));
        after(1);

        assertTrue(TestApp.top(activity) instanceof BrowserFragment);
        // A refused swipe shows that no operation is waiting on the reader.
        assertFalse(reader.swipe(TRACK1, TRACK2, ""));
    }

    @Test
    public void aBridgeRequestTakesItsTurnWithALoginAskedMeanwhile() throws Exception
    {
        MTCardReader.plugIn(MTConnectionType.USB, "");
        open("http://shop.test/");
        Object bridge = shadowOf(web).getJavascriptInterface("WebViewJSInterface");
        // The bridge is called on its own thread without running the looper, so anything it posts
        // to the main thread has not run yet.
        Thread thread = new Thread(() -> ReflectionHelpers.callInstanceMethod(bridge, "RequestCardSwipe",
                ClassParameter.from(String.class, "destinationURL=http://shop.test/paid&passInData=7")));
        thread.start();
        thread.join();
        assertEquals(null, (Object) ReflectionHelpers.getField(browser, "mMagneFlexOperation"));   // not begun on the page's thread

        // Running the looper after an HTTP login request shows the queued swipe's status, so the
        // login arriving meanwhile did not drop it.
        client().onReceivedHttpAuthRequest(web, new HttpAuthHandler() {}, "shop.test", "Shop");
        after(1);
        assertEquals("Reader connected\n\nPlease swipe card...", shown(R.id.textViewDeviceStatus));
    }

    // ---- The reader ----

    @Test
    public void aCardSwipeGoesToTheDestinationURL()
    {
        MTCardReader reader = MTCardReader.plugIn(MTConnectionType.USB, "");
        open("http://shop.test/");

        request("operation=requestCardSwipe&destinationURL=http://shop.test/paid&passInData=7");
        assertEquals("Reader connected\n\nPlease swipe card...", shown(R.id.textViewDeviceStatus));
        assertTrue(reader.swipe(TRACK1, TRACK2, ""));
        after(3);

        // Track 2 with the middle digits masked, as hex. It is 33 characters, so its length byte
        // is 33, written as 21.
        String masked = MTParser.getHexString(";411111******1111=25121010000000?".getBytes());
        assertTrue(loaded(), loaded().startsWith("http://shop.test/paid?opType=CARD_SWIPE&CardDataIn=FA"));
        assertTrue(loaded(), loaded().endsWith("DFDF3201" + "00" + "DFDF33" + String.format("%02X", masked.length() / 2) + masked
                + "DFDF340102DFDF3500" + DONE));
        assertTrue(TestApp.top(activity) instanceof BrowserFragment);
        // A second swipe is refused because the operation ended with the first.
        assertFalse(reader.swipe(TRACK1, TRACK2, ""));
    }

    @Test
    public void anEMVTransactionAsksTheLanguageAndSendsTheAcquirersReply() throws Exception
    {
        MTCardReader reader = MTCardReader.pair(MTConnectionType.BLEEMV, "00:11:22:33:44:55");
        open(new FavoriteSetting("Shop", "#FFF", true, false, "http://shop.test/"),
                reader(ApplicationSettings.READER_TYPE_BLEEMV, "Counter", "00:11:22:33:44:55"));

        // An EMV start through the bridge on a BLE EMV reader. Inserting a card that offers en and
        // fr brings up the language popup, and choosing French sends the ARQC to onDeviceARQC.
        page("RequestStartEMVTransaction", "readerArgument=amount:12.34&passInData=7");
        assertEquals("INSERT CARD", shown(R.id.textViewDeviceStatus));
        assertTrue(reader.insertCard(TRACK2, "en", "fr"));
        after(1);
        assertEquals("Select Language", shown(R.id.titleTextView));
        choose("French");

        String arqc = evaluated();
        assertTrue(arqc, arqc.startsWith("onDeviceARQC('opType=EMV_ARQC&arqcData="));
        assertTrue(arqc, arqc.contains("9F0206000000001234") && arqc.contains("5F2D026672"));
        assertTrue(arqc, arqc.endsWith("&operationStatus=0&errorCode=0&errorMessage=OK&quickChipMode=false&passInData=7');"));

        page("RequestSendARPC", "readerArgument=8A023030&passInData=8");
        // substring(14, length - 3) strips the 14 characters of onDeviceARQC(' and the closing ');
        // leaving a query string to parse. batchData must be arqcData followed by the page's ARPC.
        String arqcData = Uri.parse("http://x/?" + arqc.substring(14, arqc.length() - 3)).getQueryParameter("arqcData");
        assertEquals("onDeviceTransactionResult('opType=EMV_TRANS_RESULT&batchData=" + arqcData + "8A023030"
                + "&operationStatus=0&errorCode=0&errorMessage=OK&passInData=8');", evaluated());
    }

    @Test
    public void commandsAndExtendedCommandsAnswerThePage() throws Exception
    {
        MTCardReader reader = MTCardReader.plugIn(MTConnectionType.USB, "");
        // The reader replies 0102 to command 0003. The plain and extended commands answer with the
        // same result through different callbacks.
        reader.answer("0003", "0102");
        open("http://shop.test/");

        page("RequestSendCommand", "readerArgument=0003&passInData=7");
        assertEquals("onDeviceResponse('opType=SEND_COMMAND_RESULT&operationStatus=0&errorCode=0&errorMessage=OK"
                + "&commandID=0003&commandResult=0102&passInData=7');", evaluated());

        page("RequestSendExtendedCommand", "readerArgument=0003&passInData=7");
        assertEquals("onDeviceExtendedResponse('opType=SEND_EXTENDED_COMMAND_RESULT&operationStatus=0&errorCode=0&errorMessage=OK"
                + "&commandID=0003&commandResult=0102&passInData=7');", evaluated());
    }

    @Test
    public void thePinPadTakesAPinACardNumberAndASignature()
    {
        MTPinPad pad = MTPinPad.plugIn(MTConnectionType.USB, "");
        open(new FavoriteSetting("Shop", "#FFF", true, false, "http://shop.test/"),
                reader(ApplicationSettings.READER_TYPE_PPSCRA_USB, "", ""));

        // PIN, manual card and signature run one after another on the same pad. The KSN may be any
        // 20 hex digits.
        request("operation=requestPIN&destinationURL=http://shop.test/pin&passInData=7");
        assertEquals("Reader connected\n\nPlease follow instructions shown on the reader.", shown(R.id.textViewDeviceStatus));
        assertTrue(pad.keyPIN("1234"));
        after(3);
        assertTrue(loaded(), loaded().matches("http://shop.test/pin\\?opType=PIN_RESULT&pinKSN=[0-9A-F]{20}&pinEPB=041234FFFFFFFFFF" + DONE));

        request("operation=requestManualCard&destinationURL=http://shop.test/card&passInData=7");
        assertTrue(pad.keyCard("4111111111111111", "2512"));
        after(3);
        assertTrue(loaded(), loaded().startsWith("http://shop.test/card?opType=CARD_MANUAL_RESULT&cardDataIn=FA"));
        assertTrue(loaded(), loaded().contains(MTParser.getHexString(";411111******1111=2512?".getBytes())));

        request("operation=requestSignature&destinationURL=http://shop.test/sign&passInData=7");
        assertTrue(pad.sign(10, 300));
        after(3);
        // 000A012C is 10 and 300, each written as four hex digits.
        assertEquals("http://shop.test/sign?opType=SIGNATURE_RESULT&signatureDataIn=000A012C" + DONE, loaded());
    }

    @Test
    public void aSavedTlsPinPadWithTheProductionCertificateIsChecked()
    {
        // The saved reader is an IP reader over SSL at the same address.
        MTPinPad pad = MTPinPad.plugIn(MTConnectionType.Net_TLS12_Trust_All, "127.0.0.1");   // passes no check
        open(new FavoriteSetting("Shop", "#FFF", true, false, "http://shop.test/"),
                reader(ApplicationSettings.READER_TYPE_PPSCRA_IP_SSL, "", "127.0.0.1"));

        request("operation=requestPIN&destinationURL=http://shop.test/pin&passInData=7");
        // keyPIN returning false means no PIN prompt reached the pad.
        assertFalse(pad.keyPIN("1234"));
    }

    @Test
    public void aPostedResultReachesTheServerOnceAndItsAnswerIsShown() throws Exception
    {
        MTCardReader reader = MTCardReader.plugIn(MTConnectionType.USB, "");
        open("http://shop.test/");
        ArrayList<String> posts = new ArrayList<String>();
        // Port 0 lets the system pick a free port. The handler records each request's method and
        // body and answers Paid with a 4-byte length.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/paid", exchange ->
        {
            posts.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes()));
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("Paid".getBytes());
            exchange.close();
        });
        server.start();
        String paid = "http://127.0.0.1:" + server.getAddress().getPort() + "/paid";

        // httpMethod=POST makes the result go to the server. The first intercepted request returns
        // its answer, and the second must not post again.
        request("operation=requestCardSwipe&httpMethod=POST&destinationURL=" + paid + "&passInData=7");
        assertTrue(reader.swipe(TRACK1, TRACK2, ""));
        after(3);
        // The WebView's post of the result, then the page's next request.
        WebResourceResponse answer = client().shouldInterceptRequest(web, paid);
        client().shouldInterceptRequest(web, paid);
        server.stop(0);

        assertEquals("Paid", new String(answer.getData().readAllBytes()));
        assertEquals(1, posts.size());
        assertTrue(posts.get(0), posts.get(0).startsWith("POST opType=CARD_SWIPE&CardDataIn=FA"));
    }

    @Test
    public void aTimeOutOrAnInvalidCommandSendsErrorCode103()
    {
        MTCardReader.plugIn(MTConnectionType.USB, "");
        open("http://shop.test/");

        // A five-second time limit runs out within after(5). The error URL repeats the operation
        // name as opType, with errorCode 103.
        request("operation=requestCardSwipe&readerArgument=timeLimit:05&destinationURL=http://shop.test/err&passInData=7");
        after(5);
        assertEquals("http://shop.test/err?opType=requestCardSwipe&errorCode=103&errorMessage=Operation Timed Out&passInData=7", loaded());

        // An invalid command fails at once, within the second that request runs.
        request("operation=requestSendCommand&readerArgument=ZZ&destinationURL=http://shop.test/err&passInData=7");
        assertEquals("http://shop.test/err?opType=requestSendCommand&errorCode=103&errorMessage=Invalid Command&passInData=7", loaded());
    }

    @Test
    public void aPaymentStatusErrorIsShown()
    {
        MTCardReader.plugIn(MTConnectionType.USB, "");
        open("http://shop.test/");

        // An EMV start on a USB card reader gives the Payment Status popup, and button2 dismisses
        // it back to the browser.
        request("operation=requestStartEMVTransaction&destinationURL=http://shop.test/emv&passInData=7");
        assertEquals("Payment Status", shown(R.id.titleTextView));
        assertEquals("Feature Not Supported", shown(R.id.messageTextView));
        click(R.id.button2);

        assertTrue(TestApp.top(activity) instanceof BrowserFragment);
    }

    @Test
    public void aReaderThatDoesNotOpenShowsWhy()
    {
        // This reader is plugged in but not paired, and the saved BLE entry then reports Not
        // Paired.
        MTCardReader.plugIn(MTConnectionType.BLE, "00:11:22:33:44:55");
        open(new FavoriteSetting("Shop", "#FFF", true, false, "http://shop.test/"),
                reader(ApplicationSettings.READER_TYPE_BLE, "Counter", "00:11:22:33:44:55"));

        request("operation=requestCardSwipe&destinationURL=http://shop.test/paid&passInData=7");
        assertEquals("Not Paired", shown(R.id.titleTextView));
        click(R.id.button2);
        after(1);

        assertTrue(TestApp.top(activity) instanceof BrowserFragment);
    }

    @Test
    public void anUnreachableReaderOffersTheEnabledReadersAndRetriesWithTheChosenOne() throws Exception
    {
        // The paired BLE reader's address differs from the saved default, so the default cannot
        // connect and the USB reader is offered as the other enabled device.
        MTCardReader.pair(MTConnectionType.BLE, "00:11:22:33:44:66");
        MTCardReader usb = MTCardReader.plugIn(MTConnectionType.USB, "");
        usb.answer("0003", "0102");
        open(new FavoriteSetting("Shop", "#FFF", true, false, "http://shop.test/"),
                reader(ApplicationSettings.READER_TYPE_BLE, "Counter", "00:11:22:33:44:55"),
                reader(ApplicationSettings.READER_TYPE_USB, "", ""));

        // A bridge request is retried through the bridge: its result reaches the page's callback.
        page("RequestSendCommand", "readerArgument=0003&passInData=7");
        // For a bridge request, button1 of the popup leads to the device choice, and the result
        // returns through the page's callback.
        click(R.id.button1);
        choose("USB Reader");
        assertEquals("onDeviceResponse('opType=SEND_COMMAND_RESULT&operationStatus=0&errorCode=0&errorMessage=OK"
                + "&commandID=0003&commandResult=0102&passInData=7');", evaluated());

        request("operation=requestCardSwipe&destinationURL=http://shop.test/paid&passInData=7");
        // A URL request asks in two steps: Cannot connect to default device, then Select A Device.
        assertEquals("Cannot connect to default device", shown(R.id.titleTextView));
        click(R.id.button1);
        assertEquals("Select A Device", shown(R.id.titleTextView));
        choose("USB Reader");
        after(1);

        assertTrue(usb.swipe(TRACK1, TRACK2, ""));
        after(3);
        assertTrue(loaded(), loaded().startsWith("http://shop.test/paid?opType=CARD_SWIPE&CardDataIn=FA"));
    }

    @Test
    public void cancelStopsTheOperation()
    {
        MTCardReader reader = MTCardReader.plugIn(MTConnectionType.USB, "");
        open("http://shop.test/");

        request("operation=requestCardSwipe&destinationURL=http://shop.test/paid&passInData=7");
        // Cancel returns to the browser and the reader stops accepting swipes. A minute later the
        // last load is still the start page, so no late result was sent.
        click(R.id.cancelButton);

        assertTrue(TestApp.top(activity) instanceof BrowserFragment);
        assertFalse(reader.swipe(TRACK1, TRACK2, ""));
        after(60);
        assertEquals("http://shop.test/", loaded());
    }
}
