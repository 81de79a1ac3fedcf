/*
 * Runs the main screen: a WebView browser with a navigation drawer that watches for video links
 * while pages load and offers them in a download dialog. Links reach handleMediaLinks from the
 * WebView's own URL interception or from page script calling the JavaScript-exposed methods. A
 * direct video file opens the dialog at once. Any other link starts PageLoadTask, which scans the
 * fetched page for a quoted .mp4 URL, retries once with a desktop user agent, and can fall back to
 * HttpFetchTask to read the first entry of an .m3u8 playlist. Shared fields carry state between
 * these steps, and isResumed with showPending hold the dialog back until the activity is started.
 */
package com.galdarix.mp4videodownloader;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ads.AdsHelper;

import utils.NotificationHelper;
import utils.RegexUtils;
import utils.ShareHelper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

/**
 * Receives drawer menu selections through onNavigationItemSelected, which onCreate registers on
 * the NavigationView.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
     /**
      * Set by the first back press and cleared by a Handler 2000 ms later, so only a second press
      * inside that window closes the activity.
      */
     boolean backPressedOnce = false; // pastikan tombol back di tekan dua kali baru keluar

    private WebView webView;
    EditText urlEditText;
    Button clearButton;
    private String inputUrl;
    private ProgressBar progressBar;
    ProgressDialog loadingDialog;


    ImageView goBackButton;

    LinearLayout guideLayout;

    /**
     * Static, so one interstitial is shared by every instance; onCreate builds it, and the
     * listener loads a fresh ad each time one is closed.
     */
    static InterstitialAd interstitialAd;
    /**
     * Starts at 5, and every increment in this class is guarded by adShowCount != 5, so the count
     * changes only while it differs from 5.
     */
    static int adShowCount = 5;


    public static String buildUrl(String protocol, String host) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(protocol).authority(host);
        return builder.build().toString();
    }

    /**
     * Needs interstitialAd to be built first, which onCreate does before its first call.
     */
    private void requestAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Matches when a known video extension ends the URL or is followed by a query: "clip.mp4" and
     * "clip.mp4?t=3" match, but "clip.mp4/" and "list.m3u8" do not. The check is case-sensitive.
     */
    public static boolean isVideoUrl(String url) {
        return url.endsWith(".mp4") || url.contains(".mp4?") ||
                url.endsWith(".flv") || url.contains(".flv?") ||
                url.endsWith(".webm") || url.contains(".webm?") ||
                url.endsWith(".mkv") || url.contains(".mkv?") ||
                url.endsWith(".avi") || url.contains(".avi?") ||
                url.endsWith(".wmv") || url.contains(".wmv?") ||
                url.endsWith(".rmvb") || url.contains(".rmvb?") ||
                url.endsWith(".mov") || url.contains(".mov?") ||
                url.endsWith(".3gp") || url.contains(".3gp?") ||
                url.endsWith(".rm") || url.contains(".rm?") ||
                url.endsWith(".mpeg") || url.contains(".mpeg?");
    }

    /**
     * Keeps the non-empty lines that do not start with '#'. For playlist text this drops tag lines
     * and leaves the entry URIs in their order.
     */
    public static ArrayList<String> parseUrlLines(String text) {
        ArrayList<String> found = new ArrayList<>();
        // Splits on '\n' only. GET bodies from both tasks are rebuilt with '\n' after each line,
        // so line structure survives the fetch.
        String[] lines = text.split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (!lines[i].startsWith("#")){
                if (!lines[i].isEmpty()) {
                    found.add(lines[i]);
                }
            }
        }

        return found;
    }

    /**
     * Direct video URL sent to the dialog under key "v"; cleared at the start of every
     * handleMediaLinks call.
     */
    String directVideoUrl = "";
    /**
     * Last direct video shown. A repeat of the same URL is ignored, so the dialog does not pop up
     * again for the same file.
     */
    String lastVideoUrl = "";
    /**
     * Page whose source was last fetched; a repeat of the same page is not fetched twice in a row.
     */
    String lastPageUrl = "";
    /**
     * Playlist URL kept when the intercepted link contains .m3u8. HttpFetchTask reads it, and it
     * is the base for relative entries.
     */
    String playlistUrl = "";
    String pageSource = "";
    /**
     * True between onStart and onStop. Results that arrive while it is false are held through
     * showPending.
     */
    boolean isResumed = false;
    /**
     * Set when a result arrives while the activity is stopped; onPostResume shows the dialog and
     * clears the flag.
     */
    boolean showPending = false;
    /**
     * 0 on the first page fetch and 1 on the desktop-agent retry. It returns to 0 whenever the
     * fetch chain ends.
     */
    int retryCount = 0;
    /**
     * URL as passed to fetchPage before any rewrite. The retry refetches it, so the rewrite runs
     * again on the retry.
     */
    String originalUrl = "";
    String resolvedUrl = "";

    /**
     * Passes both candidate URLs to DownloadDialogFragment under tag "Fragment_MG00". The dialog
     * opens if at least one of them is non-empty.
     */
    void showDownloadDialog() {
        FragmentManager fm = getSupportFragmentManager();
        // Both empty means neither the page scan nor the playlist step produced a link, so only a
        // toast is shown.
        if (directVideoUrl.isEmpty() && resolvedUrl.isEmpty()) {
            Toast.makeText(this, "Nothing to Show.",
                    Toast.LENGTH_SHORT).show();
        } else {
            DownloadDialogFragment downloadDialog =
            new DownloadDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("v", directVideoUrl);
            bundle.putString("m", resolvedUrl);
            downloadDialog.setArguments(bundle);
            // show commits a fragment transaction, which can throw once the activity has saved its
            // state. A second failure ends with a toast instead of a crash.
            try {
            downloadDialog.show(fm, "Fragment_MG00");
            } catch (Exception e) {
                // Commits an empty transaction while allowing state loss, then tries show again
                // with the same arguments.
                try {
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.commitAllowingStateLoss();
                    downloadDialog.show(fm, "Fragment_MG00");
                } catch (Exception e2) {
                    Toast.makeText(this,
                            "failed to present dialog. please take another try!",
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reconfigures the WebView settings and clients on every call, then loads the URL. It is the
     * single entry point used by both the keyboard action and the toolbar button.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void loadPage(String url) {//loadpage ini untuk load ke web sesuiai dari input url di edittext
        webView.setVisibility(View.VISIBLE);
        guideLayout.setVisibility(View.GONE);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setAllowFileAccess(true);
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            webSettings.setDisplayZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        // Sets the app cache limit to 8 MiB (1024 * 1024 * 8 = 8,388,608 bytes).
        webSettings.setAppCacheMaxSize(1024*1024*8);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        webView.requestFocus(View.FOCUS_DOWN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webSettings.setLoadsImagesAutomatically(true);
        }

        // Exposes this activity to page JavaScript under the name "s". Only methods marked
        // @JavascriptInterface, fanaticVI and fanaticVIS here, can be called from script.
        webView.addJavascriptInterface(this, "s");
        webView.setWebChromeClient(new WebChromeClient() {
                                       @Override
                                       public void onProgressChanged(WebView view, int progress) {
                                           super.onProgressChanged(view, progress);
                                           // Feeds the 0–100 load progress into the bar; onCreate
                                           // sets the bar's maximum to 100.
                                           progressBar.setProgress(progress);
                                       }
                                   });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                super.onPageFinished(view, url);
                // The bar is shown again by onPageStarted, so it is visible only while a page is
                // loading.
                progressBar.setVisibility(View.GONE);

                // atur goback visible ato ga
                if (webView.canGoBack()){
                    //goBackButton - diatur visibility nya
                    goBackButton.setVisibility(View.VISIBLE);
                }else {
                    // canGoBack is read after every finished page, so the back button shows only
                    // when WebView history exists.
                    goBackButton.setVisibility(View.GONE);
                }

                // Runs the script from VideoScriptProvider in each finished page. This is how page
                // script gets the chance to call back through the "s" interface.
                view.loadUrl(VideoScriptProvider.getInjectedScript());
            }

            // Mirrors each newly started URL, including redirects, into the address field.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                urlEditText.setText(url);
                progressBar.setVisibility(View.VISIBLE);
            }

            // The request-based callback used from API 21. Returning true stops the WebView from
            // navigating, and false lets it load the URL itself.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                super.shouldOverrideUrlLoading(view, request);
                // Links starting with "intent:" always return true, so the WebView never tries to
                // load them.
                if(!request.getUrl().toString().startsWith("intent:")) {

                    // Any link containing ".mp4" is treated as a video. The regex keeps the text
                    // from the first "http" up to a double quote, and the link is handed on with
                    // empty title and page URL instead of being opened.
                    if (request.getUrl().toString().contains(".mp4")) {
                        // Keeps the part from the first "http" up to a double quote, so a wrapped
                        // or quoted link is reduced to its URL.
                        String vUrl = RegexUtils.find(request.getUrl().toString(), "(http[^\"]+)");
                        ArrayList<MediaLink> links = new ArrayList<>();
                        links.add(new MediaLink(vUrl, "", ""));
                        handleMediaLinks(links);
                        return true;
                    } else if(request.getUrl().toString().contains("youtube.com")||request.getUrl().toString().contains("googlevideo.com"))
                        Toast.makeText(MainActivity.this, "We Don't Support Downloader From Youtube", Toast.LENGTH_SHORT).show();
                    else {
                        // Only ordinary links reach this branch, and the WebView loads them
                        // normally.
                        return false;
                    }
                    // Reached after the unsupported-host toast, so the navigation is blocked.
                    return  true;
                }else
                    return true;
            }

            // String-based callback used on older API levels. Unlike the request version, it also
            // matches youtu.be and ytimg.com and loads the search home page before showing the
            // toast.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith("intent:")) {
                    if (url.contains(".mp4")) {
                        String vUrl = RegexUtils.find(url, "(http[^\"]+)");
                        ArrayList<MediaLink> links = new ArrayList<>();
                        links.add(new MediaLink(vUrl, "", ""));
                        handleMediaLinks(links);
                        return true;
                    } else if (url.contains("youtube.com")
                        ||url.contains("googlevideo.com")
                        ||url.contains("youtu.be")
                        ||url.contains("ytimg.com")) {
                        // Replaces the blocked page with the search home page so the view does not
                        // stay on the unsupported site.
                        view.loadUrl("https://www.google.com");
                        Toast.makeText(MainActivity.this, "We Don't Support Downloader From Youtube", Toast.LENGTH_SHORT).show();
                    } else {
                        return false;
                    }
                    return true;
                }else
                    return true;
            }
        });

        // Runs after both clients are set, so callbacks for this first load already use them.
        webView.loadUrl(url);
    }


    // Vimeo links are rewritten to their player page before loading
    void fetchPage(String url, String method, String userAgent) {
        // Saved before any rewrite so the desktop retry in PageLoadTask starts from the same
        // input.
        originalUrl = url;
        // Only vimeo.com links are rewritten; all other URLs are fetched unchanged.
        if (url.contains("vimeo.com")) {
            // Takes the last path segment, the text after the final '/'. For a link ending in
            // "/12345?autoplay=1" this gives "12345?autoplay=1", and the split below leaves
            // "12345".
            String vResolved = RegexUtils.find(url, "(((?!/).)+)$");
            if (vResolved.contains("?")) {
                vResolved = vResolved.split("\\?")[0];
            }
            // Puts the extracted id into the player page URL with a fixed query, replacing any
            // parameters from the original link.
            vResolved = "https://player.vimeo.com/video/" + vResolved + "?title=0&byline=0&portrait=0";
            url = vResolved;
        }
        // The fetch runs in the background, and PageLoadTask.onPostExecute continues the chain on
        // the UI thread.
        new PageLoadTask().execute(url, method, userAgent);
    }

    /**
     * Looks only at the first link. It must run on the UI thread because it may show dialogs and
     * start an AsyncTask.
     */
    void handleMediaLinks(ArrayList<MediaLink> links) {

        // Results from the last lookup are cleared first, so a dialog never shows URLs left over
        // from an earlier page.
        directVideoUrl = "";
        playlistUrl = "";
        resolvedUrl = "";

        // Repeats of the last shown video, and empty URLs, leave the three URL fields cleared and
        // do nothing else.
        if (lastVideoUrl.equals(links.get(0).getUrl())) return;
        if (links.get(0).getUrl().isEmpty()) return;
        // A direct file URL needs no page fetch and goes straight to the dialog.
        if (isVideoUrl(links.get(0).getUrl())) {
            lastVideoUrl = links.get(0).getUrl();
            directVideoUrl = lastVideoUrl;
            // Increment runs only while the count is not 5.
            if (adShowCount != 5)
            adShowCount ++;
            showDownloadDialog();
        } else if (!lastPageUrl.equals(links.get(0).getPageUrl())){
            lastPageUrl = links.get(0).getPageUrl();
            // An .m3u8 link is kept as the fallback HttpFetchTask reads if no .mp4 turns up in the
            // page source.
            if (links.get(0).getUrl().contains(".m3u8"))
            playlistUrl = links.get(0).getUrl();
            else playlistUrl = "";
            try {
                // A new non-cancelable dialog blocks input while the fetch runs. Every end of the
                // fetch chain dismisses it, but the desktop retry keeps it open.
                loadingDialog = new ProgressDialog(this);
                loadingDialog.setCancelable(false);
                loadingDialog.setMessage("Loading ...");
                loadingDialog.show();
                // Fetches the page URL, not the media link, with the mobile user agent first.
                fetchPage(lastPageUrl, "get", userAgentFor("mobile"));
            } catch (Exception e) {}
        }
    }

    /**
     * Returns the mobile string when the argument equals "mobile" ignoring case; any other value,
     * such as "Desktop", gives the desktop string.
     */
    String userAgentFor(String device) {
        ArrayList<String> mobile = new ArrayList<>();
        mobile.add("Mozilla/5.0 (Linux; Android 5.0; Nexus 5 Build/LPX13D) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/38.0.2125.102 Mobile Safari/537.36");
        ArrayList<String> desktop = new ArrayList<>();
        desktop.add("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/54.0.2840.98 Safari/537.36");
        if (device.toLowerCase().equals("mobile")) {
            return mobile.get(0);
        } else {
            return desktop.get(0);
        }
    }

    /**
     * Called from page JavaScript. A random delay runs on a new thread so the WebView thread
     * returns at once, then the link is handed to handleMediaLinks on the UI thread.
     */
    @JavascriptInterface
    public void fanaticVI(final String url, final String title, final String pageUrl) {

        // JavaScript interface calls arrive on a WebView background thread, so views and dialogs
        // are touched only through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long start = 90;
                    long end = 500;
                    Random random = new Random();
                    // Waits 90 + 410 × r ms for r in [0, 1), so between 90 and just under 500 ms.
                    Thread.sleep(start + (long)((end - start) * random.nextDouble()));
                    ArrayList<MediaLink> links = new ArrayList<>();
                    links.add(new MediaLink(RegexUtils.find(url, "(http[^\"]+)"), title, pageUrl));
                    // Only the first "http" run before a double quote is taken from url, with
                    // title and pageUrl passed through unchanged.
                    runOnUiThread(() -> handleMediaLinks(links));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Works like fanaticVI but takes a sources string. The regex pulls the first http URL out of
     * it, so only one source is used even if the string lists several.
     */
    @JavascriptInterface
    public void fanaticVIS(final String sources, final String title, final String pageUrl) {

        new Thread() {
            @Override
            public void run() {
                try {
                    long start = 90;
                    long end = 500;
                    Random random = new Random();
                    Thread.sleep(start + (long)((end - start) * random.nextDouble()));
                    ArrayList<MediaLink> links = new ArrayList<>();
                    links.add(new MediaLink(RegexUtils.find(sources, "(http[^\"]+)"), title, pageUrl));
                    runOnUiThread(() -> handleMediaLinks(links));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    //method untuk on backpressed (ketika bernada dimanapun user perfek nempan back button maka method akan di panggil)
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);//ambil componen berdasarkan iddnya
        if (drawer.isDrawerOpen(GravityCompat.START)) {//cek apakah navigation drawer sedang terbuka
            drawer.closeDrawer(GravityCompat.START);    // ia tutup
        } else {// jika navigation drawer tidak terbuka ia bukan apa2
            // A second press while the flag is still set performs the normal back action and
            // closes the activity.
            if (backPressedOnce) {//backPressedOnce menkadi true ketika user sudah menekan back bitton pertama kalinya
                super.onBackPressed();
                return;
            }

            this.backPressedOnce = true;
            Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
            // Clears the flag after 2000 ms, so two presses further apart only show the toast
            // again.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    backPressedOnce=false;
                }
            }, 2000);
        }
    }


    /**
     * Sets up the layout, ads, first-run preferences, the address field and the drawer. webView is
     * looked up last, but the listeners only use it when they fire, which is after onCreate has
     * finished.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);//activity utama diatur berdasar layout r.layout.activity main

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        try {
            // Requests a fullscreen window; failures are ignored so setup carries on.
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception e) {
        }
        // Loads a banner into the unitads view before the interstitial is prepared.
        AdsHelper.loadBanner(this, findViewById(R.id.unitads));

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(AdsHelper.adUnitId);
        // Each closed interstitial triggers a new request, so the next one is loading before it is
        // needed.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestAd();
            }
        });
        requestAd();

        //ambil componen berdasarkan id dan atur onclick listener nya
        goBackButton = findViewById(R.id.goback);
        goBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //ketika di klick
                try {// webview.canGoback() => jika webview masi bisa kembalian ia valuenya true
                    if (webView.canGoBack())
                        webView.goBack();
                } catch (Exception e) {
                }
            }
        });

        /*mengambil tampilan linear layout*/
        guideLayout = findViewById(R.id.guide);

        // toolbar atur title nya untuk tidak di tampilkan
        try {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        } catch (Exception e) {
        }

        //menggunakan shared preferec
        // ada data namanya main pref yg fungsinya untuk penyimpanan dir downlaod file dan notifikasi
        SharedPreferences mainPref = getSharedPreferences(getResources().getString(R.string.pref_appname), MODE_PRIVATE);
        // The key "isFistTime" is used exactly as spelled here. Reading it with another spelling
        // would always return the default true and rerun first-run setup.
        boolean isFirstTime = mainPref.getBoolean("isFistTime", true);//jika true
        if (isFirstTime) {//artinya pertma kali maka perlu copy path
            String foldername = getResources().getString(R.string.foldername);
            SharedPreferences.Editor editor = mainPref.edit();
            try {
                // ambil path folder download di external storage
                String directorypath = Environment.getExternalStorageDirectory() + File.separator + foldername + File.separator;
                if (!(new File(directorypath).exists())) {//kalau tidak exist make
                    // buak folder nya
                    new File(directorypath).mkdir();
                }
                editor.putString(getResources().getString(R.string.pref_dir), directorypath);
            } catch (Exception e) { }
            //isFostTime ubah valuenya jadi false
            editor.putBoolean("isFistTime", false);
            // Notifications start off. The check at the end of onCreate reads this same key, so no
            // notification is posted on a fresh install.
            editor.putBoolean(getResources().getString(R.string.pref_notification), false);
            editor.apply();
        }
        // ambil componen edittext dari toolbar berdasarkan id
        urlEditText = toolbar.findViewById(R.id.myEditText);
        // Pressing the keyboard action hides the keyboard and loads the typed text, either as a
        // URL or as a search.
        urlEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                inputUrl = v.getText().toString();
                // Treated as a URL only when it starts with "http" and contains a dot; "example"
                // or "cat video" becomes a search instead.
                if (inputUrl.toLowerCase().contains(".") && inputUrl.toLowerCase().startsWith("http")) {
                    loadPage(inputUrl);
                } else {
                    // Uri.encode leaves spaces alone and the replace turns them into '+'; for
                    // example "cat & dog" becomes "cat+%26+dog".
                    loadPage("https://www.google.com/search?q=" + Uri.encode(inputUrl, " ").replace(" ","+"));
                }
                // Returning false lets the default editor action still run after the page load
                // starts.
                return false;

            }
        });


        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle =new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        progressBar = findViewById(R.id.sprogress);

        // Clears the field and stops any load in progress; exceptions, such as webView not being
        // ready, are ignored.
        clearButton = findViewById(R.id.cleartext);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                urlEditText.setText("");
                try {
                    webView.stopLoading();
                }catch (Exception e){
                    e.getMessage();
                }
            }
        });
        progressBar.setProgress(0);
        progressBar.setMax(100);

        webView = findViewById(R.id.webView);
        // Posts the notification on every launch once the notification preference has been
        // switched on.
        if (mainPref.getBoolean(getResources().getString(R.string.pref_notification), false))
            NotificationHelper.showNotification(getResources().getString(R.string.app_name), "Click here to start download video!", R.mipmap.ic_launcher, this, MainActivity.class);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }


    // method untuk menangani user ketika memilih menu yang ada di sekita navigation drawer
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();// ambil item id yang di select (yang di pestek)
        // Stops loading and swaps the WebView for the guide layout, which puts the screen back to
        // its start state.
        if (id == R.id.browse) {
            try {
                webView.stopLoading();
            }catch (Exception e){}
            urlEditText.setText("");// url di atur jadi kosong
            webView.setVisibility(View.GONE);
            guideLayout.setVisibility(View.VISIBLE);

        } else if (id == R.id.myvideo) {
            startActivity(new Intent(MainActivity.this,recyclerview.class));
        } else if (id == R.id.settings) {
            startActivity(new Intent(MainActivity.this,SettingsActivity.class));
        } else if(id==R.id.rateus) {
            try {
                // Tries the store app's market: link first and falls back to the web store page
                // when no activity handles it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
            }
        } else if (id == R.id.sharethisapp) {
            ShareHelper.shareText("Hey my friend check out this app\n https://play.google.com/store/apps/details?id=" + getPackageName() + " \n", this);
        } else if (id==R.id.moreapp) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example+Apps")));
            }catch (android.content.ActivityNotFoundException anfe){
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=pub:Example+Apps")));
            }
        }else if (id == R.id.quit) {
            // finish is followed by System.exit, which ends the whole process and not only this
            // activity.
            finish();
            System.exit(0);
        } else  if (id == R.id.privacy) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://apps.example/privacy-policy"));
                startActivity(i);
            } catch (Exception error) {

            }
        }else if (id == R.id.feedback){
            try {
                Intent email = new Intent(Intent.ACTION_SENDTO);
                email.setData(Uri.parse("mailto:feedback@apps.example?subject=" + Uri.encode(getPackageName())));
                startActivity(email);
            } catch (Exception r) {
            }
        }
        // Looked up again here because onCreate keeps no reference to the drawer.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    // method untuk menangani user ketika memilih menu item yang di bar atas bagian sudut kanan atas
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.badge) {
            View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            // Reads the same address field and applies the same URL-or-search rule as the keyboard
            // action in onCreate.
            inputUrl = urlEditText.getText().toString();
            if (inputUrl.toLowerCase().contains(".") && inputUrl.toLowerCase().startsWith("http")) {
                loadPage(inputUrl);
            } else {
                loadPage("https://www.google.com/search?q=" + Uri.encode(inputUrl, " ").replace(" ","+"));
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Downloads the .m3u8 playlist text and, in onPostExecute, picks its first entry as
     * resolvedUrl. params are URL, method and, for POST only, the request body.
     */
    private class HttpFetchTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            // Sets a permit-all StrictMode policy on the background thread running this task.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            StringBuilder responseOutput = new StringBuilder("");
            try {
                URL connectionUrl = new URL(params[0]);
                HttpURLConnection conn_URL = (HttpURLConnection) connectionUrl.openConnection();
                conn_URL.setRequestMethod(params[1].toUpperCase());
                // Always sends a fixed desktop user agent, no matter what params[2] holds.
                conn_URL.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                conn_URL.setUseCaches(false);
                conn_URL.setInstanceFollowRedirects(true);
                HttpURLConnection.setFollowRedirects(true);
                int responseCode = conn_URL.getResponseCode();
                boolean needsRedirect = false;
                // A 200 response falls through unchanged. Only 301, 302 and 303 lead to a manual
                // follow.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                } else if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                        || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                        || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                    needsRedirect = true;
                }

                // Follows at most one Location hop. Only the new connection gets the 5500 ms read
                // and connect timeouts.
                if (needsRedirect) {
                    String redirectUrl = conn_URL.getHeaderField("Location");
                    conn_URL.disconnect();
                    // The connection is reopened before reading, so the body comes from the
                    // redirect target.
                    conn_URL = (HttpURLConnection) new URL(redirectUrl).openConnection();
                    conn_URL.setRequestMethod(params[1].toUpperCase());
                    conn_URL.setReadTimeout(5500);
                    conn_URL.setConnectTimeout(5500);
                    conn_URL.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                    conn_URL.setUseCaches(false);
                    conn_URL.setInstanceFollowRedirects(true);
                    HttpURLConnection.setFollowRedirects(true);
                }

                // POST writes params[2] as the body and joins response lines with no separators.
                // GET keeps '\n', which parseUrlLines relies on.
                if (params[1].toLowerCase().equals("post")) {
                    try {
                        conn_URL.setDoOutput(true);
                        DataOutputStream wr = new DataOutputStream(conn_URL.getOutputStream());
                        wr.writeBytes(params[2]);
                        wr.flush();
                        wr.close();
                        BufferedReader responseReaderOutput = new BufferedReader(new InputStreamReader(conn_URL.getInputStream()));
                        String line;
                        while ((line = responseReaderOutput.readLine()) != null) {
                            // POST responses lose their line breaks, so parseUrlLines sees them as
                            // a single line.
                            responseOutput.append(line);
                        }
                        responseReaderOutput.close();
                    } catch (Exception ignored) {
                        return "";
                    } finally {
                        conn_URL.disconnect();
                    }
                } else {
                    try {
                        BufferedReader responseReaderOutput = new BufferedReader(new InputStreamReader(conn_URL.getInputStream()));
                        String line;
                        while ((line = responseReaderOutput.readLine()) != null) {
                            // Newlines are kept so each playlist entry stays on its own line.
                            responseOutput.append(line).append("\n");
                        }
                        responseReaderOutput.close();
                    } catch (Exception ignored) {
                        return "";
                    } finally {
                        conn_URL.disconnect();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // A read failure returns "", and an IOException before reading returns what was
            // gathered so far, which is empty. Either way onPostExecute gets no entry and shows
            // the not-found toast.
            return responseOutput.toString();

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Overwrites the shared pageSource, replacing the text PageLoadTask stored.
            pageSource = result;
            // Takes the first entry line. For a master playlist this is the first variant listed,
            // not a chosen quality.
            resolvedUrl = (parseUrlLines(pageSource).size() > 0) ? parseUrlLines(pageSource).get(0) : "";

            if (resolvedUrl.isEmpty()) {
                if (loadingDialog != null)
                if (loadingDialog.isShowing()) loadingDialog.dismiss();

                Toast.makeText(getApplicationContext(), "Sorry to tell you that we are not able to find your Video. but you can try other URL. ",
                        Toast.LENGTH_LONG).show();
                return;
            }
            // Relative entries are resolved against playlistUrl; for example ".../v/master.m3u8"
            // with entry "720/index.m3u8" gives ".../v/720/index.m3u8". A malformed base leaves
            // the entry as it was.
            if (!resolvedUrl.startsWith("http")) {
                try {
                    // java.net.URL resolution drops the last path segment of the base and appends
                    // the entry, following normal relative-reference rules.
                    resolvedUrl = new URL(new URL(playlistUrl), resolvedUrl).toString();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }

            // The loading dialog is dismissed only after resolvedUrl is final, so the user sees it
            // until the answer is ready.
            if (loadingDialog != null)
            if (loadingDialog.isShowing()) loadingDialog.dismiss();

            // When the entry is itself another .m3u8, it is offered as resolvedUrl.
            if (resolvedUrl.contains(".m3u8")) {
                if (isResumed) {if (adShowCount != 5)
                    adShowCount ++;
                    showDownloadDialog();
                } else showPending = true;
            } else {
                // Otherwise the entry, for example a media segment, is replaced by the playlist
                // URL, so the dialog gets the playlist itself.
                resolvedUrl = playlistUrl;
                if (isResumed) {
                    if (adShowCount != 5)
                        adShowCount ++;
                    showDownloadDialog();
                } else showPending = true;
            }

        }
    }

    /**
     * Fetches a page with the given method and user agent and searches its source for a quoted
     * .mp4 URL. On the UI thread it decides between the dialog, one desktop retry, the playlist
     * fallback or failure.
     */
    private class PageLoadTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            StringBuilder pageSource = new StringBuilder();
            try {
                // No timeouts are set, so this fetch waits as long as HttpURLConnection's defaults
                // allow.
                HttpURLConnection conn_URL = (HttpURLConnection) new URL(params[0]).openConnection();
                conn_URL.setRequestMethod(params[1].toUpperCase());
                conn_URL.setRequestProperty("User-Agent", params[2]);
                BufferedReader responseReaderOutput = new BufferedReader(new InputStreamReader(conn_URL.getInputStream()));
                String line;
                while ((line = responseReaderOutput.readLine()) != null) {
                    pageSource.append(line).append("\n");
                }
                responseReaderOutput.close();
                conn_URL.disconnect();
            } catch (IOException e) {
                return "";
            }
            // Any IOException returns "", which onPostExecute treats as a page with no video in
            // it.
            return pageSource.toString();

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pageSource = result;
            // Looks for a double-quoted http URL that contains ".mp4", optionally followed by more
            // characters before the closing quote.
            directVideoUrl = RegexUtils.find(pageSource, "\"(http([^\"]+)\\.mp4([^\"]+)?)\"");

            // A first miss (retryCount 0) fetches originalUrl again with the desktop user agent
            // and keeps the loading dialog open.
            if (retryCount == 0 && directVideoUrl.isEmpty()) {
                retryCount = 1;
                // fetchPage resets originalUrl and redoes any rewrite, so the retry asks for the
                // same resource as the first attempt.
                fetchPage(originalUrl, "get", userAgentFor("Desktop"));
            } else {
                // Reached on a miss after the retry, or on a hit. retryCount goes back to 0 on
                // every branch, so the next page gets a fresh try.
                if (directVideoUrl.isEmpty()) {
                    retryCount = 0;
                    // The playlist fallback is tried only when the intercepted link was an .m3u8;
                    // HttpFetchTask then dismisses the dialog itself.
                    if (!playlistUrl.isEmpty()) {
                        new HttpFetchTask().execute(playlistUrl, "get", "");
                    } else {
                        // No video and no playlist: the dialog closes and a toast reports failure.
                        if (loadingDialog != null)
                        if (loadingDialog.isShowing()) loadingDialog.dismiss();

                        // For twitter.com pages a suggestion dialog with an install option is
                        // shown as well as the toast.
                        if (lastPageUrl.contains("twitter.com")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setMessage(R.string.dialog_suggestion).setPositiveButton(R.string.tryit, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.twvideo.twittervideodownloader")));
                                    } catch (android.content.ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.twvideo.twittervideodownloader")));
                                    }
                                }
                            })
                            .setCancelable(false)
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }

                        Toast.makeText(getApplicationContext(), "Sorry to tell you that we are not able to find your Video. but you can try other URL. ",
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    // A found .mp4 goes to the dialog as directVideoUrl, or waits in showPending
                    // while the activity is stopped.
                    retryCount = 0;
                    if (loadingDialog != null)
                    if (loadingDialog.isShowing()) loadingDialog.dismiss();

                    // Showing the dialog only while started avoids committing the fragment after
                    // onStop, when the state has already been saved.
                    if (isResumed) {
                        if (adShowCount != 5)
                            adShowCount ++;
                        showDownloadDialog();
                    } else showPending = true;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Runs after fragments have resumed, which is why the deferred dialog is shown here and not in
     * onStart.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        // isResumed is already true here because onStart set it, so only showPending decides
        // whether a deferred result is shown.
        if (isResumed && showPending) {
            showPending = false;
            if (adShowCount != 5)
                adShowCount ++;
            showDownloadDialog();
        }
    }

    /**
     * Sets the flag the async tasks check before showing the dialog.
     */
    @Override
    protected void onStart() {
        super.onStart();
        isResumed = true;
    }

    /**
     * Once cleared, results that finish later set showPending instead of opening the dialog.
     */
    @Override
    protected void onStop() {
        super.onStop();
        isResumed = false;
    }


}
