/*
 * Loads native ads through a controller built for native ads and forwards load, lifecycle,
 * listener and web-bridge calls to it through AdControllers. NativeAdData is a plain holder for
 * text, icon and cover images, rating and cover view; loadAd passes a fresh one into the load, and
 * the native-loaded listener receives the filled data. downloadAndDisplayImage fetches one image
 * URL off the main thread with DownloadImagesTask. That task submits each URL to a thread pool,
 * waits on each in turn, and hands the drawables to a listener on the main thread, which sets the
 * image on the ImageView. The controller built in the constructor is the state every instance
 * method uses.
 */
package com.evrerio.ads;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import pelvarix.AdContainer;
import pelvarix.AdController;
import pelvarix.AdControllers;
import pelvarix.AdRequestCallback;
import pelvarix.AdWebView;
import pelvarix.Logger;

/**
 * Use this class, you can request a native ad for presentation in your own layout.
 */
public final class VponNativeAd implements VponAd {

    /**
     * Construct an VponNativeAd with the specific Context and the identifier;
     * @param context
     *      Context for ad unit.
     * @param identifier
     *      A string which identifies an ad unit.
     */
    public VponNativeAd(Context context, String identifier) {
        super();
        // Every instance method below delegates to this controller, so it must be created here
        // before any of them run.
        adController = AdControllers.createByTag("_vpon_ctrl_native", context, identifier);
    }

    @Override
    public void loadAd(final VponAdRequest request) {
        Logger.debug(TAG, "loadAd invoked!!");

        // Each load gets a new empty NativeAdData. The callback casts the controller to
        // AdContainer, so a controller that does not implement it throws ClassCastException here.
        NativeAdData data = new NativeAdData();
        AdControllers.loadNativeAd(adController, request.delegate, new AdRequestCallback((AdContainer) adController), data);
    }

    @Override
    public boolean isReady() {
        // Readiness is taken from the controller as it stands.
        return adController.isAdReady();
    }

    @Override
    public void resume() {
        Logger.debug(TAG, "resume invoked!!");
        adController.onResume();
    }

    @Override
    public void pause() {
        Logger.debug(TAG, "pause invoked!!");
        adController.onPause();
    }

    public String getAdInfo() {
        return AdControllers.buildTrackingParams(adController);
    }

    public void registerViewForInteraction(View view) {
        adController.setAdView(view);
    }

    public interface ImageDownloadListener {
        void onDownloadSuccess(HashMap<String, Drawable> imgs);

        void onDownloadFailed();
    }

    public void addJavascriptInterface(AdWebView adWebView) {
        AdControllers.attachBridge(adController, adWebView);
    }

    public void setVideoJsBridge(AdWebView adWebView) {
        // The web view must also implement AdContainer.VideoEventReceiver, or the cast throws
        // ClassCastException.
        AdControllers.setBannerListener(adController, (AdContainer.VideoEventReceiver) adWebView);
    }

    public void setJsBridge(AdWebView adWebView) {
        // The web view must also implement AdContainer.LifecycleListener, or the cast throws
        // ClassCastException.
        AdControllers.setBannerEventListener(adController, (AdContainer.LifecycleListener) adWebView);
    }

    @Override
    public void destroy() {
        Logger.debug(TAG, "destroy invoked!!");
        // Destroy resets the controller rather than dropping it, so the adController field stays
        // set.
        adController.reset();
    }

    @Override
    public void setAdListener(final VponAdListener listener) {
        Logger.debug(TAG, "setAdListener invoked!!");
        adController.setAdListener(listener);
    }

    /**
     * Sets the listener that receives the loaded native ad data.
     * */
    public final void withNativeAdLoadedListener(OnNativeAdLoadedListener nativeAdLoadedListener) {
        AdControllers.setNativeListener(adController, nativeAdLoadedListener);
    }

    /**
     * Returns the cover url of the given data.
     * @param data
     *      the native ad data, may be null.
     * @return url, or null when the data is null
     */
    public String coverUrlOf(NativeAdData data) {
        if (data != null) {
            // extractCoverUrl only reads the coverUrl field, so this gives the same value as
            // data.getCoverUrl().
            return NativeAdData.extractCoverUrl(data);
        }
        return null;
    }

    public static void downloadAndDisplayImage(final NativeAdData.Image image, final ImageView imageView) {
        // Rejects a null image, a null URL, or a URL that is literally the text "null"; the method
        // then returns after logging and leaves the ImageView unchanged.
        if ((image == null || image.getUrl() == null) || image.getUrl().equals("null")) {
            Logger.error(TAG, "downloadAndDisplayImage ["
                + " (image == null || image.getUrl() == null) || image.getUrl().equals(\"null\") "
                + "]");
            return;
        }
        final HashMap<String, String> imageMap = new HashMap<String, String>();
        // The map holds a single entry under KEY, and the success callback reads the drawable back
        // under the same key.
        imageMap.put(KEY, NativeAdData.Image.extractUrl(image));
        AsyncTask downloadTask = new DownloadImagesTask(new ImageDownloadListener() {
            @Override
            public void onDownloadSuccess(java.util.HashMap<String, Drawable> imgs) {
                // An image that failed or timed out arrives as a null value under KEY, so this
                // clears the ImageView instead of reaching onDownloadFailed.
                imageView.setImageDrawable(imgs.get(KEY));
            }

            @Override
            public void onDownloadFailed() {
                Logger.error(TAG, "downloadAndDisplayImage failed url:" + image.getUrl());
            }
        });
        // a typed array is needed, the task casts its parameters to HashMap[]
        downloadTask.execute(new HashMap[]{imageMap});
    }

    /**
     * Takes URL maps as input, publishes no progress, and produces a map from the same keys to
     * drawables.
     */
    public static class DownloadImagesTask extends AsyncTask<HashMap<String, String>, Void, HashMap<String, Drawable>> {

        public ImageDownloadListener listener;

        public DownloadImagesTask(ImageDownloadListener listener) {
            this.listener = listener;
        }

        @SafeVarargs
        @Override
        public final HashMap<String, Drawable> doInBackground(final HashMap<String, String>... imgMaps) {
            // Only the first map passed to execute is read; any further argument maps are ignored.
            HashMap<String, String> imgMap = imgMaps[0];
            ExecutorService executorService = Executors.newCachedThreadPool();
            Set<String> keys = imgMap.keySet();

            HashMap<String, Drawable> imgDrawables = new HashMap<String, Drawable>();

            // Downloads are submitted and awaited one key at a time, so the waits add up: two URLs
            // that both stall take about 20 seconds before the task finishes.
            for (String key : keys) {
                String imgUrl = imgMap.get(key);

                Future<Drawable> imgFuture = submitImageDownload(imgUrl, executorService);
                Drawable imgDrawable = null;
                try {
                    // Waits at most 10 seconds for each image. A timeout, an interruption, or any
                    // exception thrown inside the download is logged, and the key keeps a null
                    // drawable.
                    imgDrawable = imgFuture.get(10, TimeUnit.SECONDS);
                }
                catch (ExecutionException | InterruptedException | TimeoutException e) {
                    Logger.error(TAG, e.getMessage(), e);
                }
                // Every key gets an entry, including failed ones, so the result has as many
                // entries as the input map.
                imgDrawables.put(key, imgDrawable);
            }
            
            return imgDrawables;
        }

        @Override
        public void onPostExecute(HashMap<String, Drawable> imgs) {
            super.onPostExecute(imgs);
            // AsyncTask runs this on the main thread, so listener callbacks can touch views.
            // doInBackground always builds a map, so the failure branch runs only if the result is
            // null.
            if (imgs != null) {
                listener.onDownloadSuccess(imgs);
            }
            else {
                listener.onDownloadFailed();
            }
        }

        /**
         * Returns the Future at once; the network read and decoding run on an executor thread.
         */
        public final Future<Drawable> submitImageDownload(final String imageUrl, ExecutorService executorService) {

            return executorService.submit(new Callable<Drawable>() {
                @Override
                public Drawable call() throws Exception {
                    final URL url = new URL(imageUrl);
                    final InputStream inputStream = url.openStream();
                    Bitmap bitmap;
                    try {
                        bitmap = BitmapFactory.decodeStream(inputStream);
                    } finally {
                        // The finally block closes the stream whether or not decoding throws.
                        inputStream.close();
                    }
                    // Marks the bitmap as 160 dpi. Wrapping it with the system Resources then
                    // scales its intrinsic size to the screen density: a 100-pixel image reports
                    // 300 pixels at 480 dpi.
                    bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
                    return new BitmapDrawable(Resources.getSystem(), bitmap);
                }
            });
        }
    }

    /**
     * The listener interface for receiving onNativeAdLoaded event.
     *
     * To receive callbacks from the VponNativeAd, implement this interface and then call
     * {@link VponNativeAd#withNativeAdLoadedListener(OnNativeAdLoadedListener)}.
     * Your implementation of that method will be invoked on onNativeAdLoaded.
     * */
    public interface OnNativeAdLoadedListener {

        /** @param data
         *      get From {@link VponNativeAd#loadAd(VponAdRequest)}
         * */
        void onNativeAdLoaded(NativeAdData data);
    }

    /**
     * The fields are public and also have getters and setters, so data can be filled either way.
     */
    public static class NativeAdData {
        public String title;
        public String body;
        public String callToAction;
        public String socialContent;
        public Image icon;
        public Image coverImage;
        public Rating rating;
        
        public String coverUrl;
        
        public VponMediaView cover;
        /**
         * Reads the field directly, so a null argument throws NullPointerException; coverUrlOf
         * checks for null first.
         */
        public static String extractCoverUrl(NativeAdData data){
            return data.coverUrl;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getBody() {
            return body;
        }

        public void setBody(String body) {
            this.body = body;
        }

        public String getCallToAction() {
            return callToAction;
        }

        public void setCallToAction(String callToAction) {
            this.callToAction = callToAction;
        }

        public String getSocialContent() {
            return socialContent;
        }

        public void setSocialContent(String socialContent) {
            this.socialContent = socialContent;
        }

        public Image getIcon() {
            return icon;
        }

        /**
         * Each call builds a new Image and replaces the previous icon.
         */
        public void setIcon(int width, int height, String url) {
            this.icon = new Image(width, height, url);
        }

        public Image getCoverImage() {
            return coverImage;
        }

        public static class Image {
            public int width;
            public int height;
            public String url;

            public Image(int width, int height, String url) {
                this.width = width;
                this.height = height;
                this.url = url;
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

            /**
             * Same result as getUrl; a null Image throws NullPointerException.
             */
            public static String extractUrl(Image data) {
                return data.url;
            }
        }

        public void setCoverImage(int width, int height, String url) {
            this.coverImage = new Image(width, height, url);
        }

        public Rating getRating() {
            return rating;
        }

        /**
         * Keeps the rating as a value and the scale it is measured against, for example 4.5 on a
         * scale of 5.
         */
        public void setRating(double value, double scale) {
            this.rating = new Rating(value, scale);
        }

        public VponMediaView getCover() {
            return cover;
        }

        public void setCover(VponMediaView cover) {
            this.cover = cover;
        }

        public void setCoverUrl(String url) {
            this.coverUrl = url;
        }

        public String getCoverUrl() {
            return this.coverUrl;
        }

        /**
         * Rating is an inner class, so each instance needs an enclosing NativeAdData; setRating
         * supplies this one.
         */
        public class Rating {
            public double value;
            public double scale;

            public Rating(double value, double scale) {
                this.value = value;
                this.scale = scale;
            }

            public double getScale() {
                return scale;
            }

            public double getValue() {
                return value;
            }
        }

        @Override
        public String toString() {
            // Only the title, body and call-to-action appear in the text; images, rating and cover
            // are left out.
            return "title : " + title + "|body : " + body + "|callToAction : " + callToAction;
        }
    }

    private static final String TAG = "VponNativeAd";
    /**
     * The single map key shared by downloadAndDisplayImage and its success callback.
     */
    private static final String KEY = "_Key";
    public AdController adController;

}
