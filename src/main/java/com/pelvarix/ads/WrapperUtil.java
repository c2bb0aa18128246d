/*
 * Converts between this SDK's request, listener and size types and the Vpon types it wraps.
 * Requests are copied field by field, with gender mapped explicitly. The listener factories return
 * Vpon callbacks that forward each event to a PelvarixAdListener along with the wrapped ad. For
 * native ads two listeners work together: the native-ad-loaded listener fills the
 * PelvarixNativeAd's fields and then reports success, while the generic listener skips its own
 * loaded event for native ads.
 */
package com.pelvarix.ads;

import com.evrerio.ads.VponAdListener;
import com.evrerio.ads.VponAdRequest;
import com.evrerio.ads.VponAdSize;
import com.evrerio.ads.VponNativeAd;

import pelvarix.AdResponse;

public class WrapperUtil {

	public static AdResponse toInternalRequest(PelvarixAdRequest adRequest) {
		AdResponse response = new AdResponse();
		response.setBirthday(adRequest.getBirthday());

		// Any gender other than FEMALE or MALE maps to UNSPECIFIED here.
		VponAdRequest.Gender gender = VponAdRequest.Gender.UNSPECIFIED;
		switch (adRequest.getGender()) {
		case FEMALE:
			gender = VponAdRequest.Gender.FEMALE;
			break;
		case MALE:
			gender = VponAdRequest.Gender.MALE;
			break;
		default:
			break;
		}
		response.setGender(gender);
		response.setLocation(adRequest.getLocation());
		response.setAutoRefresh(adRequest.isAutoRefresh());
		response.addTestDevices(adRequest.getTestDevices());
		response.addKeywords(adRequest.getKeywords());
		return response;
	}

	public static VponAdRequest toVponRequest(PelvarixAdRequest adRequest) {
		// A null request becomes null, and PelvarixNativeAd.loadAd passes that straight to
		// VponNativeAd.
		if (adRequest == null) {
			return null;
		}

		VponAdRequest.Builder adRequestBuilder = new VponAdRequest.Builder();

		adRequestBuilder.setBirthday(adRequest.getBirthday());

		// Here the fallback gender is UNKNOWN instead of UNSPECIFIED.
		VponAdRequest.Gender gender = VponAdRequest.Gender.UNKNOWN;
		switch (adRequest.getGender()) {
		case FEMALE:
			gender = VponAdRequest.Gender.FEMALE;
			break;
		case MALE:
			gender = VponAdRequest.Gender.MALE;
			break;
		default:
			break;
		}
		adRequestBuilder.setGender(gender);

		adRequestBuilder.setLocation(adRequest.getLocation());
		adRequestBuilder.setAutoRefresh(adRequest.isAutoRefresh());
		adRequestBuilder.addTestDevices(adRequest.getTestDevices());
		adRequestBuilder.addKeywords(adRequest.getKeywords());

		return adRequestBuilder.build();
	}
	
	public static VponNativeAd.OnNativeAdLoadedListener createNativeAdLoadedListener(
			final PelvarixNativeAd nativeAd, final PelvarixAdListener listener) {
		if (nativeAd == null || listener == null)
			return null;
		
		return new VponNativeAd.OnNativeAdLoadedListener() {
			
			@Override
			public void onNativeAdLoaded(VponNativeAd.NativeAdData nativeAdData) {
				// Text fields are copied as given, nulls included.
				nativeAd.setAdBody(nativeAdData.getBody());
				nativeAd.setAdSocialContext(nativeAdData.getSocialContent());
				nativeAd.setAdTitle(nativeAdData.getTitle());
				nativeAd.setAdCallToAction(nativeAdData.getCallToAction());

				// A missing cover image, icon or rating is left unset.
				VponNativeAd.NativeAdData.Image coverImage = nativeAdData.getCoverImage();
				if (coverImage != null)
					nativeAd.setAdCoverImage(coverImage.getUrl(), coverImage.getWidth(),
							coverImage.getHeight());
				VponNativeAd.NativeAdData.Image icon = nativeAdData.getIcon();
				if (icon != null)
					nativeAd.setAdIcon(icon.getUrl(), icon.getWidth(),
							icon.getHeight());
				VponNativeAd.NativeAdData.Rating rating = nativeAdData.getRating();
				if (rating != null)
					nativeAd.setAdStarRating(rating.getScale(), rating.getValue());
				// Success is reported only after every field is set, so the receiver can read them
				// at once.
				listener.onPelvarixReceiveAd(nativeAd);
			}
		};
	}

	public static VponAdListener createAdListener(final PelvarixAd ad,
			final PelvarixAdListener listener) {

		// Unlike createNativeAdLoadedListener, a null ad is allowed and is passed through to every
		// callback.
		if (listener == null)
			return null;
		
		return new VponAdListener() {
			
			@Override
			public void onAdClosed() {
				listener.onPelvarixDismissScreen(ad);
			}
			
			@Override
			public void onAdFailedToLoad(int errorCode) {
				// Any code matching none of the four Vpon error codes falls back to NO_FILL.
				PelvarixAdRequest.PelvarixErrorCode code = PelvarixAdRequest.PelvarixErrorCode.NO_FILL;
				
				if (errorCode == VponAdRequest.VponErrorCode.INTERNAL_ERROR.getErrorCode()) {
					code = PelvarixAdRequest.PelvarixErrorCode.INTERNAL_ERROR;
				} else if (errorCode == VponAdRequest.VponErrorCode.INVALID_REQUEST.getErrorCode()) {
					code = PelvarixAdRequest.PelvarixErrorCode.INVALID_REQUEST;
				} else if (errorCode == VponAdRequest.VponErrorCode.NETWORK_ERROR.getErrorCode()) {
					code = PelvarixAdRequest.PelvarixErrorCode.NETWORK_ERROR;
				} else if (errorCode == VponAdRequest.VponErrorCode.EXCEED_ENDURANCE.getErrorCode()) {
					code = PelvarixAdRequest.PelvarixErrorCode.EXCEED_ENDURANCE;
				}

				listener.onPelvarixFailedToReceiveAd(ad, code);
			}
			
			@Override
			public void onAdLeftApplication() {
				listener.onPelvarixLeaveApplication(ad);
			}
			
			@Override
			public void onAdOpened() {
				listener.onPelvarixPresentScreen(ad);
			}
			
			@Override
			public void onAdLoaded() {
				// Native ads skip this event because the native-ad-loaded listener reports their
				// success once the data is filled in, so they are not reported twice.
				if (!(ad instanceof PelvarixNativeAd))
					listener.onPelvarixReceiveAd(ad);
			}
		};
	}
	
	public static VponAdSize convertAdSize(PelvarixAdSize adSize) {
		
		// Sizes are compared with equals, and any size not listed below returns null.
		if (adSize.equals(PelvarixAdSize.BANNER)) {
			return VponAdSize.BANNER;
		}
		
		if (adSize.equals(PelvarixAdSize.SMART_BANNER)) {
			return VponAdSize.SMART_BANNER;
		}
		
		if (adSize.equals(PelvarixAdSize.IAB_BANNER)) {
			return VponAdSize.IAB_BANNER;
		}
		
		if (adSize.equals(PelvarixAdSize.IAB_MRECT)) {
			return VponAdSize.IAB_MRECT;
		}
		
		if (adSize.equals(PelvarixAdSize.IAB_LEADERBOARD)) {
			return VponAdSize.IAB_LEADERBOARD;
		}
		
		return null;
	}
}
