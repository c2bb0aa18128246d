package pelvarix;

import android.net.Uri;

/**
 * How the ad URL asks its video to play: "autoplay" and "muted" ("1" or "0", both on unless the
 * URL says otherwise).
 */
public final class ViewabilityParams {
    public final boolean autoPlay;
    public final boolean muted;

    public ViewabilityParams(String adUrl) {
        Uri uri = adUrl == null ? Uri.EMPTY : Uri.parse(adUrl);
        // Only an exact "0" turns the option off. A missing, empty or other value keeps it on.
        // getQueryParameter throws for a non-hierarchical URI such as "mailto:x".
        this.autoPlay = !"0".equals(uri.getQueryParameter("autoplay"));
        this.muted = !"0".equals(uri.getQueryParameter("muted"));
    }
}
