/*
 * Renders a web page off-screen in a WebView and prints it as a raster image on a Star receipt
 * printer. print() builds and loads the view on the UI thread. One second after the page finishes
 * loading, startPrinting() fixes the viewport width and reads the body height. submitPrinting()
 * then lays the view out at 576 px by that height, captures it to a bitmap and scales it to the
 * paper width. It builds raster commands plus a cut command and sends them from a background
 * thread. The fields hold the state shared between these asynchronous steps, above all the current
 * WebView and the measured document height.
 */
package com.syvivia.mobile.android.magneflex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvivia.mobile.android.thirdparty.starmicronics.Communication;
import com.syvivia.mobile.android.thirdparty.starmicronics.PrinterFunctions;

public class StarPrinterService {
    /**
     * Replaced on every print() call; the later steps act on whatever view this holds when they
     * run.
     */
    private PrinterWebView mPrinterWebView;
    private String mURL;
    private String mAddress;
    private String mPrinterPort;
    private Context mContext;
    private int mDocumentWidth = 320;
    /**
     * Starts at 600 and is overwritten with the page's body height once startPrinting reads it.
     */
    private int mDocumentHeight = 600;
    private int mViewPortHeight = 0;
    private int mViewPortScrollHeight = 0;

    /**
     * Exposes the protected computeVerticalScrollRange() so the service can query the content
     * height.
     */
    class PrinterWebView extends WebView {
        PrinterWebView(Context context) {
            super(context);
        }

        int getVerticalScrollRange() {
            return computeVerticalScrollRange();
        }
    }

    public StarPrinterService(Context context, String address, String portname) {
        mPrinterWebView = null;

        mContext = context;
        mAddress = address;
        mPrinterPort = portname;
    }

    /**
     * Narrow paper is chosen only by a substring match on the port name.
     */
    private boolean hasTwoInchPaper()
    {
        return mPrinterPort.contains("mPOP") || mPrinterPort.contains("L200");
    }

    private int getPrintPageWidth() {
        // Output bitmap width: 384 px for the narrow paper, else 576 px.
        int width = hasTwoInchPaper() ? 384 : 576;

        return width;
    }

    private int getPageWidth() {
        // The page is always rendered 576 px wide, and the two-inch path scales it down
        // afterwards.
        int width = 576;
        return width;
    }

    private int getPageLength()
    {
        // Only a starting layout height for the first load; submitPrinting re-lays the view at the
        // measured document height.
        int length = 2400;
        length = hasTwoInchPaper() ? 2400 : 2400;
        return length;
    }

    private int getDocumentWidth()
    {
        return mDocumentWidth;
    }

    private int getDocumentHeight()
    {
        return mDocumentHeight;
    }

    private int getViewPortHeight()
    {
        return mViewPortHeight;
    }

    private int getViewPortScrollHeight()
    {
        return mViewPortScrollHeight;
    }

    /**
     * Returns at once; loading and printing happen later on the UI thread, and each call destroys
     * and replaces the previous WebView.
     */
    public void print(String url) {
        mURL = url;
        // The context given to the constructor must be an Activity, or this cast throws
        // ClassCastException.
        Activity activity = (Activity)mContext;
        activity.runOnUiThread
                (
                        new Runnable() {
                            @Override
                            public void run() {
                                if (mPrinterWebView != null) { mPrinterWebView.destroy(); }
                                mPrinterWebView = new PrinterWebView(mContext);

                                WebSettings webSettings = mPrinterWebView.getSettings();
                                // The script injection and the height query in startPrinting need
                                // JavaScript.
                                webSettings.setJavaScriptEnabled(true);
                                webSettings.setDomStorageEnabled(true);
                                webSettings.setLoadWithOverviewMode(true);
                                // With a wide viewport the WebView honours the viewport meta tag
                                // that startPrinting injects.
                                webSettings.setUseWideViewPort(true);

                                mPrinterWebView.setWebChromeClient(new WebChromeClient());
                                mPrinterWebView.setWebViewClient(new WebViewClient() {
                                    @Override
                                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                        // Returning false keeps redirects and links loading inside
                                        // this WebView rather than handing them to another app.
                                        return false;
                                    }

                                    @Override
                                    public void onPageFinished(WebView view, String url) {
                                        super.onPageFinished(view, url);

                                        // This Handler is created on the UI thread, so
                                        // startPrinting runs there one second after the load
                                        // completes.
                                        Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                startPrinting();
                                            }
                                        }, 1000);
                                    }
                                });

                                // The view is not added to any layout here, so it gets a size only
                                // through this explicit layout call.
                                mPrinterWebView.layout(0, 0, getPageWidth(), getPageLength());
                                // 100 percent scale makes CSS pixels match view pixels, so the
                                // body height read later maps directly to bitmap rows.
                                mPrinterWebView.setInitialScale(100);
                                // Clearing the disk cache too makes each print fetch the page
                                // fresh.
                                mPrinterWebView.clearCache(true);
                                mPrinterWebView.loadUrl(mURL);
                            }
                        }
                );
    }

    protected void startPrinting()
    {
            // The viewport width matches getPageWidth(), and the first three tables are set to 95%
            // width. If the page has fewer than three tables, the script stops at the missing one,
            // after the viewport tag has been added.
            String javascript = "var viewPortTag=document.createElement('meta');" +
                    "viewPortTag.id=\"viewport\";" +
                    "viewPortTag.name=\"viewport\";" +
                    "viewPortTag.content=\"width=" + getPageWidth() + ", initial-scale=1.0, " +
                    "maximum-scale=1.0, user-scalable=0\";" +
                    "document.getElementsByTagName('head')[0].appendChild(viewPortTag);" +
                    "document.getElementsByTagName('table')[0].width=\"95%\";" +
                    "document.getElementsByTagName('table')[1].width=\"95%\";" +
                    "document.getElementsByTagName('table')[2].width=\"95%\";";

            mPrinterWebView.evaluateJavascript(javascript, null);

            if (mPrinterWebView != null) {
                // The body height is read in CSS pixels, which equal view pixels at the scale set
                // in print().
                mPrinterWebView.evaluateJavascript("document.body.clientHeight", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String docHeight) {
                        if (!docHeight.isEmpty()) {
                            try {
                                // A result such as "1800" sets the height to 1800. A non-numeric
                                // result throws here and is swallowed, so nothing is printed.
                                mDocumentHeight = Integer.valueOf(docHeight);

                                submitPrinting(mPrinterWebView);
                            } catch (Exception ex) {

                            }
                        }
                    }
                });
            }
    }

    protected void submitPrinting(PrinterWebView webView)
    {
        if(webView != null) {
            // Re-lays the view at its full document height so the whole page fits in one capture,
            // e.g. 576 x 1800.
            mPrinterWebView.layout(0, 0, getPageWidth(), getDocumentHeight());
            mPrinterWebView.invalidate();

            try {
                Thread.sleep(500);
            } catch (Exception ex) {

            }

            webView.setDrawingCacheEnabled(true);
            // Measures the view to exactly the same size as the layout, so the drawing cache
            // covers the full page.
            webView.measure(View.MeasureSpec.makeMeasureSpec(getPageWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(getDocumentHeight(), View.MeasureSpec.EXACTLY));
            // draw the view
            webView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            webView.buildDrawingCache(false);

            byte[] rasterCommands = null;

            Bitmap drawBitmap = null;

            try {
                // If the drawing cache is null, createBitmap throws and drawBitmap stays null, so
                // no raster or cut commands are sent.
                drawBitmap = Bitmap.createBitmap(webView.getDrawingCache());

                webView.setDrawingCacheEnabled(false);
                webView.destroyDrawingCache();
            } catch (Exception ex) {

            }

            if (drawBitmap != null) {
                if (hasTwoInchPaper()) {

                    Bitmap printBitmap = null;
                    try {
                        // Scales width from 576 to 384 and the height by the same factor, so
                        // narrow output keeps the page's aspect ratio.
                        printBitmap = Bitmap.createScaledBitmap(drawBitmap, getPrintPageWidth(), getDocumentHeight() * getPrintPageWidth() / getPageWidth(), true);
                    } catch (Exception ex) {
                        printBitmap = null;
                    }

                    rasterCommands = PrinterFunctions.createCommandsEnglish2inchRasterModeReceipt(getPrintPageWidth(), printBitmap);
                } else {
                    Bitmap printBitmap = null;

                    try {
                        // On wide paper the print width equals the render width of 576, so only
                        // the height argument matters and it stays the document height.
                        printBitmap = Bitmap.createScaledBitmap(drawBitmap, getPrintPageWidth(), getDocumentHeight(), true);
                    } catch (Exception ex) {
                        printBitmap = null;
                    }

                    rasterCommands = PrinterFunctions.createCommandsEnglish3inchRasterModeReceipt(getPrintPageWidth(), false, printBitmap);
                }

                // Frees the captured bitmap once the raster commands have been built from the
                // scaled one.
                drawBitmap.recycle();
            }

            // The cut command is appended after the raster data, so the paper is cut below the
            // image. Without raster data nothing is sent, not even the cut.
            byte[] cutCommands = PrinterFunctions.createCommandsCutPaper();
            byte[] commands = null;

            if(rasterCommands != null) {
                commands = new byte[rasterCommands.length + cutCommands.length];

                System.arraycopy(rasterCommands, 0, commands, 0, rasterCommands.length);
                System.arraycopy(cutCommands, 0, commands, rasterCommands.length, cutCommands.length);
            }

            if (commands != null && commands.length > 0) {
                // The commands are copied into a final array so the anonymous Runnable below can
                // capture them.
                final byte[] finalPrinterCommands = new byte[commands.length];

                System.arraycopy(commands, 0, finalPrinterCommands, 0, commands.length);

                // The send runs on its own thread, keeping the printer I/O off the UI thread that
                // called this method.
                Thread commandsThread = new Thread
                        (
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Sends the whole buffer to the port name given to the
                                            // constructor, with the fixed arguments ";l" and
                                            // 10000.
                                            Communication.Result communicationResult =
                                                    Communication.sendCommands(finalPrinterCommands,
                                                            mPrinterPort, ";l", 10000, mContext);

                                            switch (communicationResult) {
                                                case Success:
                                                    break;
                                                default:
                                                    break;
                                            }
                                        } catch (Exception ex) {
                                        }
                                    }
                                }
                        );

                commandsThread.setPriority(Thread.MAX_PRIORITY);
                commandsThread.start();
            }
        }
    }
}
