/*
 * Starts a video player either on a remote URL or on a local file. Local files are shared as
 * content URIs from the app's FileProvider, and ShareHelper uses the same helper to build its
 * URIs. Both open methods throw ActivityNotFoundException when no installed app can handle the
 * intent.
 */
package utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public class FileFilters {

    /**
     * Opens a video URL in a player app.
     */
    public static void streamVideo(String url, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The remote URL is passed as is, so no read grant is needed; Uri.parse does not validate
        // it.
        intent.setDataAndType(Uri.parse(url), "video/*");
        activity.startActivity(intent);
    }

    /**
     * Opens a downloaded file through the app's FileProvider, with read permission granted.
     */
    public static void openFile(String path, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(contentUri(path, activity), "video/*");
        // Gives the receiving player temporary read access to the content URI, which it could not
        // open otherwise.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    public static Uri contentUri(String path, Context context) {
        // The authority has to match a FileProvider declared under the package name plus
        // ".provider", and getUriForFile throws IllegalArgumentException for a file outside that
        // provider's configured roots.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(path));
    }
}
