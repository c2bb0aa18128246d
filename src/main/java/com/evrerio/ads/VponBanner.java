/*
 * A banner ad view built on BaseAdView. It stores the license key and VponAdSize, and gets a
 * banner controller from AdControllers. Loading, listener and lifecycle calls are all forwarded to
 * that controller, and loadAd pairs the request's delegate with an AdRequestCallback wrapping the
 * same controller. In the layout editor, the XML constructor shows a sized branding text instead
 * of creating a controller.
 */
package com.evrerio.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.pelvarix.ads.PelvarixAdSize;
import com.pelvarix.ads.WrapperUtil;

import pelvarix.AdContainer;
import pelvarix.AdControllers;
import pelvarix.AdRequestCallback;
import pelvarix.Logger;

public class VponBanner extends BaseAdView implements VponAd {

    /**
     * Not created when the XML constructor runs in edit mode.
     */
    public AdContainer adManager;

    public VponBanner(Context context, String licenseId, VponAdSize adSize) {
        super(context);
        // Size and key are assigned first, so they are already set on this view when it is passed
        // to the controller factory.
        this.adSize = adSize;
        this.licenseKey = licenseId;
        this.adManager = AdControllers.createBannerController(this);
        setContentDescription("VponBanner");
    }

    @Deprecated
    public VponBanner(Context context, String licenseId, PelvarixAdSize adSize) {
        super(context);
        this.licenseKey = licenseId;
        // The deprecated size type is converted to a VponAdSize through WrapperUtil before use.
        this.adSize = WrapperUtil.convertAdSize(adSize);
        this.adManager = AdControllers.createBannerController(this);
        setContentDescription("VponBanner");
    }

    /**
     * adSize must already be set when super(context, attrs) returns. Outside edit mode, a null
     * size throws IllegalArgumentException before any controller is made.
     */
    public VponBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(this.isInEditMode()) {
            // Edit mode shows only the branding text, and no controller is created here.
            this.addBrandingView(context);
        } else {
            if(this.adSize == null) {
                throw new IllegalArgumentException("not a valid VponAdSize argument...");
            }

            this.adManager = AdControllers.createBannerController(this);
        }
        setContentDescription("VponBanner");
    }

    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Logger.debug("VponBanner", "onLayout(" + changed + "/" + left + "/" + top + "/" + right + "/" + bottom + ")");
        super.onLayout(changed, left, top, right, bottom);

        // Stretch every child over the banner's whole area
        for(int i = 0; i < this.getChildCount(); ++i) {
            // Child bounds are relative to this view, so each child gets (0, 0) to this view's own
            // width and height.
            this.getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }

    public final void addBrandingView(Context context) {
        TextView brandingView;
        (brandingView = new TextView(context)).setText(this.getResources().getString(R.string.vpon_branding_template));
        brandingView.setTextColor(Color.DKGRAY);
        // The size is in sp, so the 18 scales with the user's font size.
        brandingView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
        brandingView.setGravity(Gravity.CENTER);
        // The text view takes the ad size in pixels. For a FULL_WIDTH size that width is the whole
        // screen width.
        this.addView(brandingView, this.adSize.getWidthInPixels(context), this.adSize.getHeightInPixels(context));
    }

    public boolean isReady() { return this.adManager.isAdReady(); }

    public void loadAd(VponAdRequest request) {
        Logger.verbose("VponBanner", "###loadAd invoked!!");
        AdContainer manager = this.adManager;

        // The callback wraps the same controller that performs the load.
        AdRequestCallback cb = new AdRequestCallback(manager);
        manager.loadAd(request.delegate, cb);
    }

    public void setAdListener(VponAdListener listener) {
        Logger.verbose("VponBanner", "setAdListener invoked!!");
        this.adManager.setAdListener(listener);
    }

    public void resume() {
        Logger.verbose("VponBanner", "resume invoked!!");
        this.adManager.onResume();
    }

    public void pause() {
        Logger.verbose("VponBanner", "pause invoked!!");
        this.adManager.onPause();
    }

    public void destroy() {
        Logger.verbose("VponBanner", "destroy invoked!!");
        // Teardown is done by the controller's reset().
        this.adManager.reset();
    }

}
