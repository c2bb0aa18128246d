/*
 * Describes an ad slot as a width and height in dp plus a string label. Negative sentinels mark
 * full width (-1), auto height (-2) and the in-read height (-3). The label alone drives hashCode
 * and toString, and equals compares it too, so two sizes with the same numbers but different
 * labels are not equal. Pixel sizes come from the Context's display density. The one exception is
 * the in-read size, whose height is derived from the screen width.
 */
package com.evrerio.ads;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import pelvarix.Logger;

public final class VponAdSize {

    public static final int FULL_WIDTH = -1;
    public static final int AUTO_HEIGHT = -2;

    public static final com.evrerio.ads.VponAdSize BANNER = new com.evrerio.ads.VponAdSize(320, 50, "320x50_mb");
    public static final com.evrerio.ads.VponAdSize LARGE_BANNER = new com.evrerio.ads.VponAdSize(320, 100, "320x100_mb");
    public static final com.evrerio.ads.VponAdSize IAB_BANNER = new com.evrerio.ads.VponAdSize(468, 60, "468x60_mb");
    public static final com.evrerio.ads.VponAdSize IAB_LEADERBOARD = new com.evrerio.ads.VponAdSize(728, 90, "728x90_mb");
    public static final com.evrerio.ads.VponAdSize IAB_MRECT = new com.evrerio.ads.VponAdSize(300, 250, "300x250_mb");
    public static final com.evrerio.ads.VponAdSize LARGE_RECTANGLE = new com.evrerio.ads.VponAdSize(320, 480, "320x480_mb");
    @Deprecated
    public static final com.evrerio.ads.VponAdSize SMART_BANNER;
    /**
     * Private, yet the public constructor also accepts -3 as a height from any caller.
     */
    private static final int AUTO_HEIGHT_IN_READ = -3;
    /**
     * Its pixel height is not stored. getHeightInPixels computes it from the screen width by
     * matching this label.
     */
    public static final com.evrerio.ads.VponAdSize VPON_IN_READ = new com.evrerio.ads.VponAdSize(FULL_WIDTH, AUTO_HEIGHT_IN_READ, "vpon_in_read");

    public final int width;
    public final int height;
    public final String label;

    public VponAdSize(int width, int height) {
        this(width, height, null);
    }

    /**
     * Width must be 0 or more, or -1. Height must be 0 or more, or -2 or -3. Anything else throws
     * IllegalArgumentException. When no label is given, one is built: (300, 250) gives
     * "300x250_as", (-1, -2) gives "FULLxAUTO_as", and (-1, -3) gives "FULLx-3_as", because only
     * -2 is spelled out.
     */
    public VponAdSize(int width, int height, String label) {
        if(width >= 0 || width == FULL_WIDTH) {
            if(height >= 0 || height == AUTO_HEIGHT  || height == AUTO_HEIGHT_IN_READ) {
                this.width = width;
                this.height = height;
                if(label == null) {
                    String widthLabel;
                    if(width == FULL_WIDTH) {
                        widthLabel = "FULL";
                    } else {
                        widthLabel = String.valueOf(width);
                    }

                    String heightLabel;
                    if(height == AUTO_HEIGHT) {
                        heightLabel = "AUTO";
                    } else {
                        heightLabel = String.valueOf(height);
                    }

                    label = widthLabel + "x" + heightLabel + "_as";
                }

                this.label = label;
            } else {
                throw new IllegalArgumentException("Invalid height for VponAdSize: " + height);
            }
        } else {
            throw new IllegalArgumentException("Invalid width for VponAdSize: " + width);
        }
    }

    public final int getHeight() {
        return this.height;
    }

    /**
     * With a fixed width, the result is height times density, truncated: 50 dp at density 2.75
     * gives 137.5, which becomes 137. With full width, only the "vpon_in_read" label gets a
     * nonzero height. Every other full-width size returns 0.
     */
    public final int getHeightInPixels(Context context) {

        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        int _height = 0;
        if (this.width != FULL_WIDTH)
        {
            _height = (int) (this.height * dm.density);
            return _height;
        }
        // Matches on the label, so a custom full-width size constructed with this label takes the
        // same path.
        if ("vpon_in_read".equals(label))
        {
            Logger.verbose("VponAdSize", "density : " + dm.density);
            double hwRatio = 0.609375;
            // Example: a screen 1080 px wide gives 1080 × 0.609375 = 658.125, which rounds to 658.
            double w = getWidthInPixels(context) * hwRatio;
            _height = (int)Math.round(w);
            Logger.verbose("VponAdSize", "_height-1 : " + _height);
            return _height;
        }

        return _height;
	}

	public final int getWidth() {
        return this.width;
    }

    /**
     * Full width gives the display's widthPixels. Otherwise the result is dp times density,
     * truncated: 320 at 2.75 gives 880.
     */
    public final int getWidthInPixels(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        return this.width != FULL_WIDTH ? (int) (this.width * dm.density) : dm.widthPixels;
    }

    /**
     * Uses only the label. This stays consistent with equals, because equal sizes must have equal
     * labels.
     */
    public final int hashCode() {
        return this.label.hashCode();
    }

    /**
     * True only for -2. The in-read height of -3 does not count as auto height here.
     */
    public final boolean isAutoHeight() {
        return this.height == AUTO_HEIGHT;
    }

    public final boolean isFullWidth() {
        return this.width == FULL_WIDTH;
    }

    /**
     * All three fields must match. BANNER and new VponAdSize(320, 50) are not equal, because their
     * labels are "320x50_mb" and "320x50_as".
     */
    public final boolean equals(Object other) {
        if(other == this) {
            return true;
        } else if(!(other instanceof com.evrerio.ads.VponAdSize)) {
            return false;
        } else {
            com.evrerio.ads.VponAdSize size = (com.evrerio.ads.VponAdSize)other;
            return this.width == size.width && this.height == size.height && this.label.equals(size.label);
        }
    }

    public final String toString() {
        return this.label;
    }

    static {
        // An alias, so SMART_BANNER == BANNER holds and it behaves exactly like BANNER.
        SMART_BANNER = BANNER;
    }
}
