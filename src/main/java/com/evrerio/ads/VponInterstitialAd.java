/*
 * An interstitial ad that is not itself a view. Its constructor checks the context against
 * VponAdActivity, then gets a controller from AdControllers by the "_vpon_ctrl_interstitial" tag.
 * loadAd feeds the request's delegate to that controller, and show() displays it through
 * showInVponAdActivity. resume, pause and destroy only log.
 */
package com.evrerio.ads;

import android.content.Context;

import pelvarix.ActivityChecker;
import pelvarix.AdContainer;
import pelvarix.AdController;
import pelvarix.AdControllers;
import pelvarix.AdRequestCallback;
import pelvarix.Logger;

public class VponInterstitialAd implements VponAd {
    public AdController adManager;

    public VponInterstitialAd(Context context, String adUnitId) {
        // Runs before the controller is created, so the check happens before any controller
        // exists.
        ActivityChecker.checkActivity(context, VponAdActivity.class);
        this.adManager = AdControllers.createByTag("_vpon_ctrl_interstitial", context, adUnitId);
    }

    public void show() {
        AdControllers.showInVponAdActivity(this.adManager);
    }

    public boolean isReady() {
        return this.adManager.isAdReady();
    }

    public void loadAd(VponAdRequest request) {
        Logger.verbose("VponInterstitialAd", "loadAd invoked!!");
        AdController manager = this.adManager;
        // The cast requires the controller made by createByTag to also be an AdContainer.
        // Otherwise it throws ClassCastException.
        AdRequestCallback callback = new AdRequestCallback((AdContainer) manager);
        manager.loadAd(request.delegate, callback);
    }

    public void setAdListener(VponAdListener listener) {
        Logger.verbose("VponInterstitialAd", "setAdListener invoked!!");
        this.adManager.setAdListener(listener);
    }

    /**
     * Only logs, and the controller is not told. The same holds for pause and destroy.
     */
    public void resume() {
        Logger.verbose("VponInterstitialAd", "resume invoked!!");
    }

    public void pause() {
        Logger.verbose("VponInterstitialAd", "pause invoked!!");
    }

    public void destroy() {
        Logger.verbose("VponInterstitialAd", "destroy invoked!!");
    }

}
