/*
 * Receives a visible percentage with the visible, parent and usable rectangles.
 */
package pelvarix;

import android.graphics.Rect;

public interface ExposureCallback {
    void onExposureChanged(double percents, Rect visibleRect, Rect parentRect, Rect usableRect);
}
