/*
 * Hands a downloaded video or a piece of text to another app through ACTION_SEND. Files go out as
 * FileProvider content URIs built by FileFilters.contentUri.
 */
package utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class ShareHelper {

    /**
     * Sends a downloaded file to another app, through the app's FileProvider.
     */
    public static void shareFile(String path, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_STREAM, FileFilters.contentUri(path, activity));
        // The receiving app can read the content URI only because of this grant, which is tied to
        // the intent.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    public static void shareText(String text, Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(intent);
    }
}
