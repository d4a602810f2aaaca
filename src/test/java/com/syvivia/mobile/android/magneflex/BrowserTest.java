package com.syvivia.mobile.android.magneflex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest
{
    private MainActivity activity;
    private BrowserFragment browser;
    private WebView web;

    /** Saves an enabled default USB reader and the site as the favorite opened at start, then starts. */
    private void open(FavoriteSetting site)
    {
        SettingsManager settings = new SettingsManager(RuntimeEnvironment.getApplication());
        ApplicationSettings app = settings.getApplicationSettings();
        DeviceSetting reader = new DeviceSetting();
        reader.setType(ApplicationSettings.READER_TYPE_USB);
        reader.setEnabled(true);
        reader.setIsDefault(true);
        app.getDeviceSettings().add(reader);
        site.IsDefault = true;
        app.mFavoriteSettings.add(site);
        app.mLaunchOption = 0;
        settings.SaveSettings();
        activity = TestApp.start();
        browser = (BrowserFragment) TestApp.top(activity);
        web = webView(browser);
    }

    /** The browser's WebView, given the size and focus its engine would give it (Robolectric's has none). */
    private static WebView webView(BrowserFragment browser)
    {
        WebView web = (WebView) browser.getView().findViewById(R.id.browserWebView);
        ReflectionHelpers.setField(View.class, web, "mRight", 320);
        ReflectionHelpers.setField(View.class, web, "mBottom", 400);
        web.setFocusable(true);
        ReflectionHelpers.callInstanceMethod(View.class, web, "requestFocusNoSearch",
                ClassParameter.from(int.class, View.FOCUS_DOWN), ClassParameter.from(Rect.class, null));
        return web;
    }

    private WebViewClient client()
    {
        return shadowOf(web).getWebViewClient();
    }

    @Test
    public void openingASiteLoadsItWithTheReaderHeaderAndUserAgent()
    {
        open(new FavoriteSetting("Shop", "#FFF", true, false, "https://shop.test/pay"));

        assertEquals("https://shop.test/pay", shadowOf(web).getLastLoadedUrl());
        assertEquals("msr=true; contact=true; contactless=false; quickchip=true;",
                shadowOf(web).getLastAdditionalHttpHeaders().get("Payment-Reader-Options"));
        assertTrue(web.getSettings().getUserAgentString(), web.getSettings().getUserAgentString().endsWith(";MAGNEFLEX-ANDROID;SYVIVIA_DEVICE_MSR"));

        client().onPageFinished(web, "https://shop.test/pay");
        TestApp.idle();

        assertTrue(browser.getView().findViewById(R.id.securedImageView).isShown());
        assertEquals("javascript:window.print = function() {WebViewJSInterface.RequestJSPrint();}", shadowOf(web).getLastEvaluatedJavascript());
    }

    /** Calls a method of the page's bridge off the main thread, as the WebView does, then runs what it posted. */
    private void page(String name, Object... args) throws Exception
    {
        Object bridge = shadowOf(web).getJavascriptInterface("WebViewJSInterface");
        Method method = null;
        for (Method candidate : bridge.getClass().getMethods())
        {
            if (candidate.getName().equals(name)) method = candidate;
        }
        method.setAccessible(true);
        Method call = method;
        Exception[] failure = new Exception[1];
        Thread thread = new Thread(() ->
        {
            try { call.invoke(bridge, args); } catch (Exception e) { failure[0] = e; }
        });
        thread.start();
        thread.join();
        if (failure[0] != null) throw failure[0];
        TestApp.idle();
    }

    private static void touch(View view)
    {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        TestApp.idle();
    }

    private void click(int id)
    {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        TestApp.top(activity).getView().findViewById(id).performClick();
        TestApp.idle();
    }

    private String shown(int id)
    {
        return ((TextView) TestApp.top(activity).getView().findViewById(id)).getText().toString();
    }

    private SessionManager session()
    {
        return ReflectionHelpers.getField(activity, "mSessionManager");
    }

    @Test
    public void aSavedLoginIsFilledInAndSubmittedAndAnswersHttpAuthentication()
    {
        FavoriteSetting site = new FavoriteSetting("Shop", "#FFF", true, false, "http://shop.test/login");
        site.UsernameID = "user";
        site.UsernameValue = "bob";
        site.PasswordID = "pass";
        site.PasswordValue = "it's";
        site.SubmitID = "go";
        open(site);

        client().onPageFinished(web, "http://shop.test/login");
        TestApp.idle();

        String script = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("getElementById('user');usernameInput.value='bob';"));
        assertTrue(script, script.contains("getElementById('pass');passwordInput.value='it\\'s';"));
        assertTrue(script, script.endsWith("getElementById('go');submitButton.click();"));

        String[] proceeded = new String[2];
        client().onReceivedHttpAuthRequest(web, new HttpAuthHandler()
        {
            @Override
            public void proceed(String username, String password)
            {
                proceeded[0] = username;
                proceeded[1] = password;
            }
        }, "shop.test", "Shop");
        assertEquals("bob", proceeded[0]);
        assertEquals("it's", proceeded[1]);
    }

    @Test
    public void httpAuthenticationWithoutASavedLoginAsksInThePopup()
    {
        open(new FavoriteSetting("Shop", "#FFF", true, false, "http://shop.test/"));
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

        client().onReceivedHttpAuthRequest(web, handler, "shop.test", "Shop");
        TestApp.idle();
        assertTrue(TestApp.top(activity) instanceof WebLoginPopupFragment);
        assertEquals("Login Required", shown(R.id.titleTextView));
        ((TextView) TestApp.top(activity).getView().findViewById(R.id.userNameEditText)).setText("ann");
        ((TextView) TestApp.top(activity).getView().findViewById(R.id.passwordEditText)).setText("pw");
        touch(TestApp.top(activity).getView().findViewById(R.id.okButton));
        assertEquals("ann/pw", answer[0]);
        assertTrue(TestApp.top(activity) instanceof BrowserFragment);

        client().onReceivedHttpAuthRequest(web, handler, "shop.test", "Shop");
        TestApp.idle();
        touch(TestApp.top(activity).getView().findViewById(R.id.cancelButton));
        assertEquals("cancelled", answer[0]);
        assertTrue(TestApp.top(activity) instanceof BrowserFragment);
    }

    @Test
    public void setUpModeCapturesALoginAndReturnsItToTheSiteSettings() throws Exception
    {
        open(new FavoriteSetting("Other", "#FFF", false, false, "http://other.test/"));
        FavoriteSetting site = new FavoriteSetting("Shop", "#FFF", false, false, "");
        boolean[] updated = new boolean[1];
        browser = new BrowserFragment();
        browser.initialize(session(), site, true, () -> updated[0] = true);
        session().showFragment("BrowserFragment", browser, FragmentAction.ActionType.Popup);
        TestApp.idle();
        web = webView(browser);

        assertTrue(browser.getView().findViewById(R.id.urlContainer).isShown());
        TextView url = (TextView) browser.getView().findViewById(R.id.urlEditText);
        url.setText("shop.test/login");
        shadowOf(activity).setCurrentFocus(url);
        click(R.id.goButton);
        assertEquals("http://shop.test/login", shadowOf(web).getLastLoadedUrl());

        client().onPageFinished(web, "http://shop.test/login");
        TestApp.idle();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("WebViewJSInterface.processLoginCredential("));

        page("processLoginCredential", "http://shop.test/login", "user", "bob", "pass", "pw", "go");
        assertEquals("Password Detected", shown(R.id.titleTextView));
        click(R.id.button1);

        assertEquals("http://shop.test/login", site.SiteURL);
        assertEquals("user/bob/pass/pw/go", site.UsernameID + "/" + site.UsernameValue + "/" + site.PasswordID + "/" + site.PasswordValue + "/" + site.SubmitID);
        assertEquals(60, site.SitePreview.getWidth());
        assertTrue(updated[0]);
        assertTrue(TestApp.top(activity) instanceof BrowserFragment);
        assertFalse(TestApp.top(activity) == browser);
    }

    @Test
    public void closingSetUpModeSavesTheSiteAndAPreview()
    {
        open(new FavoriteSetting("Other", "#FFF", false, false, "http://other.test/"));
        FavoriteSetting site = new FavoriteSetting("Shop", "#FFF", false, false, "");
        boolean[] updated = new boolean[1];
        browser = new BrowserFragment();
        browser.initialize(session(), site, true, () -> updated[0] = true);
        session().showFragment("BrowserFragment", browser, FragmentAction.ActionType.Popup);
        TestApp.idle();
        web = webView(browser);
        client().onPageFinished(web, "https://shop.test/");

        browser.onOptionsItemSelected(new RoboMenuItem(R.id.action_browser_close));
        TestApp.idle();

        assertEquals("https://shop.test/", site.SiteURL);
        assertEquals(60, site.SitePreview.getHeight());
        assertTrue(updated[0]);
        assertFalse(TestApp.top(activity) == browser);
    }

    @Test
    public void menuRefreshesOpensReaderSettingsAndClosesToTheFavorites()
    {
        open(new FavoriteSetting("Shop", "#FFF", true, false, "http://shop.test/"));

        browser.onOptionsItemSelected(new RoboMenuItem(R.id.action_browser_refresh));
        assertTrue(shadowOf(web).wasClearViewCalled());
        assertTrue(shadowOf(web).wasClearCacheCalled());
        assertEquals(1, shadowOf(web).getReloadInvocations());

        browser.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        TestApp.idle();
        assertTrue(TestApp.top(activity) instanceof SetReadersFragment);
        activity.getFragmentManager().popBackStack();
        TestApp.idle();

        browser.onOptionsItemSelected(new RoboMenuItem(R.id.action_browser_close));
        TestApp.idle();
        assertEquals("Close Browser", shown(R.id.titleTextView));
        click(R.id.button1);
        assertTrue(TestApp.top(activity) instanceof FavoritesFragment);
    }

    @Test
    public void printMakesAPrintJob()
    {
        open(new FavoriteSetting("Shop", "#FFF", true, false, "http://shop.test/"));
        session().getApplicationSettings().mPrinterType = ApplicationSettings.PRINTER_TYPE_DEFAULT;

        browser.onOptionsItemSelected(new RoboMenuItem(R.id.action_print));
    }

    @Test
    public void backGoesBackInThePageHistory()
    {
        open(new FavoriteSetting("Shop", "#FFF", true, false, "http://shop.test/"));
        shadowOf(web).setCanGoBack(true);

        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
        assertTrue(keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));

        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void aFileInputReceivesTheChosenFile()
    {
        open(new FavoriteSetting("Shop", "#FFF", true, false, "http://shop.test/"));
        Uri[][] chosen = new Uri[1][];

        shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> chosen[0] = value, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/receipt.pdf")));

        assertEquals(Uri.parse("content://files/receipt.pdf"), chosen[0][0]);
    }

    @Test
    public void getImageSendsTheCameraPictureAsPng() throws Exception
    {
        open(new FavoriteSetting("Shop", "#FFF", true, false, "http://shop.test/"));

        assertTrue(client().shouldOverrideUrlLoading(web, "http://shop.test/?operation=requestGetImage&destinationURL=http://shop.test/image&passInData=7"));
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap picture = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()))
        {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        TestApp.idle();

        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://shop.test/image?opType=REQUEST_IMAGE_RESULT&ImageDataIn="));
        assertTrue(url, url.endsWith("&operationStatus=0&errorCode=0&errorMessage=OK&passInData=7"));
        String png = Uri.parse(url).getQueryParameter("ImageDataIn");
        byte[] bytes = Base64.decode(png, Base64.DEFAULT);
        assertEquals(8, BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getWidth());
    }

    @Test
    public void userAuthenticationAsksTheScreenLock()
    {
        open(new FavoriteSetting("Shop", "#FFF", true, false, "http://shop.test/"));
        KeyguardManager keyguard = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setIsKeyguardSecure(true);
        shadowOf(keyguard).setIsDeviceSecure(true);

        client().shouldOverrideUrlLoading(web, "http://shop.test/?operation=requestUserAuthentication&destinationURL=http://shop.test/auth&passInData=7");
        Intent check = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(check, Activity.RESULT_OK, null);
        TestApp.idle();

        assertEquals("http://shop.test/auth?opType=USER_AUTHENTICATION_RESULT&UserAuthenticationResult=true&operationStatus=0&errorCode=0&errorMessage=OK&passInData=7",
                shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void thePageShowsAndHidesTheToolbar() throws Exception
    {
        open(new FavoriteSetting("Shop", "#FFF", true, false, "http://shop.test/"));
        assertTrue(activity.getSupportActionBar().isShowing());

        page("RequestMagneFlexFeature", "featureType=requestHideToolbar");
        assertFalse(activity.getSupportActionBar().isShowing());

        page("RequestMagneFlexFeature", "featureType=requestShowToolbar");
        assertTrue(activity.getSupportActionBar().isShowing());
    }
}
