package com.pelvarix.ads;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.evrerio.ads.VponAdListener;
import com.evrerio.ads.VponBanner;

import pelvarix.Logger;

/**
 * Legacy wrapper that adapts the Pelvarix API onto VponBanner.
 */
@Deprecated
public class PelvarixBanner extends VponBanner implements PelvarixAd {

    @Override
    public boolean isReady() {
        return super.isReady();
    }

    @Override
    public void loadAd(PelvarixAdRequest pelvarixAdRequest) {
        // Converts the legacy request and delegates to the Vpon loadAd overload.
        loadAd(WrapperUtil.toVponRequest(pelvarixAdRequest));
    }

    @Override
    public void setAdListener(PelvarixAdListener pelvarixAdListener) {
        // The wrapper may yield null; then the current listener is kept rather than cleared.
        final VponAdListener adListener = WrapperUtil.createAdListener(this, pelvarixAdListener);
        if (adListener != null) {
            setAdListener(adListener);
        }
    }

    /**
     * Intentionally does nothing; loading cannot be cancelled through this wrapper.
     */
    @Override
    public void stopLoading() {
    }

    /**
     * Constructs a new PelvarixBanner.
     *
     * @param activity     The Activity the view is running in.
     * @param pelvarixUnit    The pelvarix id of this AdView.
     * @param pelvarixAdSize  The AdSize for this ad unit.
     * @param pelvarixChannel Ignored.
     */
    public PelvarixBanner(Activity activity, String pelvarixUnit,
                       PelvarixAdSize pelvarixAdSize, String pelvarixChannel) {
        // The channel argument is dropped; only unit and size reach the view.
        this(activity, pelvarixUnit, pelvarixAdSize);
    }

    /**
     * Constructs a new PelvarixBanner.
     *
     * @param context     the Context the view is running in.
     * @param pelvarixUnit   The pelvarix id of this AdView.
     * @param pelvarixAdSize The AdSize for this ad unit.
     */
    public PelvarixBanner(Context context, String pelvarixUnit,
                       PelvarixAdSize pelvarixAdSize) {
        super(context, pelvarixUnit, pelvarixAdSize);
        Logger.error("PelvarixBanner", "**** THIS CLASS WILL BE DEPRECATED SOON ****");
    }

    /**
     * Inflation path from XML; unlike the other constructors it logs no deprecation warning.
     */
    public PelvarixBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
