/*
 * Handles a loaded splash image for a VponSplashAdController. If the controller has not timed out,
 * it marks the image loaded, sets the state from the ad's countdown seconds and shows the bitmap
 * as a drawable. Otherwise it hands off to SplashTimeoutRunnable on a new thread, which starts
 * metadata and image caching instead.
 */
package pelvarix;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class SplashImageRunnable implements Runnable {
    public final VponSplashAdController adController;
    public final Bitmap bitmap;

    public SplashImageRunnable(VponSplashAdController adController, Bitmap bitmap) {
        this.adController = adController;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        long timeStamp = System.currentTimeMillis();
        Logger.debug("VponSplashAdController", "get ad image, current timestamp: " + timeStamp + " milliseconds.");

        if (!VponSplashAdController.isTimedOut(adController)) {
            adController.imageLoaded = true;
            VponSplashAdController.setState(adController, VponSplashAdController.getAdData(adController).getCountDownSecond());
            // The context is read from contextRef without a null check.
            VponSplashAdController.showImage(adController, new BitmapDrawable(adController.contextRef.get().getResources(), bitmap), VponSplashAdController.getAdData(adController));
        } else if (VponSplashAdController.isTimedOut(adController)) {
            new Thread(new SplashTimeoutRunnable(this)).start();
        }
    }

}
