/*
 * Robolectric tests for the download dialog. Each test starts a MainActivity, fills its
 * found-video fields, and presses the dialog's buttons while the base class's local server
 * supplies playlists and segments. Direct links are checked through the requests queued on the
 * shadow DownloadManager. Playlist downloads are checked through the joined file on external
 * storage, and outcomes through toasts, broadcasts and started activities. Segments held behind a
 * CountDownLatch let a test act while a playlist download is still running.
 */
package com.galdarix.mp4videodownloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The download dialog as MainActivity shows it, and the folder that Settings gives it. */
@RunWith(RobolectricTestRunner.class)
public class DownloadDialogTest extends AppTestBase {
    MainActivity activity;

    @Before
    public void launch() {
        activity = start();
    }

    static void click(DownloadDialogFragment dialog, int id) {
        // performClick runs the listener synchronously on the test thread; background work it
        // starts still needs waitFor.
        dialog.getView().findViewById(id).performClick();
    }

    static String saveDir() {
        // The folder the app creates and saves to by default; the expected content URIs below
        // contain this same folder name.
        return Environment.getExternalStorageDirectory() + File.separator + "MP4VideoDownloader";
    }

    /** Serves a playlist of segment lines named relative to its folder, each segment holding its own number. */
    String servePlaylist(String path, int segments) {
        StringBuilder playlist = new StringBuilder("#EXTM3U\n");
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < segments; i++) {
            playlist.append("#EXTINF:2,\n").append("seg-").append(i).append(".ts\n");
            // Segment files are registered next to the playlist: for "/long/index.m3u8", cutting
            // after the last slash gives "/long/", so segment 0 is served at "/long/seg-0.ts" with
            // the body "seg0;".
            serve(path.substring(0, path.lastIndexOf('/') + 1) + "seg-" + i + ".ts", "seg" + i + ";");
            joined.append("seg").append(i).append(";");
        }
        serve(path, playlist.toString());
        // The expected joined file: for 2 segments, "seg0;seg1;".
        return joined.toString();
    }

    /** Serves a segment that is sent only once the latch opens. */
    void serveHeld(String path, String body, CountDownLatch release) {
        handle(path, exchange -> {
            try {
                // Waits at most 10 seconds, and sends the body even when the latch never opens or
                // the wait is interrupted, so the server thread always finishes.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            send(exchange, body.getBytes());
        });
    }

    @Test
    public void directDownloadEnqueuesTheNamedFile() {
        grantStorage();
        DownloadDialogFragment dialog = showDialog(activity, base + "/media/clip.mp4?token=1", "");
        // "my.holiday" is expected to become "my_holiday.mp4": the dot is replaced, and the
        // extension comes from the URL path, with the query string left out.
        dialog.fileNameInput.setText("my.holiday");
        click(dialog, R.id.download);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals(Uri.parse(base + "/media/clip.mp4?token=1"), shadowOf(request).getUri());
        assertEquals(new File(saveDir(), "my_holiday.mp4").getPath(), shadowOf(request).getDestination().getPath());
        assertEquals("my_holiday.mp4", shadowOf(request).getTitle());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, shadowOf(request).getNotificationVisibility());
        assertEquals("Download started ...", ShadowToast.getTextOfLatestToast());
        // After enqueueing, the dialog dismisses itself.
        assertNull(dialogOf(activity));

        dialog = showDialog(activity, base + "/media/clip.webm", "");
        dialog.fileNameInput.setText("");
        click(dialog, R.id.download);
        // With no name given, the title is expected to be eight digits, an underscore, six digits,
        // at least one more digit, and then the extension taken from the URL.
        assertTrue(shadowOf(shadowOf(manager).getRequest(1)).getTitle().toString().matches("\\d{8}_\\d{6}\\d+\\.webm"));
    }

    @Test
    public void playlistIsJoinedInOrderThenOpenedSharedAndDeleted() throws Exception {
        grantStorage();
        // 120 segments make the join long enough that writing segments out of order would break
        // the content check below.
        String joined = servePlaylist("/long/index.m3u8", 120);
        DownloadDialogFragment dialog = showDialog(activity, "", base + "/long/index.m3u8");
        // The stream button is hidden when there is only a playlist and no direct video URL.
        assertEquals(View.GONE, dialog.streamButton.getVisibility());
        click(dialog, R.id.download);
        // While the playlist downloads, the download button gives way to the progress area.
        assertEquals(View.GONE, dialog.downloadButton.getVisibility());
        assertEquals(View.VISIBLE, dialog.progressLayout.getVisibility());
        waitFor(() -> dialog.doneLayout.getVisibility() == View.VISIBLE);

        File file = new File(dialog.outputPath);
        assertEquals(new File(saveDir()), file.getParentFile());
        assertTrue(file.getName().endsWith(".mp4"));
        // The file must be the segment bodies in playlist order, with nothing added between them.
        assertEquals(joined, new String(Files.readAllBytes(file.toPath())));
        // The bar stays at a late value after completion even though its layout is hidden.
        assertTrue(dialog.progressBar.getProgress() > 50);
        assertEquals(View.GONE, dialog.progressLayout.getVisibility());
        assertEquals("Downloaded Successful.", ShadowToast.getTextOfLatestToast());
        // Completion also broadcasts a media scan request for the new file.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());

        // The provider maps external storage to the "external" path segment, so the saved file is
        // shared under that prefix.
        Uri content = Uri.parse("content://com.galdarix.mp4videodownloader.provider/external/MP4VideoDownloader/" + file.getName());
        click(dialog, R.id.open);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(content, open.getData());
        click(dialog, R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(content, share.getParcelableExtra(Intent.EXTRA_STREAM));
        // Delete removes the file from disk, not only the row.
        click(dialog, R.id.delete);
        assertFalse(file.exists());
    }

    @Test
    public void unreachablePlaylistOrSegmentFails() {
        grantStorage();
        // No context is registered for this path, so the server answers 404 and the download fails
        // without writing a result.
        DownloadDialogFragment dialog = showDialog(activity, "", base + "/missing.m3u8");
        click(dialog, R.id.download);
        waitFor(() -> "failed download.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, dialog.doneLayout.getVisibility());
        dialog.dismiss();

        // Clears the earlier failure toast, so the next waitFor can only be satisfied by the new
        // download.
        ShadowToast.reset();
        // Segment paths here are absolute; the first one is served and the second gets a 404, so a
        // failure after partial progress must still end in the failure toast.
        serve("/gap.m3u8", "/gap-0.ts\n/gap-missing.ts\n");
        serve("/gap-0.ts", "first;");
        DownloadDialogFragment gap = showDialog(activity, "", base + "/gap.m3u8");
        click(gap, R.id.download);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("failed download.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, gap.doneLayout.getVisibility());
    }

    @Test
    public void folderSetInSettingsReceivesThePlaylistFile() {
        grantStorage();
        File folder = new File(Environment.getExternalStorageDirectory(), "Movies");
        folder.mkdirs();
        // Settings writes to the named store that the dialog reads, so the folder chosen here is
        // where the next download goes.
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        ((EditTextPreference) settings.findPreference(settings.getString(R.string.pref_dir))).setText(folder.getPath());
        ((CheckBoxPreference) settings.findPreference(settings.getString(R.string.pref_notification))).setChecked(true);
        // Confirms the checkbox landed in the shared store, not in the default preferences.
        assertTrue(MainActivityTest.prefs().getBoolean(settings.getString(R.string.pref_notification), false));

        servePlaylist("/short/index.m3u8", 2);
        DownloadDialogFragment dialog = showDialog(activity, "", base + "/short/index.m3u8");
        click(dialog, R.id.download);
        waitFor(() -> dialog.doneLayout.getVisibility() == View.VISIBLE);
        // The joined file lands in the folder from Settings, not in the default one.
        assertEquals(folder, new File(dialog.outputPath).getParentFile());
    }

    @Test
    public void stopCancelsAndDeletesThePartialFile() throws Exception {
        grantStorage();
        CountDownLatch release = new CountDownLatch(1);
        serve("/slow.m3u8", "/slow-0.ts\n/slow-1.ts\n");
        serve("/slow-0.ts", "first;");
        serveHeld("/slow-1.ts", "second;", release);
        DownloadDialogFragment dialog = showDialog(activity, "", base + "/slow.m3u8");
        click(dialog, R.id.download);
        // outputPath is already set when the click returns, before any segment arrives.
        File file = new File(dialog.outputPath);
        // The first segment has been written and the second is held by the latch, so the download
        // is certainly in progress when stop is pressed.
        waitFor(() -> file.length() > 0);
        click(dialog, R.id.m3u8stop);
        // Stop works synchronously: the partial file is gone, the task reference is cleared and
        // the progress area is hidden before the click returns.
        assertFalse(file.exists());
        assertNull(dialog.downloadTask);
        assertEquals(View.GONE, dialog.progressLayout.getVisibility());
        // Lets the held handler answer now instead of waiting out its 10 seconds.
        release.countDown();
    }

    @Test
    public void cancelClosesTheDialogWhileThePlaylistDownloadGoesOn() throws Exception {
        grantStorage();
        CountDownLatch release = new CountDownLatch(1);
        // A bare segment name, resolved against the playlist's folder.
        serve("/held.m3u8", "held-0.ts\n");
        serveHeld("/held-0.ts", "first;", release);
        DownloadDialogFragment dialog = showDialog(activity, "", base + "/held.m3u8");
        click(dialog, R.id.download);
        click(dialog, R.id.cancel);
        // Cancel dismisses the dialog at once, while the held segment keeps the download pending.
        assertNull(dialogOf(activity));
        release.countDown();
        // The media scan broadcast is sent only after the file is finished, so it marks completion
        // even though the dialog is gone.
        waitFor(() -> !shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        // The dismissed fragment still holds outputPath, and the file contains the segment that
        // was released after the cancel.
        assertEquals("first;", new String(Files.readAllBytes(new File(dialog.outputPath).toPath())));
    }

    @Test
    public void streamOpensTheVideoUrl() {
        grantStorage();
        DownloadDialogFragment dialog = showDialog(activity, base + "/clip.mp4", "");
        click(dialog, R.id.stream);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(base + "/clip.mp4"), view.getData());
    }

    @Test
    public void withoutPermissionDownloadAndStreamAskAndTheAnswerIsToasted() {
        // No grantStorage here, so storage permission is missing.
        DownloadDialogFragment dialog = showDialog(activity, base + "/clip.mp4", "");
        click(dialog, R.id.download);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Without permission nothing is enqueued; the activity asks for WRITE_EXTERNAL_STORAGE
        // instead.
        assertEquals(0, shadowOf(manager).getRequestCount());
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        // The result is passed back by hand, because Robolectric shows no permission prompt.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("The Application has been Granted Successful. you can try now.", ShadowToast.getTextOfLatestToast());

        // A fresh activity, so the stream button triggers a separate permission request.
        MainActivity other = start();
        click(showDialog(other, base + "/clip.mp4", ""), R.id.stream);
        asked = shadowOf(other).getLastRequestedPermission();
        other.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The app was not allowed to write to your storage."));
    }

    @Test
    public void interstitialShowsAtCountFiveThenIsCountedAgain() {
        // Starting from 5, the counter is expected to read 0, 1, 2, 3, 4, 0 after links 1 to 6: a
        // link that would take it to 5 or beyond shows the interstitial and resets the counter,
        // and the ad is loaded again every time.
        for (int i = 1; i <= 6; i++) {
            activity.handleMediaLinks(new java.util.ArrayList<>(java.util.Arrays.asList(new MediaLink(base + "/v" + i + ".mp4", "", ""))));
            dialogOf(activity).dismiss();
            assertEquals(i == 1 || i == 6 ? 0 : i - 1, MainActivity.adShowCount);
            assertTrue(MainActivity.interstitialAd.isLoaded());
        }
    }
}
