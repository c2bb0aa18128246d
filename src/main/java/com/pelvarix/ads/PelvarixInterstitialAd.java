/*
 * Adapts the Pelvarix interstitial API onto an internal AdController created by tag in the
 * constructor. Requests and listeners are converted through WrapperUtil before being handed to
 * that controller. Readiness checks and showing both delegate to it, with showing routed through
 * AdControllers into PelvarixActivity.
 */
package com.pelvarix.ads;

import android.app.Activity;
import android.content.Context;

import com.pelvarix.widget.PelvarixActivity;

import pelvarix.ActivityChecker;
import pelvarix.AdContainer;
import pelvarix.AdController;
import pelvarix.AdControllers;
import pelvarix.AdRequestCallback;
import pelvarix.Logger;

@Deprecated
public class PelvarixInterstitialAd implements PelvarixAd {

    /**
     * Assigned only by the two-argument constructor, which the three-argument one calls.
     */
    public AdController controller;

    public PelvarixInterstitialAd(Activity activity, String key,
                               String secondarykey) {
        // The secondary key is dropped; only the unit key reaches the controller.
        this(activity, key);
    }

    public PelvarixInterstitialAd(Context context, String pelvarixUnit) {
        // Checks PelvarixActivity against the context before a controller is created.
        ActivityChecker.checkActivity(context, PelvarixActivity.class);
        controller = AdControllers.createByTag("_vpon_ctrl_interstitial", context, pelvarixUnit);
        Logger.error("PelvarixInterstitialAd", "**** THIS CLASS WILL BE DEPRECATED SOON ****");
    }

    @Override
    public boolean isReady() {
        return controller.isAdReady();
    }

    @Override
    public void loadAd(PelvarixAdRequest pelvarixAdRequest) {
        Logger.debug("PelvarixInterstitialAd", "loadAd invoked!!");
        // The controller must also be an AdContainer, or this cast throws ClassCastException.
        controller.loadAd(WrapperUtil.toInternalRequest(pelvarixAdRequest), new AdRequestCallback((AdContainer) controller));
    }

    @Override
    public void setAdListener(PelvarixAdListener pelvarixAdListener) {
        Logger.debug("PelvarixInterstitialAd", "setAdListener invoked!!");
        controller.setAdListener(WrapperUtil.createAdListener(this, pelvarixAdListener));
    }

    @Override
    public void stopLoading() {
    }

    public void show() {
        AdControllers.showInPelvarixActivity(controller);
    }

    public void destroy() {
    }
}
