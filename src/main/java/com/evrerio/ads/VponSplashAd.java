/*
 * Shows a splash ad in a given container and prefers a splash cached earlier when it is still
 * usable. The constructor runs checkCache, which reads cached splash metadata and an image cache.
 * It sets isCacheValid and showFromCache only when the image is cached and not yet expired, and it
 * deletes expired metadata. loadAd uses a new thread only to post work to the main looper. There,
 * the cached image is displayed once and its metadata deleted, then a fresh load starts with
 * showFromCache, and the flag is cleared afterwards. The splash duration comes from
 * endurableSecond, which is passed to the controller at construction and can be changed later with
 * setEndurableSecond.
 */
package com.evrerio.ads;

import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;

import com.evrerio.pojo.SplashAdData;

import pelvarix.AdContainer;
import pelvarix.AdController;
import pelvarix.AdControllers;
import pelvarix.AdRequestCallback;
import pelvarix.ImgLruCacheFactory;
import pelvarix.Logger;
import pelvarix.SplashDataCache;
import pelvarix.SplashMetaDataCacheFactory;
import pelvarix.VideoSink;

/**
 * use VponSplashAd to show splash before using your App.
 */
public class VponSplashAd implements VponAd{

    public VponSplashAd(Context context, String identifier,ViewGroup container) {
        // Assigned first because checkCache builds its cache readers from this context.
        this.context = context;
        checkCache();
        // Field initializers run before this body, so the duration passed here is 3 seconds unless
        // the default is changed.
        adController =
        AdControllers.createSplashController(context, identifier,container, endurableSecond);
    }

    @Override
    public void loadAd(final VponAdRequest request) {
        Logger.debug(TAG, "loadAd invoked!!");


        Runnable adRunnable = new Runnable() {

            @Override
            public void run() {
                // The flag is cleared before use, so a later loadAd on the same instance does not
                // show the same cached splash again.
                if (isCacheValid) { // if splash cache valid
                    isCacheValid = false;
                    SplashMetaDataCacheFactory cacheReader = new SplashMetaDataCacheFactory(context);
                    SplashDataCache cache = cacheReader.getAd();
                    SplashAdData metaData = cache.getAdData();
                    AdControllers.displayCachedImage(adController, metaData.getImageUrl());
                    // After the cached splash is shown, its metadata is removed so it is not shown
                    // again on a later start.
                    if(cache.delete()){
                        Logger.debug(TAG, "[splash-cache] ad has displayed so delete success");
                    }else{
                        Logger.error(TAG, "[splash-cache] ad has displayed but delete fail");
                    }
                }
                SplashAdData data = new SplashAdData();
                AdControllers.loadSplashAd(adController, request.delegate, new AdRequestCallback((AdContainer) adController), data, showFromCache);
                // Only the first load after construction is told that a cached splash was shown.
                showFromCache = false;

            }
        };

        Thread adThread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Handler handler = new Handler(context.getMainLooper());
                    // The posted runnable runs on the main thread, so controller and view calls
                    // happen there.
                    handler.post(adRunnable);
                }
                catch (Exception e) {
                    Logger.error(TAG, "go back main thread throw Exception", e);
                }
            }
        });
        adThread.start();

    }

    /**
     * set the endurable seconds of the splash
     * @param duration The maximum show up to second, default to 3 second
     * **/
    public void setEndurableSecond(int duration) {

        this.endurableSecond = duration;
        // Updates both the field and the live controller; a change made after construction reaches
        // the splash only through this call.
        AdControllers.setSplashDuration(adController,duration);
    }

    /**
     * Getter method, get the exhibition seconds from the controller.
     * @return number of seconds, or -1 when timed exhibition is off
     * */
    public int getExhibitionSecond() {
        // Returns the controller's value only when timedExhibition is true, otherwise -1.
        if (timedExhibition) {
            return AdControllers.getSplashState(adController);
        }
        else {
            return -1;
        }
    }

    public void setSplashAdListener(SplashAdListener splashAdListener) {
        AdControllers.setSplashListener(adController, splashAdListener);
    }

    public final void checkCache() {
        // check splash cache first.
        SplashMetaDataCacheFactory cacheReader = new SplashMetaDataCacheFactory(context);
        SplashDataCache cache = cacheReader.getAd();
        ImgLruCacheFactory imgLruCacheFactory = new ImgLruCacheFactory(context);
        VideoSink imgLruCache = imgLruCacheFactory.getAd();
        if (cache.exists()) {
            SplashAdData metaData = cache.getAdData();
            // Metadata counts as a cache hit only when the image cache still holds an entry for
            // its image URL.
            if (imgLruCache.get(metaData.getImageUrl()) != null) {
                // Both sides are in epoch milliseconds; an entry whose expiry time has passed is
                // deleted and never marked valid.
                if (System.currentTimeMillis() > metaData.getExpireTime()) {
                    if(cache.delete()){
                        Logger.debug(TAG, "[splash-cache] ad has expired so delete success");
                    }else{
                        Logger.error(TAG, "[splash-cache] ad expired but delete fail");
                    }
                }
                else {
                    Logger.debug(TAG, "[splash-cache] ad not expired, so it can be displayed.");
                    isCacheValid = true;
                    showFromCache = true;
                }
            }
            else {
                // On this path the metadata file is kept and both flags stay false.
                Logger.warn(TAG, "[splash-cache] metaData file exists but imageUri == null, so no cache");
            }
        }
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void destroy() {

    }

    @Override
    public void setAdListener(final VponAdListener listener) {
        Logger.debug(TAG, "setAdListener invoked!!");
        adController.setAdListener(listener);
    }

    @Override
    public void pause() {

    }
    @Override
    public void resume() {
    }

    public interface SplashAdListener {
        void onSplashAdDisplayed();

        /**
         * Called to notify when the splash can destroy
         * */
        void onSplashAllowToDismiss();
    }

    public boolean isCacheValid = false;
    public boolean showFromCache = false;
    public boolean timedExhibition = false;
    public Context context;
    public AdController adController;
    /**
     * Duration in seconds, used for the splash shown by the controller.
     */
    public int endurableSecond = 3; // default 3 second

    private static final String TAG = "VponSplashAd";

}
