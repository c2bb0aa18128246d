/*
 * Holds a View only weakly, so the wrapper alone does not keep the view alive.
 */
package pelvarix;

import android.view.View;

import java.lang.ref.WeakReference;

public class AdViewWrapper extends WeakReference<View> {

    public AdViewWrapper(View referent) {
        super(referent);
    }
}
