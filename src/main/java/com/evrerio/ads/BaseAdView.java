/*
 * A RelativeLayout that reads a required bannerId attribute into licenseKey and an optional adSize
 * name into a VponAdSize when it is inflated from XML. In onMeasure it then resizes itself to that
 * size's aspect ratio within the parent's limits. Both constructors hide the view with GONE
 * outside the layout editor, while in the editor it gets a colored background instead. parseAdSize
 * converts the attribute text, getAdSize hands the stored value to onMeasure, and the window
 * callbacks only log before calling super.
 */
package com.evrerio.ads;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import pelvarix.Logger;

public class BaseAdView extends RelativeLayout {

    /**
     * A view built in code gets no license key or size, so adSize stays null and onMeasure keeps
     * the RelativeLayout's own measure.
     */
    public BaseAdView(Context context) {
        super(context);

        this.setVisibility(GONE);
    }

    public BaseAdView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta;

        ta = context.obtainStyledAttributes(attrs, R.styleable.BaseAdView);

        String _licenseKey = ta.getString(R.styleable.BaseAdView_bannerId);
        String _adSize = ta.getString(R.styleable.BaseAdView_adSize);

        Logger.info(TAG, "_licenseKey : " + _licenseKey);
        Logger.info(TAG, "_adSize : " + _adSize);

        // A missing or empty bannerId stops inflation with IllegalArgumentException, while adSize
        // may be left out.
        if (_licenseKey == null || _licenseKey.isEmpty()) {
            throw new IllegalArgumentException(
                    "licenseKey is null or empty...");
        }

        licenseKey = _licenseKey;

        // This check keeps null away from parseAdSize, because a switch on a null String throws
        // NullPointerException. An unknown name still leaves adSize null.
        if (_adSize != null && !_adSize.isEmpty()) {
            adSize = parseAdSize(_adSize);
        }

        ta.recycle();

        if (this.isInEditMode()) {
            // getColor(int, Theme) exists only from API 23, so older versions fall back to the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.setBackgroundColor(this.getResources().getColor(R.color.vpon_color_primary,
                        null));
            } else {
                this.setBackgroundColor(this.getResources().getColor(R.color.vpon_color_primary));
            }
        } else {
            this.setVisibility(GONE);
        }
    }

    public VponAdSize getAdSize() {
        return adSize;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measureHeight = MeasureSpec.getSize(heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        if (widthMode == MeasureSpec.EXACTLY) {
            Logger.debug(TAG, "widthMode : EXACTLY");
        } else if (widthMode == MeasureSpec.AT_MOST) {
            Logger.debug(TAG, "widthMode : AT_MOST");
        } else {
            Logger.debug(TAG, "widthMode : UNSPECIFIED");
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            Logger.debug(TAG, "heightMode : EXACTLY");
        } else if (heightMode == MeasureSpec.AT_MOST) {
            Logger.debug(TAG, "heightMode : AT_MOST");
        } else {
            Logger.debug(TAG, "heightMode : UNSPECIFIED");
        }

        Logger.debug(TAG, "measureWidth : " + measureWidth);
        Logger.debug(TAG, "measureHeight : " + measureHeight);

        // The container's width-to-height ratio is compared with adRatio below to decide which
        // side fills the offered space.
        float containerRatio = (float) measureWidth / (float) measureHeight;

        VponAdSize vponAdSize = getAdSize();

        Logger.debug(TAG, "vponAdSize is null ? " + (vponAdSize == null));

        Context ctx = getContext();
        int adWidth = 0;
        int adHeight = 0;
        float adRatio = 0f;

        // When adSize is null, adWidth and adHeight stay 0; with a 0 side the layout's own measure
        // stands.
        if (vponAdSize != null) {
            adWidth = vponAdSize.getWidthInPixels(ctx);
            adHeight = vponAdSize.getHeightInPixels(ctx);

            Logger.debug(TAG, "adWidth : " + adWidth);
            Logger.debug(TAG, "adHeight : " + adHeight);

            adRatio = (float) adWidth / (float) adHeight;
        }
        if (adWidth == 0 || adHeight == 0) {
            return;
        }

        int sizeWidth = 0;
        int sizeHeight = 0;

        // An unspecified height takes the full width and derives the height, and an unspecified
        // width does the reverse. When both are bounded, the side that fills first wins. Example:
        // a 320x50 ad (adRatio 6.4) in an exact 1080x300 gives containerRatio 3.6, so the width is
        // 1080 and the height is 50*1080/320 = 168 after integer division.
        if (heightMode == MeasureSpec.UNSPECIFIED) {
            // use raw size
            sizeWidth = measureWidth;
            sizeHeight = adHeight * sizeWidth / adWidth;
        } else {
            if (widthMode == MeasureSpec.UNSPECIFIED) {
                // use raw size
                sizeHeight = measureHeight;
                sizeWidth = adWidth * sizeHeight / adHeight;
            } else {
                // The container is wider than the ad, so height is the limit and the derived width
                // stays below measureWidth.
                if (containerRatio > adRatio) {
                    // expand width base on height
                    sizeHeight = measureHeight;
                    sizeWidth = adWidth * sizeHeight / adHeight;
                } else {
                    // expand height base on width
                    sizeWidth = measureWidth;
                    sizeHeight = adHeight * sizeWidth / adWidth;
                }
            }
        }

        Logger.info(TAG, "sizeWidth : " + sizeWidth);
        Logger.info(TAG, "sizeHeight : " + sizeHeight);

        // This replaces the size set by super.onMeasure, but the children were measured against
        // the parent's specs, not against this size.
        setMeasuredDimension(sizeWidth, sizeHeight);
    }

    @Override
    public void onDetachedFromWindow() {
        Logger.info(TAG, ">>>>>> onDetachedFromWindow invoked!!");
        super.onDetachedFromWindow();
    }

    @Override
    public void onAttachedToWindow() {
        Logger.info(TAG, "<<<<<<< onAttachedToWindow invoked!!");
        super.onAttachedToWindow();
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        Logger.info(TAG, "onWindowVisibilityChanged(" + visibility + ") invoked!!");
        super.onWindowVisibilityChanged(visibility);
    }

    /**
     * Matches the exact, case-sensitive constant names and returns null for anything else. size
     * must be non-null.
     */
    public final VponAdSize parseAdSize(String size) {
        VponAdSize result = null;

        switch(size) {
            case "BANNER":
                result = VponAdSize.BANNER;
                break;
            case "LARGE_BANNER":
                result = VponAdSize.LARGE_BANNER;
                break;
            case "IAB_BANNER":
                result = VponAdSize.IAB_BANNER;
                break;
            case "IAB_LEADERBOARD":
                result = VponAdSize.IAB_LEADERBOARD;
                break;
            case "IAB_MRECT":
                result = VponAdSize.IAB_MRECT;
                break;
            case "SMART_BANNER":
                result = VponAdSize.SMART_BANNER;
                break;
            case "LARGE_RECTANGLE":
                result = VponAdSize.LARGE_RECTANGLE;
                break;
        }

        return result;
    }

    private static final String TAG = "BaseAdView";

    /**
     * Both fields are public and set only by the attribute constructor, and onMeasure reads adSize
     * through getAdSize.
     */
    public VponAdSize adSize = null;
    public String licenseKey = null;
}
