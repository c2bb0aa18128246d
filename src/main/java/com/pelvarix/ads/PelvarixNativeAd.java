package com.pelvarix.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.evrerio.ads.VponNativeAd;

import java.util.List;

import pelvarix.Logger;

/**
 * <p>
 * 
 * the class as Deprecated soon
 * 
 */

@Deprecated
public class PelvarixNativeAd implements PelvarixAd {

	/**
	 * Every forwarding method checks this for null before use; the copy constructor leaves it
	 * null, so copies never load, register views or destroy.
	 */
	public VponNativeAd vponAd;
	
	public String adTitle = null;
	public String adBody = null;
	public String adCallToAction = null;
	public Image adIcon = null;
	public Image adCoverImage = null;
	public Rating adStarRating = null;
	public String adSocialContext = null;

	/**
	 * Inner (non-static) class, so each instance keeps a reference to the PelvarixNativeAd that
	 * created it; only that ad's setters can build one.
	 */
	public class Image {
		public int height;
		public int width;
		public String url;

		private Image(String url, int width, int height) {
			this.url = url;
			this.width = width;
			this.height = height;
		}

		public String getUrl() {
			return url;
		}

		public int getHeight() {
			return height;
		}

		public int getWidth() {
			return width;
		}

		public String toString() {
			return "image url:" + this.url + "w:" + this.width + " h:"
					+ this.height;
		}
	}

	/**
	 * Inner (non-static) class built only by setAdStarRating; scale and value are stored as given,
	 * with no range check.
	 */
	public class Rating {
		public double scale;
		public double value;

		private Rating(double scale, double value) {
			this.scale = scale;
			this.value = value;
		}

		public double getScale() {
			return scale;
		}

		public double getValue() {
			return value;
		}

		public String toString() {
			return "Rating scale:" + this.scale + " value:" + this.value;
		}
	}

	public PelvarixNativeAd(Context context, String adUnitId) {
		vponAd = new VponNativeAd(context, adUnitId);
		Logger.warn("PelvarixNativeAd", "**** THIS CLASS WILL BE DEPRECATED SOON ****");
	}

	/**
	 * The third argument is not used.
	 */
	public PelvarixNativeAd(Activity activity, String adUnitId, String extraInfo) {
		// The Activity is passed on as a Context; extraInfo is dropped.
		this(activity, adUnitId);
	}

	/**
	 * Copies only the ad fields, not vponAd. Image and Rating objects are shared with the source,
	 * not duplicated, so changing a public field on one shows on both.
	 */
	public PelvarixNativeAd(PelvarixNativeAd ad) {
		this.adCoverImage = ad.adCoverImage;
		this.adIcon = ad.adIcon;
		this.adTitle = ad.adTitle;
		this.adBody = ad.adBody;
		this.adCallToAction = ad.adCallToAction;
		this.adSocialContext = ad.adSocialContext;
		this.adStarRating = ad.adStarRating;
	}

	/**
	 * Returns at once and decodes on a new thread; a null image, a null URL or the literal text
	 * "null" is logged and nothing is started.
	 */
	public static void downloadAndDisplayImage(Image image, ImageView view) {
		if (image == null || image.getUrl() == null
				|| image.getUrl().equals("null")) {
			Logger.error("PelvarixNativeAd", "downloadAndDisplayImage [ (image == null || image.getUrl() == null) || image.getUrl().equals(\"null\") ]");
			return;
		}

		new Thread(new ImageDownloadTask(image, view)).start();
	}

	/**
	 * Get Vpon Native Ad is Ready or Not.
	 * 
	 * @see VponNativeAd#isReady()
	 */
	public boolean isReady() {
		// Reports false when no VponNativeAd is held, as on a copy.
		boolean ready = false;
		if (vponAd != null)
			ready = vponAd.isReady();

		return ready;
	}

	/**
	 * Make a request to PelvarixNativeAd, and loads a new ad. Loading a new ad
	 * will cause an {@link PelvarixAdListener#onPelvarixReceiveAd(PelvarixAd)
	 * PelvarixAdListener.onPelvarixReceiveAd(PelvarixAd)} callback if successful, otherwise
	 * {@link PelvarixAdListener#onPelvarixFailedToReceiveAd(PelvarixAd, PelvarixAdRequest.PelvarixErrorCode)
	 * PelvarixAdListener.onPelvarixFailedToReceiveAd(PelvarixAd, PelvarixErrorCode)}
	 * 
	 * @param adRequest
	 *            the PelvarixAdRequest to be used
	 * @see VponNativeAd#loadAd(VponAdRequest)
	 */
	public void loadAd(PelvarixAdRequest adRequest) {
		// A null request is converted to a null VponAdRequest and still passed on.
		if (vponAd != null)
			vponAd.loadAd(WrapperUtil.toVponRequest(adRequest));
	}

	/**
	 * Does nothing.
	 */
	public void stopLoading() {
		return;
	}

	/**
	 * Sets the listener for ad events and for the loaded native ad data.
	 * 
	 * @param adListener
	 *            the Listener for event detect
	 * @see VponNativeAd#setAdListener(VponAdListener)
	 * @see VponNativeAd#withNativeAdLoadedListener(OnNativeAdLoadedListener)
	 */
	public void setAdListener(PelvarixAdListener adListener) {
		// Both listeners are set together or not at all: the first reports load failures and
		// screen events, the second fills this ad's fields and then reports success.
		if (vponAd != null && adListener != null) {
			vponAd.setAdListener(WrapperUtil.createAdListener(this, adListener));
			vponAd.withNativeAdLoadedListener(WrapperUtil.createNativeAdLoadedListener(this, adListener));
		}
	}

	/**
	 * Sets the ad title.
	 * 
	 * @param adTitle
	 *            the ad title
	 */
	public void setAdTitle(String adTitle) {
		this.adTitle = adTitle;
	}

	/**
	 * Gets the ad title.
	 * 
	 * @return the ad title
	 */
	public String getAdTitle() {
		return adTitle;
	}

	/**
	 * Sets the ad body.
	 * 
	 * @param adBody
	 *            the ad body
	 */
	public void setAdBody(String adBody) {
		this.adBody = adBody;
	}

	/**
	 * Get the ad body.
	 * 
	 * @return the ad body
	 */
	public String getAdBody() {
		return adBody;
	}

	/**
	 * Sets the ad call to action.
	 * 
	 * @param adCallToAction
	 *            the ad call to action
	 */
	public void setAdCallToAction(String adCallToAction) {
		this.adCallToAction = adCallToAction;
	}

	/**
	 * Get the ad call to action.
	 * 
	 * @return the ad call to action
	 */
	public String getAdCallToAction() {
		return adCallToAction;
	}

	/**
	 * Sets the ad cover image.
	 * 
	 * @param adCoverImageURL
	 *            the url of ad cover image
	 * @param adCoverImageWidth
	 *            the width of ad cover image
	 * @param adCoverImageHeight
	 *            the height of ad cover image
	 */
	public void setAdCoverImage(String adCoverImageURL, int adCoverImageWidth, int adCoverImageHeight) {
		this.adCoverImage = new Image(adCoverImageURL, adCoverImageWidth, adCoverImageHeight);
	}

	/**
	 * Get the ad cover image.
	 * 
	 * @return the ad cover image
	 */
	public Image getAdCoverImage() {
		return adCoverImage;
	}

	/**
	 * Sets the ad icon.
	 * 
	 * @param adIconURL
	 *            the ad icon url
	 * @param adIconWidth
	 *            the width of ad icon
	 * @param adIconHeight
	 *            the height of ad icon
	 */
	public void setAdIcon(String adIconURL, int adIconWidth, int adIconHeight) {
		this.adIcon = new Image(adIconURL, adIconWidth, adIconHeight);
	}

	/**
	 * Get the ad icon.
	 * 
	 * @return the ad icon
	 */
	public Image getAdIcon() {
		return adIcon;
	}

	/**
	 * Sets the ad star rating.
	 * 
	 * @param adRatingScale
	 *            the ad rating scale
	 * @param adRatingValue
	 *            the ad rating value
	 * @see VponNativeAd.NativeAdData#getRating()
	 */
	public void setAdStarRating(double adRatingScale, double adRatingValue) {
		this.adStarRating = new Rating(adRatingScale, adRatingValue);
	}

	/**
	 * Get the ad star rating.
	 * 
	 * @return the ad star rating
	 */
	public Rating getAdStarRating() {
		return adStarRating;
	}

	/**
	 * Sets the ad social context.
	 * 
	 * @param adSocialContext
	 *            the ad social context
	 */
	public void setAdSocialContext(String adSocialContext) {
		this.adSocialContext = adSocialContext;
	}

	/**
	 * Get the ad social context.
	 * 
	 * @return the ad social content
	 */
	public String getAdSocialContext() {
		return adSocialContext;
	}

	/**
	 * Registers a {@link View View} so that clicks on it are handled as
	 * clicks on the native ad.
	 * 
	 * @param view
	 *            a single {@link View View} to represent a native ad
	 * @see VponNativeAd#registerViewForInteraction(View)
	 */
	public void registerViewForInteraction(View view) {
		if (vponAd != null)
			vponAd.registerViewForInteraction(view);
	}

	/**
	 * The list is ignored; only {@code view} is registered through
	 * {@link #registerViewForInteraction(View view) registerViewForInteraction(View)}.
	 * 
	 * @param view
	 *            a single {@link View View} to represent a native ad
	 */
	public void registerViewForInteraction(View view, List<View> clickView) {
		registerViewForInteraction(view);
	}

	/**
	 * Does nothing.
	 */
	public void unregisterView() {
		return;
	}

	/**
	 * Destroy the Vpon Native Ad.
	 * 
	 * @see VponNativeAd#destroy()
	 */
	public void destroy() {
		if (vponAd != null)
			vponAd.destroy();
	}

}
