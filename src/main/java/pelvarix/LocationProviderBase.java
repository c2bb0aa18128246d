package pelvarix;

import android.content.Context;
import android.os.Build;

import java.lang.ref.WeakReference;

/**
 * What the device-information classes share: the context, held weakly, and the permission checks.
 */
public abstract class LocationProviderBase {
    /**
     * Weak, so this object does not keep a Context such as an Activity alive. get() may return
     * null.
     */
    public WeakReference<Context> contextRef;
    public LocationScorer locationScorer;

    public int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }
}
