/*
 * Robolectric tests for MainActivity and the My videos screen. Each test starts the activity
 * through the base class and drives it the way the UI would: editor actions, menu and drawer
 * items, WebViewClient callbacks and back presses. Results are read from shadows, including last
 * loaded URLs, started intents, toasts and posted notifications, and from the named preferences
 * store that SettingsActivity and recyclerview also use. Robolectric draws no frames, so drawer
 * animations are advanced by hand and the list is measured and laid out explicitly.
 */
package com.galdarix.mp4videodownloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    static SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        // The same named store that SettingsActivity and recyclerview use, so values written here
        // are what the app reads.
        return app.getSharedPreferences(app.getString(R.string.pref_appname), Context.MODE_PRIVATE);
    }

    /** Runs the drawer's slide to its end: Robolectric draws no frames, which would drive it. */
    static void settle(DrawerLayout drawer) {
        // 100 steps of 20 ms advance two seconds of looper time, which is more than a drawer slide
        // needs to finish.
        for (int i = 0; i < 100; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    @Test
    public void startShowsGuideAdsAndStoresDefaults() {
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.guide).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.webView).getVisibility());
        assertNotNull(activity.findViewById(R.id.toolbar).findViewById(R.id.myEditText));
        // The banner is added at start as the first child of the unitads container.
        assertTrue(((LinearLayout) activity.findViewById(R.id.unitads)).getChildAt(0) instanceof AdView);
        assertTrue(MainActivity.interstitialAd.isLoaded());
        // The default directory is stored with a trailing separator and created on disk at first
        // start.
        String dir = Environment.getExternalStorageDirectory() + File.separator + activity.getString(R.string.foldername) + File.separator;
        assertEquals(dir, prefs().getString(activity.getString(R.string.pref_dir), null));
        assertTrue(new File(dir).isDirectory());
        // The start notification defaults to off, so no notification is posted.
        assertFalse(prefs().getBoolean(activity.getString(R.string.pref_notification), true));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void browseLoadsUrlsSearchesAndFollowsThePage() {
        MainActivity activity = start();
        WebView webView = activity.findViewById(R.id.webView);
        ShadowWebView shadowWebView = shadowOf(webView);
        activity.urlEditText.setText(base + "/page.html");
        // GO on the keyboard loads the typed URL as is and swaps the guide for the WebView.
        activity.urlEditText.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(base + "/page.html", shadowWebView.getLastLoadedUrl());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.guide).getVisibility());

        activity.urlEditText.setText("funny cat videos");
        shadowOf(activity).clickMenuItem(R.id.badge);
        // Text that is not a URL goes to a web search, with spaces encoded as '+'.
        assertEquals("https://www.google.com/search?q=funny+cat+videos", shadowWebView.getLastLoadedUrl());

        WebViewClient client = shadowWebView.getWebViewClient();
        client.onPageStarted(webView, base + "/next.html", null);
        // Page start copies the new URL into the address bar and shows the small progress
        // indicator.
        assertEquals(base + "/next.html", activity.urlEditText.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sprogress).getVisibility());
        shadowWebView.setCanGoBack(true);
        client.onPageFinished(webView, base + "/next.html");
        assertEquals(View.GONE, activity.findViewById(R.id.sprogress).getVisibility());
        // Page finish hides the indicator, shows the back button when the WebView can go back, and
        // then loads the video-finding script, so that script becomes the last loaded URL.
        assertEquals(View.VISIBLE, activity.goBackButton.getVisibility());
        assertEquals(VideoScriptProvider.getInjectedScript(), shadowWebView.getLastLoadedUrl());

        activity.goBackButton.performClick();
        assertEquals(1, shadowWebView.getGoBackInvocations());
        activity.clearButton.performClick();
        assertEquals("", activity.urlEditText.getText().toString());
    }

    @Test
    public void followedMp4LinkOpensDialogAndYoutubeIsRefused() {
        MainActivity activity = start();
        activity.loadPage(base + "/page.html");
        WebView webView = activity.findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A followed .mp4 link is intercepted and opens the dialog, with the URL passed in the "v"
        // argument.
        assertTrue(client.shouldOverrideUrlLoading(webView, base + "/clip.mp4"));
        assertEquals(base + "/clip.mp4", dialogOf(activity).getArguments().getString("v"));

        // A YouTube link is also intercepted, returning true, but refused with a toast instead of
        // being loaded.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.youtube.com/watch?v=1"));
        assertEquals("We Don't Support Downloader From Youtube", ShadowToast.getTextOfLatestToast());
        // Any other page returns false, so the WebView loads it normally.
        assertFalse(client.shouldOverrideUrlLoading(webView, base + "/other.html"));
    }

    @Test
    public void drawerItemsStartTheirScreensAndLinks() {
        MainActivity activity = start();
        activity.loadPage(base + "/page.html");
        NavigationView nav = activity.findViewById(R.id.nav_view);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opened without animation so that it is open at once; the close triggered by an item is
        // animated and needs settle.
        drawer.openDrawer(GravityCompat.START, false);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.browse));
        // Browse resets the screen to the guide, hides the WebView and empties the address bar.
        assertEquals(View.VISIBLE, activity.guideLayout.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.webView).getVisibility());
        assertEquals("", activity.urlEditText.getText().toString());
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        int[] items = {R.id.myvideo, R.id.settings, R.id.rateus, R.id.sharethisapp, R.id.moreapp, R.id.privacy, R.id.feedback};
        String[] expected = {"recyclerview", "SettingsActivity", "market://details?id=com.galdarix.mp4videodownloader",
                Intent.ACTION_SEND, "market://search?q=pub:Example+Apps", "https://apps.example/privacy-policy",
                "mailto:feedback@apps.example?subject=com.galdarix.mp4videodownloader"};
        for (int i = 0; i < items.length; i++) {
            activity.onNavigationItemSelected(nav.getMenu().findItem(items[i]));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            // An explicit component gives ".recyclerview", and substring(1) drops the leading dot;
            // otherwise the intent's data URI is compared, and the share item, which has neither,
            // is identified by its action.
            String seen = intent.getComponent() != null ? intent.getComponent().getShortClassName().substring(1)
                    : intent.getData() != null ? intent.getData().toString() : intent.getAction();
            assertEquals(expected[i], seen);
        }
    }

    @Test
    public void rateUsFallsBackToTheWebWithoutAMarket() {
        MainActivity activity = start();
        // With activity checking on, starting an intent that nothing resolves throws, so the
        // market intent fails and only the registered web intent can start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://play.google.com/store/apps/details?id=com.galdarix.mp4videodownloader"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new android.content.pm.ResolveInfo());
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.rateus));
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void notificationSettingPostsNotificationAtStart() {
        Context app = RuntimeEnvironment.getApplication();
        // Both values are stored before start so that the first launch reads them; "isFistTime" is
        // the key as the app uses it.
        prefs().edit().putBoolean("isFistTime", false).putBoolean(app.getString(R.string.pref_notification), true).commit();
        MainActivity activity = start();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Click here to start download video!", shadowOf(notification).getContentText());
        // Tapping the notification must reopen MainActivity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void backClosesDrawerThenNeedsTwoPressesWithinTwoSeconds() {
        MainActivity activity = start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // The first back press only closes the open drawer, without a toast.
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertNull(ShadowToast.getLatestToast());

        activity.onBackPressed();
        // A back press with the drawer closed only warns and arms a two-second window.
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        // 2.1 seconds of looper time lets the window expire, so the next press warns again instead
        // of exiting.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // This press falls inside the window started by the previous one, so the activity
        // finishes.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void myVideosListsVideoFilesAndOpensOne() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "videos");
        dir.mkdirs();
        new File(dir, "clip.mp4").createNewFile();
        // A non-video file next to the video, which the list must leave out.
        new File(dir, "notes.txt").createNewFile();
        Context app = RuntimeEnvironment.getApplication();
        prefs().edit().putString(app.getString(R.string.pref_dir), dir.getPath()).commit();
        recyclerview activity = Robolectric.setupActivity(recyclerview.class);
        RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Robolectric does not lay out views on its own; without measure and layout the
        // RecyclerView creates no child rows to click.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(1, list.getAdapter().getItemCount());
        list.getChildAt(0).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The file is opened through the provider's "external" root with the read grant, not by
        // its file path.
        assertEquals("content://com.galdarix.mp4videodownloader.provider/external/videos/clip.mp4", open.getData().toString());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
