/*
 * Static entry points that build ad controllers and forward calls to them. The creation methods
 * return a new controller for a tag, a splash slot, a banner or an in-read ad, and getController
 * hands lookup by tag to AbsVponAdController.takeController. Every other method takes the general
 * AdController, casts it to the concrete class its group needs (NativeAdController,
 * VponSplashAdController, InReadAdController or InterstitialController) and calls one method on
 * it. A caller must therefore pass a controller of that class, or the cast throws
 * ClassCastException.
 */
package pelvarix;

import android.content.Context;
import android.view.ViewGroup;

import com.evrerio.ads.VponBanner;
import com.evrerio.ads.VponInReadAd;
import com.evrerio.ads.VponNativeAd;
import com.evrerio.ads.VponSplashAd;
import com.evrerio.pojo.SplashAdData;
import com.evrerio.view.VponVideoView;

public class AdControllers {
  
  /**
   * Only the two listed tags produce a controller, and any other tag returns null, so callers must
   * check the result. A null tag makes the switch on a String throw NullPointerException.
   */
  public static AdController createByTag(String tag, Context context, String adUnitId){
    switch (tag){
      case "_vpon_ctrl_interstitial":
        return new InterstitialController(context, adUnitId);
      case "_vpon_ctrl_native":
        return new NativeAdController(context, adUnitId);
      default:
        return null;
    }
  }

  //
  // Vpon splash ad controller factory.
  //
  public static AdController createSplashController(Context context,
                                          final String licenseKey,
                                          final ViewGroup container,
                                          final int timeout) {
    // The license key, container and timeout go to the constructor unchanged; setSplashDuration
    // later sends a value to setTimeoutSeconds on the resulting controller.
    return new VponSplashAdController(context, licenseKey, container, timeout);
  }

  /**
   * The banner and in-read creators wrap the given view or ad object and return the narrower
   * AdContainer and VideoAdController types rather than AdController.
   */
  public static AdContainer createBannerController(VponBanner banner) {
    return new VponBannerController(banner);
  }

  public static VideoAdController createInReadController(final VponInReadAd ad) {
    return new InReadAdController(ad);
  }
  
  public static AdController getController(final String tag){
    return AbsVponAdController.takeController(tag);
  }

  /**
   * The next four helpers all require a NativeAdController, including setBannerListener and
   * setBannerEventListener, which register video and lifecycle receivers on it.
   */
  public static void setNativeListener(AdController controller, VponNativeAd.OnNativeAdLoadedListener listener) {
    NativeAdController nativeController = (NativeAdController) controller;
    nativeController.setNativeAdLoadedListener(listener);
  }

  public static void attachBridge(AdController controller, AdWebView webView) {
    NativeAdController nativeController = (NativeAdController) controller;
    nativeController.attachBridge(webView);
  }

  public static void setBannerListener(AdController controller, AdContainer.VideoEventReceiver listener) {
    NativeAdController nativeController = (NativeAdController) controller;
    nativeController.setBannerListener(listener);
  }

  public static void setBannerEventListener(AdController controller, AdContainer.LifecycleListener listener) {
    NativeAdController nativeController = (NativeAdController) controller;
    nativeController.setBannerEventListener(listener);
  }

  //
  // Splash ad controller operation.
  //
  public static void setSplashListener(AdController controller, VponSplashAd.SplashAdListener splashListener) {
    VponSplashAdController splashController = (VponSplashAdController) controller;
    splashController.setSplashAdListener(splashListener);
  }

  public static void setSplashDuration(AdController controller, int timeoutSeconds) {
    VponSplashAdController splashController = (VponSplashAdController) controller;
    splashController.setTimeoutSeconds(timeoutSeconds);
  }

  public static int getSplashState(AdController controller) {
    VponSplashAdController splashController = (VponSplashAdController) controller;
    return splashController.getState();
  }

  public static void displayCachedImage(AdController controller, String url) {
    VponSplashAdController splashController = (VponSplashAdController) controller;
    splashController.displayCachedImage(url);
  }

  //
  // InRead ad controller operation.
  //
  public static void setMuted(AdController controller, boolean muted) {
    InReadAdController inReadController = (InReadAdController) controller;
    inReadController.setMuted(muted);
  }

  /**
   * Returns what getViewershipListener gives on the in-read controller, typed here as a
   * VideoStateDispatcher.
   */
  public static VideoStateDispatcher getVideoStateDispatcher(AdController controller) {
    InReadAdController inReadController = (InReadAdController) controller;
    return inReadController.getViewershipListener();
  }

  public static VponVideoView createFullScreenVideoView(AdController controller) {
    InReadAdController inReadController = (InReadAdController) controller;
    return inReadController.createFullScreenVideoView();
  }

  /**
   * The two show methods differ only in the flag passed to showInterstitialAd: true here, false in
   * showInVponAdActivity.
   */
  public static void showInPelvarixActivity(AdController controller) {
    InterstitialController interstitialController = (InterstitialController) controller;
    interstitialController.showInterstitialAd(true);
  }

  public static void showInVponAdActivity(AdController controller) {
    InterstitialController interstitialController = (InterstitialController) controller;
    interstitialController.showInterstitialAd(false);
  }

  /**
   * splashAdData and featureCache go unchanged to the splash controller's loadAd, together with
   * the response and callback.
   */
  public static void loadSplashAd(AdController controller, AdResponse response, AdController.AdLoadCallback callback, SplashAdData splashAdData, boolean featureCache) {
    VponSplashAdController splashController = (VponSplashAdController) controller;
    splashController.loadAd(response, callback, splashAdData, featureCache);
  }

  public static void loadNativeAd(AdController controller, AdResponse response, AdController.AdLoadCallback callback, VponNativeAd.NativeAdData data) {
    NativeAdController nativeController = (NativeAdController) controller;
    nativeController.loadNativeAd(response, callback, data);
  }

  /**
   * Tells the native video page it is now full screen, before the activity takes its view.
   */
  public static void prepareFullScreen(AdController controller){
    NativeAdController nativeController = (NativeAdController) controller;
    nativeController.prepareFullScreen();
  }

  public static void attachStoredView(AdController controller){
    NativeAdController nativeController = (NativeAdController) controller;
    nativeController.attachStoredView();
  }

  /**
   * Tells the native video page to pause.
   */
  public static void pauseAd(AdController controller){
    NativeAdController nativeController = (NativeAdController) controller;
    // Pausing calls pauseMeasurement, and resumeAd calls resumeMeasurement on the same controller.
    nativeController.pauseMeasurement();
  }

  /**
   * Tells the native video page to resume.
   */
  public static void resumeAd(AdController controller){
    NativeAdController nativeController = (NativeAdController) controller;
    nativeController.resumeMeasurement();
  }

  /**
   * Both the tracking parameters and the viewable percentage come straight from the native
   * controller, with no caching here.
   */
  public static String buildTrackingParams(AdController controller){
    NativeAdController nativeController = (NativeAdController) controller;
    return nativeController.buildTrackingParams();
  }

  public static double getMediaViewablePercentage(AdController controller){
    NativeAdController nativeController = (NativeAdController) controller;
    return nativeController.getMediaViewablePercentage();
  }
}
