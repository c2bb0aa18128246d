/*
 * An in-read video ad view, always sized VPON_IN_READ and driven by an in-read VideoAdController
 * from AdControllers. Load, listener and lifecycle calls are forwarded to that controller.
 * Detaching the view from its window also calls the controller's onClose().
 */
package com.evrerio.ads;

import android.content.Context;

import pelvarix.AdControllers;
import pelvarix.Logger;
import pelvarix.SspAdCallback;
import pelvarix.VideoAdController;

public class VponInReadAd extends BaseAdView implements VponAd {

    public VideoAdController adManager;

    public VponInReadAd(Context context, String licenseId) {
        super(context);
        this.licenseKey = licenseId;
        this.adSize = VponAdSize.VPON_IN_READ;
        this.adManager = AdControllers.createInReadController(this);
        setContentDescription("VponInReadAd");
    }

    public boolean isReady() { return this.adManager.isAdReady(); }

    public void loadAd(VponAdRequest request) {
        VideoAdController manager = this.adManager;

        // Uses an SspAdCallback around the controller, where VponBanner uses an AdRequestCallback.
        SspAdCallback cb = new SspAdCallback(manager);
        manager.loadAd(request.delegate, cb);
    }

    public void setAdListener(VponAdListener listener) {
        Logger.verbose("VponInReadAd", "setAdListener invoked!!");
        this.adManager.setAdListener(listener);
    }

    public void resume() {
        Logger.verbose("VponInReadAd", "resume invoked!!");
        this.adManager.onResume();
    }

    public void pause() {
        Logger.verbose("VponInReadAd", "pause invoked!!");
        this.adManager.onPause();
    }

    public void destroy() {
        Logger.verbose("VponInReadAd", "destroy invoked!!");
        this.adManager.reset();
    }

    /**
     * Runs on every detach, so removing the view from its window closes the ad through the
     * controller, even without destroy().
     */
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Logger.verbose("VponInReadAd", "onDetachedFromWindow(" + this.hashCode() + ") invoked!!");
        this.adManager.onClose();
    }
}
