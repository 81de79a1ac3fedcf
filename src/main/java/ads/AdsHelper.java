/*
 * Adds a Google Mobile Ads banner view to the caller's layout and starts loading an ad into it,
 * using the shared static ad unit id.
 */
package ads;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdsHelper {
    /** A placeholder: no real ad unit is configured. */
    public static String adUnitId = "ca-app-pub-0000000000000000/0000000000";

    /**
     * Puts a banner into layout and requests an ad for it.
     */
    public static void loadBanner(Activity activity, LinearLayout layout) {
        AdView adView = new AdView(activity);
        adView.setAdUnitId(adUnitId);
        layout.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
