/*
 * Logs the timeout, then starts metadata caching and after it image caching for the same
 * controller's ad data, passing null for both extra image-cache arguments.
 */
package pelvarix;

public class SplashTimeoutRunnable implements Runnable {
    public final SplashImageRunnable splashImageRunnable;

    public SplashTimeoutRunnable(SplashImageRunnable splashImageRunnable) {
        this.splashImageRunnable = splashImageRunnable;
    }

    @Override
    public void run() {
        Logger.error("VponSplashAdController", "[Splash] request ad time out for metadata and image cache");
        VponSplashAdController.startMetaDataCache(splashImageRunnable.adController, VponSplashAdController.getAdData(splashImageRunnable.adController));
        VponSplashAdController.startImageCache(splashImageRunnable.adController, VponSplashAdController.getAdData(splashImageRunnable.adController), null, null);
    }
}
