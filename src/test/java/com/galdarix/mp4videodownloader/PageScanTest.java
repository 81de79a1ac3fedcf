/*
 * Tests that call MainActivity's fanaticVI and fanaticVIS with URLs on the test server from
 * AppTestBase, then check which argument the download dialog opens with. Each case serves a page
 * or playlist and waits for the scan to finish. The cases are a direct video, an mp4 found in the
 * page source, a playlist fallback, a failed scan followed by a retry, and an activity that is in
 * the background. opened() is the shared check: it waits, reads one argument and dismisses the
 * dialog so a later call can open a new one.
 */
package com.galdarix.mp4videodownloader;

import static org.junit.Assert.*;

import android.app.Dialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

/** What the page script reports, through the page scan, to the download dialog. */
@RunWith(RobolectricTestRunner.class)
public class PageScanTest extends AppTestBase {
    /**
     * The toast text is compared with equals, so it must match exactly, including the trailing
     * space.
     */
    static final String SORRY = "Sorry to tell you that we are not able to find your Video. but you can try other URL. ";
    MainActivity activity;

    @Before
    public void launch() {
        activity = start();
        // plain.html holds no video URL, so a scan of it can only use the URL passed in or fail.
        serve("/plain.html", "<p>no video here</p>");
    }

    /** The dialog's arguments once it opens, with the loading dialog gone. */
    String opened(String key) {
        waitFor(() -> dialogOf(activity) != null);
        // The loading dialog must already be closed once the download dialog shows.
        assertTrue(activity.loadingDialog == null || !activity.loadingDialog.isShowing());
        String value = dialogOf(activity).getArguments().getString(key);
        // Dismissing makes dialogOf return null again, which the assertNull checks in later steps
        // rely on.
        dialogOf(activity).dismiss();
        return value;
    }

    @Test
    public void directVideoOpensTheDialogOncePerUrl() throws Exception {
        activity.fanaticVI(base + "/clip.mp4", "Clip", base + "/plain.html");
        assertEquals(base + "/clip.mp4", opened("v"));
        activity.fanaticVI(base + "/clip.mp4", "Clip", base + "/plain.html");
        // An absence cannot be waited for with waitFor, so a fixed 700 ms sleep gives the second
        // scan time to finish before checking.
        Thread.sleep(700);
        assertNull(dialogOf(activity));
    }

    @Test
    public void pageSourceWithAnMp4UrlOpensTheDialogWithIt() {
        // The quoted mp4 URL in the script is chosen over the m3u8 URL that fanaticVI is given.
        serve("/page.html", "<script>var src = \"" + base + "/media/video.mp4\";</script>");
        activity.fanaticVI(base + "/live.m3u8", "Live", base + "/page.html");
        assertEquals(base + "/media/video.mp4", opened("v"));
    }

    @Test
    public void playlistWithoutPageVideoOpensThePlaylistMode() {
        // The variant with BANDWIDTH 800000 is expected over 200000, and its relative path
        // hd/index.m3u8 resolves against /live/master.m3u8 to base/live/hd/index.m3u8.
        serve("/live/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nhd/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=200000\nsd/index.m3u8\n");
        activity.fanaticVI(base + "/live/master.m3u8", "Live", base + "/plain.html");
        assertEquals(base + "/live/hd/index.m3u8", opened("m"));

        serve("/media.m3u8", "#EXTM3U\n#EXTINF:4,\n/seg0.ts\n#EXTINF:4,\n/seg1.ts\n");
        serve("/other.html", "<p>no video here</p>");
        // fanaticVIS takes a JSON array string, and the first entry, a playlist with only
        // segments, is expected as is.
        activity.fanaticVIS("[\"" + base + "/media.m3u8\",\"" + base + "/second.m3u8\"]", "Live", base + "/other.html");
        assertEquals(base + "/media.m3u8", opened("m"));
    }

    @Test
    public void nothingFoundToastsAndTheNextScanRetriesWithTheDesktopAgent() {
        serve("/twitter.com/status", "<p>no video here</p>");
        // The scan finds no video, so a toast and an AlertDialog appear, but no download dialog.
        activity.fanaticVI(base + "/stream", "Post", base + "/twitter.com/status");
        waitFor(() -> SORRY.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(dialogOf(activity));
        assertFalse(activity.loadingDialog.isShowing());
        Dialog suggestion = ShadowDialog.getLatestDialog();
        assertTrue(suggestion instanceof android.support.v7.app.AlertDialog && suggestion.isShowing());

        handle("/desktop.html", exchange -> {
            // The reply holds a quoted mp4 URL only for a User-Agent containing Macintosh, so
            // getting desktop.mp4 proves that the retry used a desktop agent.
            boolean desktop = exchange.getRequestHeaders().getFirst("User-Agent").contains("Macintosh");
            send(exchange, (desktop ? "\"" + base + "/desktop.mp4\"" : "mobile page").getBytes(StandardCharsets.UTF_8));
        });
        activity.fanaticVI(base + "/stream", "Page", base + "/desktop.html");
        assertEquals(base + "/desktop.mp4", opened("v"));
    }

    @Test
    public void dialogWaitsUntilTheActivityIsBackInFront() {
        serve("/page.html", "\"" + base + "/video.mp4\"");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The activity is stopped before the scan, so its result is held in showPending and shown
        // only after restart and resume.
        controller.pause().stop();
        activity.fanaticVI(base + "/stream", "Page", base + "/page.html");
        waitFor(() -> activity.showPending);
        assertNull(dialogOf(activity));
        controller.restart().resume();
        assertEquals(base + "/video.mp4", opened("v"));
    }
}
