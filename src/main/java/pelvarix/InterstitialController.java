/*
 * Runs a full-screen interstitial whose creative renders in an MRAID web view. setupAd inflates a
 * container with a close button, replaces any earlier web view with a new one bound to the ad,
 * places it as the bottom child and installs an exposure observer that records visibility figures
 * and reports the ad opened. showInterstitialAd then works once per loaded ad: it clears adReady,
 * unblocks image loading on the main thread, fires the bridge's show event, registers the
 * controller under the ad id and starts one of two activities with that id as an extra. Closing
 * finishes that activity and notifies the ad listener under listenerLock before the base close.
 */
package pelvarix;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.pelvarix.widget.PelvarixActivity;
import com.evrerio.ads.R;
import com.evrerio.ads.VponAdActivity;
import com.evrerio.pojo.VponObstructView;

import java.util.List;

public final class InterstitialController extends BaseAdController {

    public InterstitialController(final Context context, final String licenseKey) {
        super(context, licenseKey);
    }

    @Override
    public String getAdType() {
        return "mi";
    }

    @Override
    public void onAdLoaded(final AdResponse response, final AdLoadCallback cb) {
        super.onAdLoaded(response, cb);
        // When keepWebView is false the cached view is dropped after loading; when true it is
        // kept.
        if (this.keepWebView) {
        } else {
            this.cachedView = null;
        }
    }

    @Override
    public void onClose() {
        // The activity is finished first, then the listener is told under listenerLock, the same
        // lock that guards the listener call in onAdOpened, then the base close runs.
        if (this.activity != null) {
            this.activity.finish();
        }
        synchronized (listenerLock) {
            if (adListener != null) {
                Logger.info("VPON-AD-LIFECYCLE", "###onAdClosed invoked!!");
                adListener.onAdClosed();
            }
        }
        super.onClose();
    }

    @Override
    public String getPlacementType() {
        return "mraid.PLACEMENT_TYPE.INTERSTITIAL";
    }

    @Override
    public void setupAd(final AdData ad) {
        super.setupAd(ad);

        // Each setup builds a fresh container and a fresh web view, and destroyWebView first drops
        // any web view from an earlier setup.
        final ViewGroup newContainer = createContainerView();
        setContainer(newContainer);

        destroyWebView();
        this.webView = new MraidWebView(this);
        setWebViewBridge(this.webView);
        if (this.webView != null) {
            bindWebView(this.webView, ad);
            // A view can have only one parent and addView throws on a view that still has one, so
            // any existing parent is detached first.
            final ViewParent parent = this.webView.getParent();
            final boolean parentIsViewGroup = parent instanceof ViewGroup;
            Logger.info("VponInterstitialController", "viewParent instanceOf ViewGroup ? "
                        + parentIsViewGroup);
            if (parentIsViewGroup) {
                ((ViewGroup) parent).removeView(this.webView);
            }
            // Index 0 puts the web view below the inflated children such as the close button, so
            // the button is drawn on top.
            newContainer.addView(this.webView, 0);
        }

        this.viewTreeWatcher = new InterstitialViewObserver(newContainer);

        setActive(true);
    }

    /**
     * Opens the loaded interstitial in an activity; an ad can be shown only once.
     */
    public void showInterstitialAd(final boolean usePelvarixActivity) {
        Logger.info("VponInterstitialController", "showInterstitialAd(" + usePelvarixActivity
                + ") invoked!!");
        // adReady is used up before the ad-data check, so a call that returns at that check still
        // counts as the single show.
        if (this.adReady) {
            this.adReady = false;
        } else {
            Logger.warn("VponInterstitialController", "InterstitialAd had been fired only once");
            return;
        }

        if (this.adData == null) {
            Logger.warn("VponInterstitialController", "showInterstitialAd invoked, but ad data null");
            return; 
        }

        if (this.webView != null) {
            // let the webView load images again, on the main thread
            if (Looper.myLooper() != Looper.getMainLooper()) {
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        InterstitialController.this.webView.setBlockLoadImage(false);
                    }
                });
            } else {
                this.webView.setBlockLoadImage(false);
            }
        }

        if (this.webViewBridge != null) {
            this.webViewBridge.fireShowEvent();
        }

        // register this controller under the key handed to the activity
        registerController(this.adData.getAdId(), this);
        
        final Intent intent = new Intent();
            // Only the last setFlags call counts, leaving FLAG_ACTIVITY_NEW_TASK, which is needed to
            // start an activity from a non-activity context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("k3y_vp0n_controller_", this.adData.getAdId());
        // Chooses which activity hosts the ad; both get the same ad id extra.
        if (!usePelvarixActivity) {

            intent.setClass(this.getContext(), VponAdActivity.class);
        } else {
            intent.setClass(this.getContext(), PelvarixActivity.class);
        }
        getContext().startActivity(intent);
    }
    
    @Override
    public void onAdOpened() {
        super.onAdOpened();
        Logger.info("VPON-AD-LIFECYCLE", "###onAdOpened invoked!!");
        synchronized (listenerLock) {
            if( adListener != null ){
                adListener.onAdOpened();
            }
        }
    }

    /**
     * Inflated without a parent so setupAd can pass it to setContainer; the close button goes
     * through onClose, the same path as any other close.
     */
    public final ViewGroup createContainerView() {
        final RelativeLayout container = (RelativeLayout) LayoutInflater.from(getContext()).inflate(
                R.layout.vpon_interstitial_ad_container, null, false);

        final View closeButton = container.findViewById(R.id.vpon_interstitial_default_close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                Logger.info("VponInterstitialController", "close clicked!!");
                onClose();
            }
        });

        return container;
    }

    /**
     * Exposure observer for the interstitial container: it copies exposure figures into the
     * controller on each change and, once exposure is reached, also reports the ad opened; no
     * playback is involved.
     */
    public class InterstitialViewObserver extends AbsExposureListener {

        public final InterstitialController controller = InterstitialController.this;

        public InterstitialViewObserver(final View view) {
            super(view);
        }

        @Override
        public void onExposureReached() {
            Logger.info("VponInterstitialController", "onAdViewVisible invoked!!");
            // The visibility figures are written before onAdOpened so they are current when it
            // runs.
            this.controller.viewablePercent = getMaxExposure();
            this.controller.visibleRect = getExposedRect();
            this.controller.onAdOpened();
        }

        @Override
        public List<VponObstructView> getObstructViews() {
            return this.controller.obstructViews;
        }

        @Override
        public List<VponObstructView> getIgnoredObstructs() {
            return this.controller.friendlyObstructions;
        }

        @Override
        public List<View> getOverlapViews() {
            return this.controller.obstructionViews;
        }

        @Override
        public String getAdName() {
            return this.controller.licenseKey;
        }

        @Override
        public void onExposureChanged(final double maxPercent, final Rect exposedRect,
                final Rect fullRect, final Rect screenRect) {
            this.controller.viewablePercent = maxPercent;
            this.controller.visibleRect = exposedRect;
            // screenRect is updated only here, not when exposure is reached.
            this.controller.screenRect = screenRect;
        }
    }
}
