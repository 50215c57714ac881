/*
 * Hosts a single web site in a full-screen WebView built entirely in code, with a thin progress
 * bar and an offline overlay stacked above it in a FrameLayout. onCreate builds the views,
 * configureWebView installs settings and client objects, and then either restores saved WebView
 * state or calls loadHome. The static inner classes keep a reference back to the activity and
 * forward events into its package-private methods: navigations go through handleUrl, load progress
 * drives progressBar, main-frame errors reveal offlineOverlay, and a JavaScript bridge reaches
 * doPrintReceipt on the UI thread. Back presses walk the WebView history before the activity may
 * close.
 */
package com.talmetia.futureexpress;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Android wrapper that loads the web site inside a full-screen WebView.
 *
 * Features:
 *  - JavaScript / DOM-storage / cookie support
 *  - Print bridge (window.print() -> Android print dialog)
 *  - External links (other hosts, tel:, mailto:, etc.) opened in proper apps
 *  - Offline / error view with retry button
 *  - Native progress bar at the top
 *  - Hides the in-page sticky action bar (#talmetiaAppBar)
 */
public class MainActivity extends Activity {

    // ============================================================
    // CONFIG
    // ============================================================
    public static final String HOME_URL     = "https://parcel-service.example/";
    /**
     * Only these two exact hosts, compared after lowercasing, stay inside the WebView; any other
     * subdomain is handed to an external app by handleUrl.
     */
    public static final String HOST_PRIMARY = "parcel-service.example";
    public static final String HOST_WWW     = "www.parcel-service.example";

    /**
     * These views are package-private so the static inner client classes can reach them through
     * their act reference; all three are assigned in onCreate before any client is attached.
     */
    WebView webView;
    ProgressBar progressBar;
    LinearLayout offlineOverlay;
    /**
     * Holds the time in milliseconds of the last back press that showed the exit hint, so the
     * first press on any real clock falls into the hint branch.
     */
    private long lastBackPressedAt = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ---- Status bar color ----
        Window win = getWindow();
        // This flag must be set for setStatusBarColor to take effect.
        win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        win.setStatusBarColor(Color.parseColor("#047857"));

        // ---- Root layout ----
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#F8FAFC"));

        // ---- WebView ----
        webView = new WebView(this);
        FrameLayout.LayoutParams wvLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(wvLp);

        // ---- Progress bar (top thin) ----
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // The height is 10 raw pixels, not dp, so the bar's thickness varies with screen density,
        // and TOP gravity pins it over the WebView's top edge.
        FrameLayout.LayoutParams pLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, 10);
        pLp.gravity = Gravity.TOP;
        progressBar.setLayoutParams(pLp);
        progressBar.setMax(100);
        progressBar.setVisibility(View.GONE);

        // ---- Offline overlay (hidden by default) ----
        offlineOverlay = buildOfflineView();
        offlineOverlay.setVisibility(View.GONE);

        // The add order sets the z-order, so the overlay, added last, covers both the page and the
        // progress bar when it is visible.
        root.addView(webView);
        root.addView(progressBar);
        root.addView(offlineOverlay);
        setContentView(root);

        // Settings and clients must be installed before restoreState or loadHome, so that the
        // first navigation already passes through AppWebViewClient.
        configureWebView();
        // After a configuration change or process restore, the saved history is brought back
        // instead of the home page being reloaded.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            loadHome();
        }
    }

    // ============================================================
    // Offline / error view — tap retry to reload
    // ============================================================
    private LinearLayout buildOfflineView() {
        // The overlay is built once and stays attached; loadHome and the web clients only toggle
        // it between VISIBLE and GONE.
        LinearLayout overlay = new LinearLayout(this);
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setGravity(Gravity.CENTER);
        overlay.setBackgroundColor(Color.parseColor("#0F172A"));
        overlay.setPadding(64, 64, 64, 64);

        TextView title = new TextView(this);
        title.setText("Parcel Service");
        title.setTextColor(Color.parseColor("#34D399"));
        title.setTextSize(24);
        title.setGravity(Gravity.CENTER);
        overlay.addView(title);

        TextView body = new TextView(this);
        body.setText("\nইন্টারনেট সংযোগ পাওয়া যায়নি।\nঅনুগ্রহ করে আপনার সংযোগ চেক করে আবার চেষ্টা করুন।\n");
        body.setTextColor(Color.parseColor("#E2E8F0"));
        body.setTextSize(15);
        body.setGravity(Gravity.CENTER);
        overlay.addView(body);

        Button retry = new Button(this);
        retry.setText("পুনরায় চেষ্টা করুন");
        retry.setTextColor(Color.WHITE);
        retry.setAllCaps(false);
        retry.setPadding(56, 24, 56, 24);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#059669"));
        bg.setCornerRadius(24);
        retry.setBackground(bg);
        // Retry calls loadHome, which checks connectivity again and keeps the overlay shown if the
        // device is still offline.
        retry.setOnClickListener(new RetryClickListener(this));
        overlay.addView(retry);

        return overlay;
    }

    // ============================================================
    // WebView Configuration
    // ============================================================
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void configureWebView() {
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);          // localStorage / sessionStorage
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Lets page media start playing without a user tap.
        s.setMediaPlaybackRequiresUserGesture(false);

        // Cookies
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        // Bridge so JS `window.print()` (after our hijack) printPage() -> Android print dialog
        webView.addJavascriptInterface(new PrintBridge(this), "AndroidPrint");

        // Standard clients
        webView.setWebChromeClient(new AppChromeClient(this));
        webView.setWebViewClient(new AppWebViewClient(this));
    }

    // ============ Inner classes ============
    static class PrintBridge {
        private final MainActivity act;
        PrintBridge(MainActivity a) { this.act = a; }

        /**
         * JavaScript calls this on a WebView background thread, so the print work is posted to the
         * UI thread through PrintRunner instead of touching the WebView here.
         */
        @JavascriptInterface
        public void printPage() {
            act.runOnUiThread(new PrintRunner(act));
        }
    }

    /**
     * Runnable posted by PrintBridge so that doPrintReceipt runs on the UI thread.
     */
    static class PrintRunner implements Runnable {
        private final MainActivity act;
        PrintRunner(MainActivity a) { this.act = a; }
        @Override public void run() { act.doPrintReceipt(); }
    }

    static class RetryClickListener implements View.OnClickListener {
        private final MainActivity act;
        RetryClickListener(MainActivity a) { this.act = a; }
        @Override public void onClick(View v) { act.loadHome(); }
    }

    static class AppChromeClient extends WebChromeClient {
        private final MainActivity act;
        AppChromeClient(MainActivity a) { this.act = a; }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Any value under 100 shows and updates the bar, and reaching 100 hides it again, so a
            // load that stalls leaves the bar visible.
            if (newProgress < 100) {
                act.progressBar.setVisibility(View.VISIBLE);
                act.progressBar.setProgress(newProgress);
            } else {
                act.progressBar.setVisibility(View.GONE);
            }
        }
    }

    static class AppWebViewClient extends WebViewClient {
        private final MainActivity act;
        AppWebViewClient(MainActivity a) { this.act = a; }

        /**
         * Both overloads funnel into handleUrl; this String version serves older platform levels
         * that never call the WebResourceRequest version.
         */
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return act.handleUrl(url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return act.handleUrl(request.getUrl().toString());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Each new page start clears the overlay, so a successful navigation after an error
            // hides it without pressing retry.
            act.offlineOverlay.setVisibility(View.GONE);
        }

        /**
         * Runs after every page load, so the script is applied again to each new document; it
         * hides the element only if it exists and replaces window.print only when the bridge
         * object is present.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            // Hide the in-page sticky action bar and route window.print() to the native bridge.
            view.evaluateJavascript(
                "(function(){var bar=document.getElementById('talmetiaAppBar');"
                + "if(bar){bar.style.display='none';}"
                + "if(window.AndroidPrint){"
                + "window.print=function(){window.AndroidPrint.printPage();};"
                + "}"
                + "})();",
                null);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
            // Only main-frame failures show the overlay, so failed images, scripts or subframes
            // leave the page visible.
            if (req != null && req.isForMainFrame()) {
                act.offlineOverlay.setVisibility(View.VISIBLE);
            }
        }
    }

    // ============================================================
    // URL handling: keep our own host inside WebView,
    // route everything else (tel:, mailto:, intent:, etc.) to other apps.
    // ============================================================
    boolean handleUrl(String url) {
        // Returning false for a blank URL lets the WebView handle it itself.
        if (url == null || url.trim().length() == 0) return false;
        Uri uri = Uri.parse(url);
        // A missing scheme or host becomes an empty string that matches nothing; for example,
        // tel:123 has scheme tel and an empty host, so it goes to the external branch.
        String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase() : "";
        String host   = uri.getHost()   != null ? uri.getHost().toLowerCase()   : "";

        boolean isWeb = "http".equals(scheme) || "https".equals(scheme);
        boolean ourHost = HOST_PRIMARY.equals(host) || HOST_WWW.equals(host);

        // Both conditions are required, so an https link to another host and a non-web scheme on
        // our host both leave the app.
        if (isWeb && ourHost) {
            return false; // stay inside WebView
        }

        // Anything else (external HTTP, mailto, tel, etc.) opens in the right app
        try {
            // If no app can handle the URI, startActivity throws and the catch shows a toast; true
            // is returned either way, so the WebView never loads the URL itself.
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            Toast.makeText(this, "লিংকটি ওপেন করা যায়নি", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    void loadHome() {
        // When offline, the overlay is shown and no request is made, so the WebView keeps whatever
        // it last displayed underneath.
        if (!isOnline()) {
            offlineOverlay.setVisibility(View.VISIBLE);
            return;
        }
        offlineOverlay.setVisibility(View.GONE);
        webView.loadUrl(HOME_URL);
    }

    private boolean isOnline() {
        // Any exception counts as online, as a missing service does, which leaves real load
        // failures to onReceivedError.
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return true; // assume online
            NetworkInfo ni = cm.getActiveNetworkInfo();
            // No active network, or one that is not connected, counts as offline.
            return ni != null && ni.isConnected();
        } catch (Exception e) {
            return true;
        }
    }

    // ============================================================
    // Print: use the web print adapter so the page composes correctly,
    // and the user can pick "Save as PDF" from the system print dialog.
    // ============================================================
    void doPrintReceipt() {
        try {
            PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
            if (pm == null || webView == null) return;
            String jobName = "ParcelService-Receipt";
            // The adapter prints the page the WebView currently shows, and the default attributes
            // let the system dialog choose the printer and paper size.
            PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter(jobName);
            pm.print(jobName, adapter, new PrintAttributes.Builder().build());
        } catch (Exception e) {
            // Any failure creating or starting the print job is reported with a short toast
            // instead of crashing.
            Toast.makeText(this, "রিসিট প্রিন্ট করা যায়নি", Toast.LENGTH_SHORT).show();
        }
    }

    // ============================================================
    // Lifecycle
    // ============================================================
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the WebView history into the same bundle that onCreate later passes to
        // restoreState.
        webView.saveState(outState);
    }

    @Override
    public void onBackPressed() {
        // History is used up first, and the exit timer applies only once the WebView is on its
        // first page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        // Double-press to exit
        long now = System.currentTimeMillis();
        // A second press within 2000 ms of the hint exits; a later one shows the hint again.
        if (now - lastBackPressedAt < 2000) {
            super.onBackPressed();
        } else {
            lastBackPressedAt = now;
            Toast.makeText(this, "অ্যাপ থেকে বের হতে আবার ব্যাক চাপুন", Toast.LENGTH_SHORT).show();
        }
    }
}
