/*
 * Measures how much of an ad view is on screen and how much of it is hidden by views drawn above
 * it, and reports the figure through onExposureChanged on every check. A layout pass starts a loop
 * that runs a check every 250 ms on the handler's thread until stopMeasure, and a scroll triggers
 * an immediate check. Each check takes the on-screen share, then walks from the ad view up to the
 * root, treating later siblings at every level as covers, and lowers the figure by the largest
 * overlap it finds. The checks share the public fields: the rects, the parallel covered lists
 * (cleared at the start of each check), and the exposed latch that makes the first nonzero result
 * call onExposureReached. Subclasses supply the obstruction, ignored and overlap lists that the
 * walk reads and fills.
 */
package pelvarix;

import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.evrerio.ads.BuildConfig;
import com.evrerio.pojo.VponObstructView;

import java.util.ArrayList;
import java.util.List;

public abstract class AbsExposureListener implements ExposureCallback, ViewTreeObserver.OnScrollChangedListener,
        ViewTreeObserver.OnGlobalLayoutListener {
    private final static String TAG = "AbsExposureListener";

    /**
     * Filled only when a cover walk runs with collectInformation true; entry i here matches entry
     * i of coveredAreas.
     */
    public List<View> coveredViews = new ArrayList<>();
    public List<Integer> coveredAreas = new ArrayList<>();
    /**
     * Written by getExposurePercent as the ad's clipped rect in window coordinates; it keeps its
     * old value when that method returns early.
     */
    public Rect visibleRect = new Rect();
    /**
     * Holds the ad's full, unclipped bounds at its on-screen position, rebuilt on every check.
     */
    public Rect adScreenRect = new Rect();
    public View adView;
    /**
     * Set only once, when the first nonzero exposure is recorded.
     */
    public double maxExposure = 0;
    public Rect exposedRect = null;
    /**
     * Latch for onExposureReached; nothing in this class sets it back to false.
     */
    public boolean exposed = false;

    public AbsExposureListener(View adView) {
        this.adView = adView;
        if (null == adView) {
            Logger.error(TAG, "adView is null, highly possible to crash");
        }
    }

    public abstract void onExposureReached();

    public abstract String getAdName();

    public abstract List<VponObstructView> getObstructViews();

    public abstract List<VponObstructView> getIgnoredObstructs();

    public abstract List<View> getOverlapViews();

    /**
     * Only the single largest cover is subtracted, so overlapping covers are not summed. Example:
     * a 100x100 view that is fully visible (10000 px) with a 50x40 cover (2000 px) gives 8000 /
     * 10000 * 100 = 80.
     */
    public double getCoveragePercent(View view, Rect coveredRect) {
        double viewArea = (double) view.getWidth() * view.getHeight();
        Rect globalVisibleRect = new Rect();
        view.getGlobalVisibleRect(globalVisibleRect);
        double globalVisibleArea = (double) globalVisibleRect.width() * globalVisibleRect.height();
        double visibleArea = globalVisibleArea - (double) coveredRect.width() * coveredRect.height();
        return visibleArea / viewArea * 100.0;
    }

    public double getMaxExposure() {
        return maxExposure;
    }

    public Rect getExposedRect() {
        return exposedRect;
    }

    /**
     * The ad counts as visible when it is shown and its clipped rect overlaps the display size
     * taken from the system resources.
     */
    public boolean isAdVisibleOnScreen() {
        if (adView == null) {
            return false;
        }

        if (!adView.isShown())
            return false;

        final Rect actualPosition = new Rect();
        adView.getGlobalVisibleRect(actualPosition);

        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();

        final Rect screen = new Rect(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        return actualPosition.intersect(screen);
    }

    @Override
    public void onGlobalLayout() {
        Logger.debug(TAG, "onGlobalLayout invoked!!");
        // Each startMeasure posts a runnable that posts itself again, so without this flag every
        // layout pass would add another loop.
        if (!measuring) {
            startMeasure();
        }
    }

    @Override
    public void onScrollChanged() {
        Logger.debug(TAG, "onScrollChanged invoked!!");
        checkExposure();
    }

    public void stopMeasure() {
        Logger.debug(TAG, "stopMeasureExposure");
        measuring = false;
        // Removing the pending post ends the loop, and clearing measuring lets the next layout
        // pass start it again.
        handler.removeCallbacks(measureRunnable);
    }

    /**
     * Views with a higher index in the same parent are drawn later, so at each level up to the
     * root the siblings after the ancestor that overlap the start view's visible rect count as
     * covers. largestIntersectArea is in/out and only grows, so callers pass an empty rect. An
     * ancestor without a ViewGroup parent returns false and discards covers already found, though
     * the rect may have been enlarged by then.
     */
    public boolean isViewCovered(View current, Rect largestIntersectArea, boolean collectInformation) {
        boolean covered = false;
        Rect rootRect = new Rect();
        current.getGlobalVisibleRect(rootRect);

        Rect globalRect = new Rect();
        Rect intersect = new Rect();
        if (isRootView(current)) {
            return false;
        }

        View child;
        while (!isRootView(current)) {


            int index = indexInParent(current);
            if (index < 0) {
                return false;
            }

            // The scan starts just after the current view, since siblings before it are drawn
            // beneath it.
            index++;

            if (current.getParent() instanceof ViewGroup) {

                ViewGroup parent = (ViewGroup) current.getParent();

                for (int i = index; i < parent.getChildCount(); i++) {
                    child = parent.getChildAt(i);


                    // Only GONE and INVISIBLE children are skipped; a VISIBLE child with zero
                    // alpha still counts as a cover.
                    if (child.getVisibility() == View.GONE ||
                            child.getVisibility() == View.INVISIBLE) {
                        continue;
                    }


                    //略過omid obstruction view
                    if (getObstructViews() != null) {
                        // A child registered as an obstruction is never counted. With
                        // collectInformation true it is added once to the ignored list, and the
                        // contains check keeps it from being added twice.
                        boolean hasIgnoreView = false;
                        for (final VponObstructView obstructView : getObstructViews()) {
                            if (obstructView.getObstructView() == child) {
                                hasIgnoreView = true;
                                if (collectInformation && !getIgnoredObstructs().contains(obstructView)) {
                                    getIgnoredObstructs().add(obstructView);
                                }
                                Logger.debug(TAG, "FriendlyObstructView covered, ignore view : " + child);
                            }
                        }
                        if (hasIgnoreView) {
                            continue;
                        }
                    }


                    // Returns false when the child is fully clipped, so off-screen siblings never
                    // count.
                    if (child.getGlobalVisibleRect(globalRect)) {

                        if (intersect.setIntersect(rootRect, globalRect)) {

                            if (area(intersect) > area(largestIntersectArea)) {
                                largestIntersectArea.set(intersect);
                            }

                            if (collectInformation) {
                                coveredViews.add(child);
                                coveredAreas.add(area(intersect));
                            }

                            covered = true;
                            Logger.debug(TAG, "isViewCovered : " + child);
                        }
                    }

                }

            } else {
                return false;
            }

            // The cast holds because the parent was checked to be a ViewGroup above.
            current = (View) current.getParent();
        }

        return covered;
    }


    /**
     * Same walk as isViewCovered, except that visible, fully opaque FrameLayout siblings are
     * skipped below the ad view.
     */
    public boolean isMediaViewCovered(View current, Rect largestIntersectArea, boolean collectInformation) {

        if (isRootView(current)) {
            return false;
        }

        boolean covered = false;
        Rect rootRect = new Rect();
        current.getGlobalVisibleRect(rootRect);

        Rect globalRect = new Rect();
        Rect intersect = new Rect();

        View child;

        boolean mediaView = true;
        while (!isRootView(current)) {

            int index = indexInParent(current);
            if (index < 0) {
                return false;
            }

            // This runs before the ad view's own siblings are scanned, so FrameLayouts at that
            // level and above are counted again.
            if (current == adView) {
                mediaView = false;//不再看父層adview的可見度
            }

            index++;

            if (current.getParent() instanceof ViewGroup) {

                ViewGroup parent = (ViewGroup) current.getParent();

                for (int i = index; i < parent.getChildCount(); i++) {

                    child = parent.getChildAt(i);
                    Logger.debug(TAG, "current view:" + child.toString());
                    if (child.getVisibility() == View.GONE ||
                            child.getVisibility() == View.INVISIBLE) {
                        continue;
                    }

                    //略過omid obstruction view
                    if (getObstructViews() != null) {
                        boolean hasIgnoreView = false;
                        for (final VponObstructView obstructView : getObstructViews()) {
                            if (obstructView.getObstructView() == child) {
                                hasIgnoreView = true;
                                if (collectInformation && !getIgnoredObstructs().contains(obstructView)) {
                                    getIgnoredObstructs().add(obstructView);
                                }
                                Logger.debug(TAG, "FriendlyObstructView covered, ignore view : " + child);
                            }
                        }
                        if (hasIgnoreView) {
                            continue;
                        }
                    }

                    // below the ad view, skip visible and fully opaque FrameLayout siblings
                    if (mediaView && child instanceof FrameLayout) {
                        // The alpha test is exact: a FrameLayout at 0.99 alpha is still counted as
                        // a cover.
                        if (child.getVisibility() == View.VISIBLE && child.getAlpha() == 1) {
                            Logger.debug(TAG, "skip FrameLayout");
                            continue;
                        }
                    }


                    if (child.getGlobalVisibleRect(globalRect)) {

                        if (intersect.setIntersect(rootRect, globalRect)) {

                            if (area(intersect) > area(largestIntersectArea)) {
                                largestIntersectArea.set(intersect);
                            }

                            if (collectInformation) {
                                coveredViews.add(child);
                                coveredAreas.add(area(intersect));
                            }

                            covered = true;
                            Logger.debug(TAG, "isMediaViewCovered : " + child);
                        }
                    }


                }

            } else {
                return false;
            }

            current = (View) current.getParent();
        }

        return covered;
    }


    /**
     * Delay in milliseconds between checks, used with postDelayed.
     */
    private static final int INTERVAL = 250;

    /**
     * An empty rect gives 0, so any real intersection beats the empty starting rect.
     */
    public final int area(Rect rect) {
        return rect.height() * rect.width();
    }

    /**
     * Writes the ad's clipped rect into the argument and returns it as a share of the full layout
     * size. Example: a 320x50 ad with 320x25 on screen gives 8000 / 16000 * 100 = 50. It returns 0
     * when the ad is the root, is not visible, or has no parent.
     */
    public final double getExposurePercent(Rect globalVisibleRect) {

        final int width = adView.getWidth();
        final int height = adView.getHeight();
        double percent = 0.0;
        if (!isRootView(adView) && (ViewGroup) adView.getRootView() != null && adView != null) {

            boolean isVisible = adView.getGlobalVisibleRect(globalVisibleRect);
            Logger.debug(TAG, "getExposurePercent.isVisible(" + isVisible + ") --> " + globalVisibleRect.toShortString());

            if (isVisible && adView.getParent() != null) {

                int visibleAdWidth = globalVisibleRect.width();
                int visibleAdHeight = globalVisibleRect.height();

                Logger.debug(TAG, "getExposurePercent.widthAdView ---> " + width);
                Logger.debug(TAG, "getExposurePercent.heightAdView ---> " + height);

                percent = ((visibleAdWidth * visibleAdHeight) / (double)(width * height)) * 100;
            }
        }
        return percent;
    }

    public final void checkExposure() {
        double newExposure;

        double onScreenPercent = getExposurePercent(visibleRect);//不計算位置被覆蓋
        Logger.debug(TAG, "exposurePercent : " + onScreenPercent);

        // Cleared before the cover walk refills them, so they only describe the current check.
        coveredViews.clear();
        coveredAreas.clear();
        // A zero on-screen share skips the cover walk and is reported as 0.
        if (onScreenPercent != 0.0) {


            //check insufficient onscreen percent
            if(onScreenPercent <= BuildConfig.MINIMUM_EXPOSURE_PERCENT){
                Logger.error(TAG, getAdName() + ": OnScreen ratio (" +
                        String.format("%.2f", onScreenPercent) + "%) is not reach.");
            }

            newExposure = onScreenPercent;//被覆蓋的可見度內部use


            //check insufficient visible ratio
            Rect largestRect = new Rect();
            boolean covered = isViewCovered(adView, largestRect, true);
            if (covered) {



                // The coverage-adjusted figure replaces the on-screen one whenever any cover is
                // found.
                double visibilityPercent = getCoveragePercent(adView, largestRect);
                newExposure = visibilityPercent;
                // The size check keeps the parallel lists in step before they are read together by
                // index.
                if (visibilityPercent <= BuildConfig.MINIMUM_EXPOSURE_PERCENT &&
                        coveredAreas.size() == coveredViews.size()) {
                    String overlap = "";
                    for (int i = 0; i < coveredViews.size(); i++) {
                        View overlapped = coveredViews.get(i);
                        int adArea = adView.getHeight() * adView.getWidth();
                        // Example: a 320x50 ad (16000 px) with a 9000 px cover gives 56.25, which
                        // is above 50, so that view is recorded.
                        float percent = coveredAreas.get(i) * 100.0f / adArea;// record views covering more than half of the ad
                        if (percent > 50.0f) {
                            if (!getOverlapViews().contains(overlapped)) {
                                getOverlapViews().add(overlapped);
                            }
                        }
                        // The subtraction here only builds a log message; it is not the computed
                        // exposure.
                        overlap = overlap + "\nOnScreen(" + String.format("%.2f", onScreenPercent) + "%) - Overlap(" + String.format("%.2f", percent) + "%, " + overlapped + " = " + String.format("%.2f", onScreenPercent - percent) + "%";
                    }

                    Logger.error(TAG, getAdName() + ": Visible ratio (" +
                            String.format("%.2f", visibilityPercent) + "%) is not reach. " + "Because:\n{" + overlap + "\n}");

                }
            }
        } else {
            newExposure = onScreenPercent;
        }

        final int[] adViewPositionXY = new int[2];
        // getLocationOnScreen gives the top-left corner in screen coordinates, and adding the
        // layout size gives full bounds even where the ad is clipped.
        adView.getLocationOnScreen(adViewPositionXY);
        final int drawX = adViewPositionXY[0];
        final int drawY = adViewPositionXY[1];

        adScreenRect.set(drawX, drawY, drawX + adView.getWidth(), drawY + adView.getHeight());


        // Reported on every check, including zero, before the first-exposure latch is tested.
        onExposureChanged(newExposure, visibleRect, null, adScreenRect);
        // Only the first nonzero check records maxExposure and calls onExposureReached.
        if (newExposure != 0 && !exposed) {
            if (null == exposedRect) {
                exposedRect = new Rect(visibleRect);
            } else {
                exposedRect.set(visibleRect);
            }

            maxExposure = newExposure;

            onExposureReached();
            exposed = true;
        }
        // After every check exposedRect follows the latest visibleRect, so getExposedRect gives
        // the current rect, not the one at first exposure.
        if (null == exposedRect) {
            exposedRect = new Rect(visibleRect);
        } else {
            exposedRect.set(visibleRect);
        }
    }

    /**
     * The no-argument constructor binds to the creating thread's Looper, so the listener must be
     * built on a Looper thread, and all checks then run there.
     */
    public Handler handler = new Handler();
    public boolean measuring = false;

    /**
     * Each run checks exposure and then schedules the next run, which keeps the 250 ms loop going
     * until stopMeasure removes the pending post.
     */
    public Runnable measureRunnable = new Runnable() {
        @Override
        public void run() {
            checkExposureTask(AbsExposureListener.this);
            startMeasureTask(AbsExposureListener.this);
        }
    };

    public final void startMeasure() {
        Logger.debug(TAG, "startMeasureExposure");
        measuring = true;
        handler.postDelayed(measureRunnable, INTERVAL);
    }

    // -99 when the view has no ViewGroup parent
    public final int indexInParent(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view.getParent();
            int i;
            for (i = 0; i < parent.getChildCount(); ++i) {

                if (parent.getChildAt(i) == view) {
                    return i;
                }
            }
            // Reached when the view is not among its parent's children; the child count is
            // returned, so after the increment the callers' sibling loop does not run.
            return i;
        }
        return -99;
    }

    public final boolean isRootView(View view) {
        // A view with no parent is its own root, so a detached view counts as a root.
        View rootView = view.getRootView();
        return rootView != null && rootView.equals(view);
    }

    public static void checkExposureTask(AbsExposureListener listener) {
        listener.checkExposure();
    }


    public static void startMeasureTask(AbsExposureListener listener) {
        listener.startMeasure();
    }
}
