package pelvarix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evrerio.ads.VponAdRequest;
import com.evrerio.ads.VponSplashAd;
import com.evrerio.pojo.SplashAdData;

import java.io.File;
import java.io.InputStream;

import okhttp3.ResponseBody;

/**
 * The splash ad's controller. The ad's image must arrive within the endurable seconds to be shown
 * in the app's container; one that comes later is cached, with its metadata, for the next launch.
 */
public final class VponSplashAdController extends BaseAdController {
    public final ViewGroup container;
    public VponSplashAd.SplashAdListener splashAdListener = null;
    public SplashAdData splashAdData = null;
    public int timeoutSeconds;
    /**
     * The seconds left to count down. Only countDownRunnable lowers it, one step per tick.
     */
    public int state = 0;
    public boolean timedOut = false;
    public boolean imageLoaded = false;
    public boolean dismissAllowed = false;
    /**
     * Set when the splash already came from the cache: the new ad is only cached.
     */
    public boolean featureCache = false;

    /**
     * Counted from loadAd. With featureCache the splash was already shown from the cache, so a
     * timeout only sets timedOut.
     */
    public final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!imageLoaded) {
                Logger.warn("VponSplashAdController", "[Splash] no image within " + timeoutSeconds + " s");
                timedOut = true;
                if (!featureCache) {
                    notifyAdListener(VponAdRequest.VponErrorCode.EXCEED_ENDURANCE);
                    allowDismiss();
                }
            }
        }
    };

    public final Runnable countDownRunnable = new Runnable() {
        @Override
        public void run() {
            // Example: state 3 runs ticks at 1, 2 and 3 seconds after showImage, allowing
            // dismissal on the third. With state 0, dismissal is allowed on the first tick.
            if (state > 0) {
                state--;
            }
            if (state > 0) {
                handler.postDelayed(this, 1000);
            } else {
                allowDismiss();
            }
        }
    };

    public VponSplashAdController(Context context, String licenseKey, ViewGroup container, int timeoutSeconds) {
        super(context, licenseKey);
        this.container = container;
        this.timeoutSeconds = timeoutSeconds;
        setContainer(container);
    }

    @Override
    public String getAdType() {
        return "sp";
    }

    public void setSplashAdListener(VponSplashAd.SplashAdListener listener) {
        this.splashAdListener = listener;
    }

    public void setTimeoutSeconds(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    /**
     * The seconds left to count down.
     */
    public int getState() {
        return state;
    }

    public void loadAd(AdResponse response, AdController.AdLoadCallback callback, SplashAdData data,
                       boolean featureCache) {
        this.splashAdData = data;
        this.featureCache = featureCache;
        this.timedOut = false;
        this.imageLoaded = false;
        handler.removeCallbacks(timeoutRunnable);
        // The long multiplication keeps large second counts from overflowing int. Reposting
        // replaces any timer left from an earlier load.
        handler.postDelayed(timeoutRunnable, timeoutSeconds * 1000L);
        loadAd(response, callback);
    }

    @Override
    public void setupAd(AdData ad) {
        super.setupAd(ad);
        // Fields from the ad's JSON are filled into the data passed to loadAd, or into new data
        // when none was passed.
        if (splashAdData == null) {
            splashAdData = new SplashAdData();
        }
        if (ad.json != null) {
            splashAdData.fromJson(ad.json);
        }
    }

    /**
     * The ad's data is in: a splash already shown from the cache only caches the new one,
     * otherwise its image is downloaded to be shown.
     */
    @Override
    public void onAdLoaded(AdData data) {
        super.onAdLoaded(data);
        // With featureCache, nothing is shown. The new metadata and image are only cached for a
        // later launch.
        if (featureCache) {
            startMetaDataCache(this, splashAdData);
            startImageCache(this, splashAdData, null, null);
            return;
        }
        final String imageUrl = splashAdData.getImageUrl();
        // The download runs off the handler's thread. A failed download posts nothing, and the
        // timeout then reports the failure.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = downloadImage(imageUrl);
                if (bitmap != null) {
                    handler.post(new SplashImageRunnable(VponSplashAdController.this, bitmap));
                }
            }
        }).start();
    }

    public final Bitmap downloadImage(String url) {
        InputStream input = null;
        try {
            ResponseBody body = HttpClientFactory.create(BaseWebView.buildUserAgent(getContext())).get(url).body();
            if (body == null) {
                return null;
            }
            input = body.byteStream();
            // decodeStream gives null for data it can't decode. Network and decode errors also end
            // in null.
            return BitmapFactory.decodeStream(input);
        } catch (Exception e) {
            Logger.error("VponSplashAdController", "[Splash] image download failed: " + url, e);
            return null;
        } finally {
            StreamUtils.closeQuietly(input);
        }
    }

    @Override
    public void onAdFailed(VponAdRequest.VponErrorCode errorCode) {
        // The timer is cancelled so that a failed load is not reported a second time as exceeding
        // the endurance.
        handler.removeCallbacks(timeoutRunnable);
        super.onAdFailed(errorCode);
        if (!featureCache) {
            allowDismiss();
        }
    }

    /**
     * Shows the image kept in the splash image cache for the URL, with the cached metadata.
     */
    public void displayCachedImage(String url) {
        Context context = getContext();
        // The URL is the key, as in startImageCache, which caches under the ad's image URL.
        VideoSink cache = new ImgLruCacheFactory(context).getAd();
        File file = cache == null ? null : cache.get(url);
        Bitmap bitmap = file == null ? null : BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null) {
            Logger.error("VponSplashAdController", "[splash-cache] cached image can't be read: " + url);
            return;
        }
        SplashAdData cached = new SplashMetaDataCacheFactory(context).getAd().getAdData();
        // Marked before showing, so a timeout that still runs does nothing.
        imageLoaded = true;
        // Without cached metadata the countdown starts at 0, so dismissal is allowed after one
        // second.
        setState(this, cached == null ? 0 : cached.getCountDownSecond());
        showImage(this, new BitmapDrawable(context.getResources(), bitmap), cached);
    }

    public final void allowDismiss() {
        // Only the first call notifies the listener. Later calls do nothing.
        if (!dismissAllowed) {
            dismissAllowed = true;
            if (splashAdListener != null) {
                splashAdListener.onSplashAllowToDismiss();
            }
        }
    }

    @Override
    public void destroy() {
        // Both timers are removed so that no callback runs after the controller is destroyed.
        handler.removeCallbacks(timeoutRunnable);
        handler.removeCallbacks(countDownRunnable);
        super.destroy();
    }

    public static boolean isTimedOut(VponSplashAdController controller) {
        return controller.timedOut;
    }

    public static void setState(VponSplashAdController controller, int seconds) {
        controller.state = seconds;
    }

    public static SplashAdData getAdData(VponSplashAdController controller) {
        return controller.splashAdData;
    }

    /**
     * Puts the image in the container, reports it shown and counts down to the dismissal.
     */
    public static void showImage(VponSplashAdController controller, Drawable drawable, SplashAdData data) {
        // The timeout is cancelled first, so a shown image is never followed by an endurance
        // error.
        controller.handler.removeCallbacks(controller.timeoutRunnable);
        ImageView imageView = new ImageView(controller.container.getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageDrawable(drawable);
        controller.container.removeAllViews();
        controller.container.addView(imageView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        controller.container.setVisibility(View.VISIBLE);
        controller.adReady = true;
        // Reported with no error code.
        controller.notifyAdListener((VponAdRequest.VponErrorCode) null);
        if (controller.splashAdListener != null) {
            controller.splashAdListener.onSplashAdDisplayed();
        }
        // The impression is sent only when the metadata has its URL.
        if (data != null && data.getImpressionUrl() != null) {
            controller.sendTracking(data.getImpressionUrl());
        }
        // Removed before posting, so showing twice still runs one countdown.
        controller.handler.removeCallbacks(controller.countDownRunnable);
        controller.handler.postDelayed(controller.countDownRunnable, 1000);
    }

    public static void startMetaDataCache(VponSplashAdController controller, SplashAdData data) {
        boolean saved = new SplashMetaDataCacheFactory(controller.getContext()).getAd().save(data);
        Logger.debug("VponSplashAdController", "[splash-cache] metadata cached ? " + saved);
    }

    /**
     * Downloads the ad's image into the cache (the splash image cache when none is given).
     */
    public static void startImageCache(VponSplashAdController controller, SplashAdData data, VideoSink cache,
                                       CacheController.Listener listener) {
        Context context = controller.getContext();
        VideoSink sink = cache != null ? cache : new ImgLruCacheFactory(context).getAd();
        // With nothing to cache it returns silently, and the listener is not called.
        if (sink == null || data == null || data.getImageUrl() == null) {
            return;
        }
        if (listener == null) {
            listener = new CacheController.Listener() {
                @Override
                public void onCached(String url, boolean success) {
                    Logger.debug("VponSplashAdController", "[splash-cache] image cached ? " + success + " : " + url);
                }
            };
        }
        ControllerFactory.create(context, listener, sink).cache(data.getImageUrl());
    }
}
