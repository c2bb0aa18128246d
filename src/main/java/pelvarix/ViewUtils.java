package pelvarix;

import android.view.View;

public final class ViewUtils {

    /**
     * Shown on screen and not fully transparent.
     */
    public static boolean isViewVisible(View view) {
        // isShown() also needs every ancestor to be visible and attached. Only this view's own
        // alpha is checked.
        return view.isShown() && view.getAlpha() > 0f;
    }

    public static float getViewZ(View view) {
        // View.getZ() needs API level 21 or later.
        return view.getZ();
    }
}
