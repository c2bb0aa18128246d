/*
 * Holds a WebView weakly, so this reference alone does not keep it alive.
 */
package pelvarix;

import android.webkit.WebView;

import java.lang.ref.WeakReference;

public class WeakWebViewRef extends WeakReference<WebView> {

    public WeakWebViewRef(WebView referent) {
        super(referent);
    }
}
