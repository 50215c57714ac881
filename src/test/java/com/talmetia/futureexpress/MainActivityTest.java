/*
 * Robolectric tests that build MainActivity, reach into its package-visible webView, progressBar
 * and offlineOverlay fields, and check how it wraps a WebView. They cover the home page load, the
 * offline overlay and its retry button, link routing to other apps, the progress bar, the script
 * injected after each page, the print bridge, state restore and back-press handling. Shadows fake
 * the network state and capture started intents, toasts, loaded URLs and evaluated JavaScript. A
 * custom PrintManager shadow keeps its results in static fields that outlive a single test.
 */
package com.talmetia.futureexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import java.util.Collections;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Registering the shadow at class level puts it in place for every test here, not only the print
 * test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingPrintManager.class)
public class MainActivityTest {

    /** Robolectric has no print service: this records the job that MainActivity hands over. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Holds the last job name passed to print. It is static so a test can read it without
         * looking up the shadow instance.
         */
        static String jobName;
        /**
         * When true, print throws, so a test can drive MainActivity's print-failure path.
         */
        static boolean fail;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter a, PrintAttributes attributes) {
            // The throw comes before the assignment, so a failed print leaves jobName at its
            // earlier value.
            if (fail) throw new IllegalStateException("no print service");
            jobName = name;
            return null;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity start() {
        // setup() runs the lifecycle through resume, so views exist and the onCreate home load has
        // already happened when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Builds a minimal request for the WebResourceRequest overloads. Only the URL and the
     * main-frame flag vary; the other answers are fixed.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void launcherStartsMainActivityOnHomePage() throws Exception {
        // Resolving the launch intent from the package manager checks the manifest, not just the
        // class.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertEquals("Parcel Service", a.getString(R.string.app_name));
        assertEquals("Parcel Service", a.getTitle().toString());
        assertEquals(R.style.AppTheme,
                app.getPackageManager().getActivityInfo(a.getComponentName(), 0).getThemeResource());
        assertEquals(Color.parseColor("#047857"), a.getWindow().getStatusBarColor());
        // The shadow records the last URL passed to loadUrl, which is how the home load is
        // observed.
        ShadowWebView web = shadowOf(a.webView);
        assertEquals(MainActivity.HOME_URL, web.getLastLoadedUrl());
        assertTrue(a.webView.getSettings().getJavaScriptEnabled());
        assertTrue(a.webView.getSettings().getDomStorageEnabled());
        // The name "AndroidPrint" must match the object the injected script calls.
        assertTrue(web.getJavascriptInterface("AndroidPrint") instanceof MainActivity.PrintBridge);
        assertEquals(View.GONE, a.progressBar.getVisibility());
        assertEquals(View.GONE, a.offlineOverlay.getVisibility());
    }

    @Test
    public void offlineStartShowsOverlayUntilRetryFindsNetwork() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // The real network info is saved first so it can be restored later. Setting null makes the
        // activity see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity a = start();
        assertEquals(View.VISIBLE, a.offlineOverlay.getVisibility());
        assertNull(shadowOf(a.webView).getLastLoadedUrl());

        // Assumes the retry button is the overlay's last child, so reordering the overlay's
        // children breaks this test.
        View retry = a.offlineOverlay.getChildAt(a.offlineOverlay.getChildCount() - 1);
        retry.performClick();
        // A retry while still offline must keep the overlay and load nothing.
        assertEquals(View.VISIBLE, a.offlineOverlay.getVisibility());
        assertNull(shadowOf(a.webView).getLastLoadedUrl());

        shadowOf(cm).setActiveNetworkInfo(online);
        retry.performClick();
        assertEquals(View.GONE, a.offlineOverlay.getVisibility());
        assertEquals(MainActivity.HOME_URL, shadowOf(a.webView).getLastLoadedUrl());
    }

    @Test
    public void linksStayOnOwnHostsAndOthersGoToApps() {
        MainActivity a = start();
        WebViewClient client = shadowOf(a.webView).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(a.webView, "https://parcel-service.example/track"));
        assertFalse(client.shouldOverrideUrlLoading(a.webView, request("HTTP://WWW.Parcel-Service.EXAMPLE/a", true)));
        // A blank URL is neither loaded elsewhere nor handed to another app.
        assertFalse(client.shouldOverrideUrlLoading(a.webView, " "));
        assertNull(shadowOf(a).getNextStartedActivity());

        // A subdomain, a tel: link and a mailto: link each count as external and must be sent out
        // as an ACTION_VIEW intent with the same URI.
        for (String url : new String[] {"https://shop.parcel-service.example/", "tel:0123", "mailto:help@parcel-service.example"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(a.webView, request(url, true)));
            Intent sent = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, sent.getAction());
            assertEquals(Uri.parse(url), sent.getData());
        }

        // With activity checking on, startActivity throws when nothing can handle the intent. The
        // handler must still return true, show the toast and leave the WebView on the home page.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(a.webView, "tel:0123"));
        assertEquals("লিংকটি ওপেন করা যায়নি", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.HOME_URL, shadowOf(a.webView).getLastLoadedUrl());
    }

    @Test
    public void progressBarShowsBelowHundredOnly() {
        MainActivity a = start();
        WebChromeClient chrome = shadowOf(a.webView).getWebChromeClient();
        // Below 100 the bar is shown with that value, so 40 sets progress to 40. At 100 it hides.
        chrome.onProgressChanged(a.webView, 40);
        assertEquals(View.VISIBLE, a.progressBar.getVisibility());
        assertEquals(40, a.progressBar.getProgress());
        chrome.onProgressChanged(a.webView, 100);
        assertEquals(View.GONE, a.progressBar.getVisibility());
    }

    @Test
    public void finishedPageHidesAppBarAndRoutesPrint() {
        MainActivity a = start();
        // onPageFinished must evaluate the script, which the shadow keeps as the last evaluated
        // JavaScript.
        shadowOf(a.webView).getWebViewClient().onPageFinished(a.webView, MainActivity.HOME_URL);
        String js = shadowOf(a.webView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("getElementById('talmetiaAppBar')"));
        assertTrue(js, js.contains("bar.style.display='none'"));
        // Replacing window.print sends the page's own print calls through the bridge.
        assertTrue(js, js.contains("window.print=function(){window.AndroidPrint.printPage();}"));
    }

    @Test
    public void onlyMainFrameErrorsShowOverlayUntilNextPage() {
        MainActivity a = start();
        WebViewClient client = shadowOf(a.webView).getWebViewClient();
        // A failed sub-resource (main frame false) must not show the overlay. The error argument
        // is null, so the handler must not read it in these cases.
        client.onReceivedError(a.webView, request("https://parcel-service.example/logo.png", false), null);
        assertEquals(View.GONE, a.offlineOverlay.getVisibility());
        client.onReceivedError(a.webView, request(MainActivity.HOME_URL, true), null);
        assertEquals(View.VISIBLE, a.offlineOverlay.getVisibility());
        // Starting the next page clears the overlay.
        client.onPageStarted(a.webView, MainActivity.HOME_URL, null);
        assertEquals(View.GONE, a.offlineOverlay.getVisibility());
    }

    @Test
    public void printBridgeHandsPageToPrintManager() {
        MainActivity a = start();
        MainActivity.PrintBridge bridge =
                (MainActivity.PrintBridge) shadowOf(a.webView).getJavascriptInterface("AndroidPrint");
        // The static fields may hold values from earlier tests, so they are reset first.
        RecordingPrintManager.jobName = null;
        RecordingPrintManager.fail = false;
        bridge.printPage();
        // Idling the main looper runs any work the bridge posted there before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ParcelService-Receipt", RecordingPrintManager.jobName);

        RecordingPrintManager.fail = true;
        bridge.printPage();
        shadowOf(Looper.getMainLooper()).idle();
        // A throwing print service must end in a toast, not a crash.
        assertEquals("রিসিট প্রিন্ট করা যায়নি", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedStateIsRestoredInsteadOfReloadingHome() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        // Pushing a history entry makes getUrl return that URL, which saveInstanceState then
        // stores in the bundle.
        shadowOf(first.get().webView).pushEntryToHistory("https://parcel-service.example/track/42");
        Bundle saved = new Bundle();
        first.saveInstanceState(saved);

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        // The restored activity must show the saved URL, not HOME_URL.
        assertEquals("https://parcel-service.example/track/42", again.webView.getUrl());
    }

    @Test
    public void backWalksHistoryThenNeedsSecondPressWithinTwoSeconds() throws InterruptedException {
        MainActivity a = start();
        // While the WebView can go back, back steps through its history and the activity keeps
        // running.
        shadowOf(a.webView).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, shadowOf(a.webView).getGoBackInvocations());
        assertFalse(a.isFinishing());

        shadowOf(a.webView).setCanGoBack(false);
        // The first back press with no history shows this hint instead of closing.
        String hint = "অ্যাপ থেকে বের হতে আবার ব্যাক চাপুন";
        a.onBackPressed();
        assertEquals(hint, ShadowToast.getTextOfLatestToast());
        // Waiting past the two-second window makes the next press count as a first press again, so
        // a second hint toast appears (count 2).
        Thread.sleep(2100); // MainActivity reads the wall clock, which Robolectric leaves running
        a.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(a.isFinishing());
        // A press right after the hint falls inside the window and finishes the activity.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
