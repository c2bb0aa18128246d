package pelvarix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;

import com.evrerio.ads.BuildConfig;
import com.evrerio.ads.VponAdListener;
import com.evrerio.ads.VponAdRequest;
import com.evrerio.consent.VponUCB;
import com.evrerio.pojo.VponObstructView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Base for ad controllers: holds the shared view, listener, viewability and obstruction state, and
 * posts obstruction payloads to the SDK endpoint.
 */
public abstract class AbsVponAdController<T> implements AdController<T> {
    /**
     * Process-wide map from uuid to controller, shared by every instance; registerController adds
     * entries and takeController removes them.
     */
    public static ConcurrentHashMap<String, AdController> controllers = new ConcurrentHashMap<>();
    /**
     * Held weakly so the controller never keeps an Activity alive; every use of getContext() or
     * contextRef.get() may yield null once the context is collected.
     */
    public WeakReference<Context> contextRef;
    public DeviceInfo appInfo;
    public String licenseKey;
    public ConfigStore config;
    public LastLocationProvider locationProvider;
    public VponAdListener adListener = null;
    public View adView = null;
    public boolean adReady = false;
    public Timer viewabilityTimer = null;
    public double viewablePercent = 0;
    public Activity activity = null;
    public boolean obsReady = false;
    public boolean obsPayloadScheduled = false;
    public final Object obsLock = new Object();
    public final Object listenerLock = new Object();
    public final Object viewLock = new Object();
    public Rect visibleRect = new Rect();
    public Rect screenRect = new Rect();

    public List<VponObstructView> obstructViews;
    public List<VponObstructView> friendlyObstructions = new ArrayList<>();
    public List<View> obstructionViews = new ArrayList<>();
    public AbsExposureListener viewTreeWatcher = null;
    public boolean treeListenerAttached = false;
    public VponUCB consent;
    /**
     * The main thread, where the page's bridge calls are handed to touch views and listeners.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public AbsVponAdController(Context context, String licenseKey) {
        contextRef = new WeakReference<>(context);
        this.licenseKey = licenseKey;
        appInfo = DeviceInfo.getInstance(contextRef.get());
        config = ConfigStore.getInstance(contextRef.get());
        locationProvider = LastLocationProvider.getInstance(contextRef.get());
        consent = VponUCB.instance(contextRef.get());

        Logger.info("SDK-VERSION", BuildConfig.VERSION_NAME);
        Logger.info("BUILD-DATE", BuildConfig.LAST_BUILD_DATE);
        Logger.info("LICENSE-KEY", licenseKey);
    }

    /**
     * One-shot handoff: the entry is removed on read, so a second call with the same uuid returns
     * null.
     */
    public static AdController takeController(String uuid) {
        AdController controller = controllers.get(uuid);
        controllers.remove(uuid);
        return controller;
    }

    @Override
    public Context getContext() {
        return contextRef.get();
    }

    @Override
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean isAdReady() {
        Logger.debug("AbsVponAdController", "isAdReady ? " + adReady);
        return adReady;
    }

    @Override
    public void loadAd(AdResponse adResponse, AdController.AdLoadCallback callback) {
        // Listeners and obstruction lists from the previous load are dropped before the new
        // response's obstruct views are copied, so clearing them leaves the app's request whole.
        this.resetVariables();
        this.obstructViews = new ArrayList<>(adResponse.getObstructViews());
    }

    public void resetVariables() {
        Logger.debug("AbsVponAdController", "resetVariables invoked!!");
        // Detaches the tree watcher and clears treeListenerAttached, so a later enable attaches it
        // again.
        this.setViewTreeListening(false);
        this.friendlyObstructions.clear();
        this.obstructionViews.clear();
        // Allows scheduleObsPayload to post once more for the new ad.
        this.obsPayloadScheduled = false;
        // The new ad gets its own viewability check.
        this.stopViewabilityCheck();
    }

    public final void stopViewabilityCheck() {
        if (viewabilityTimer != null) {
            viewabilityTimer.cancel();
            viewabilityTimer = null;
        }
    }

    /**
     * Samples viewablePercent every 76 ms and reports once enough samples above 50% have been
     * seen, then ends its timer; a second call while a timer exists does nothing.
     */
    public void startViewabilityCheck(final boolean rewardedAd) {
        Logger.debug("AbsVponAdController", "doViewabilityCheck invoked");
        if (viewabilityTimer != null) {
            Logger.debug("AbsVponAdController", "doViewabilityCheck.checkViewableTimer is not null, skip");
            return;
        }
        final Timer timer = new Timer();
        viewabilityTimer = timer;
        viewabilityTimer.schedule(new TimerTask() {
            // Number of samples above 50% to collect before reporting
            public int windowSize = rewardedAd ? BuildConfig.MINIMUM_EXPOSURE_CHECK_COUNTS : 1;
            public List<Integer> values = new ArrayList<>();
            public int viewableSamples = 0;

            @Override
            public void run() {
                Logger.debug("AbsVponAdController", "doViewabilityCheck.run(" + String.format(Locale.TAIWAN, "%.2f", viewablePercent) + "%:" + viewableSamples + ") invoked");
                if (viewablePercent > BuildConfig.MINIMUM_EXPOSURE_PERCENT) {
                    // Only the first windowSize qualifying samples are kept, so values never
                    // exceeds windowSize entries.
                    if (viewableSamples < windowSize) {
                        this.values.add((int) viewablePercent);
                    }
                    ++viewableSamples;
                }

                // The report fires once: the timer ends after it, and stays set until the next
                // ad's load, so this ad is not checked again.
                if (viewableSamples == windowSize) {
                    timer.cancel();
                    if (getAdData() instanceof AdData) {
                        synchronized (viewLock) {
                            reportViewabilityRange(this.values, (AdData) getAdData());
                        }
                    }

                    if (obsReady) {
                        String payload = buildFriendlyPayload();
                        if (payload != null) {
                            postToServer("FriendlyObsPayload", payload);
                        }

                        synchronized (viewLock) {
                            onViewabilityChecked();
                        }
                    } else {
                        // This blocks the timer thread until the obstruction information is
                        // ready; the timer runs nothing else while it waits.
                        synchronized (obsLock) {
                            try {
                                // Waits until the obstruction information is ready
                                while (!obsReady) {
                                    obsLock.wait();
                                }
                                String payload = buildFriendlyPayload();
                                if (payload != null) {
                                    postToServer("FriendlyObsPayload", payload);
                                }

                                synchronized (viewLock) {
                                    onViewabilityChecked();
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }, BuildConfig.INTERVAL_VISIBILITY_CHECK, BuildConfig.INTERVAL_VISIBILITY_CHECK);
    }

    @Override
    public void setAdListener(VponAdListener adListener) {
        synchronized (listenerLock) {
            this.adListener = adListener;
        }
    }

    @Override
    public void setAdView(View adView) {
        this.adView = adView;
    }

    @Override
    public View getAdView() {
        return adView;
    }

    @Override
    public void openUrl(String url) {
        // Clicks are ignored while the ad view, or its direct parent view, is less than half
        // opaque.
        if (adView.getAlpha() < 0.5) {
            return;
        }
        if ((adView.getParent() instanceof View) && (((View) adView.getParent()).getAlpha() < 0.5)) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // Needed because the stored context may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.parse(url);
        intent.setData(uri);

        if (contextRef.get() != null) {
            contextRef.get().startActivity(intent);
            onUrlOpened();
        } else {
            Logger.debug("AbsVponAdController", "startActivityFail, context null");
        }
    }

    /**
     * A null error means the load succeeded; otherwise the error code goes to onAdFailedToLoad.
     * With no listener set, nothing is sent.
     */
    public void notifyAdListener(VponAdRequest.VponErrorCode error) {
        synchronized (listenerLock) {
            if (adListener != null) {
                if (error == null) {
                    Logger.debug("VPON-AD-LIFECYCLE", "onAdLoaded invoked");
                    adListener.onAdLoaded();
                } else {
                    Logger.debug("VPON-AD-LIFECYCLE", "onAdFailedToLoad(" + error.getErrorDescription() + ") invoked!!");
                    adListener.onAdFailedToLoad(error.getErrorCode());
                }
            }
        }
    }

    /**
     * Does nothing until both an ad view and a watcher exist. Enabling is idempotent via
     * treeListenerAttached, and disabling always stops the watcher.
     */
    public void setViewTreeListening(boolean enabled) {
        if ((adView == null) || (viewTreeWatcher == null)) {
            return;
        }

        try {
            ViewTreeObserver viewTreeObserver = this.adView.getViewTreeObserver();
            if (enabled) {
                if (!treeListenerAttached) {
                    this.treeListenerAttached = true;
                    viewTreeObserver.addOnScrollChangedListener(viewTreeWatcher);
                    viewTreeObserver.addOnGlobalLayoutListener(viewTreeWatcher);
                }
            } else {
                this.treeListenerAttached = false;
                this.viewTreeWatcher.stopMeasure();
                viewTreeObserver.removeOnScrollChangedListener(viewTreeWatcher);
                viewTreeObserver.removeOnGlobalLayoutListener(viewTreeWatcher);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Posts at most one obstruction payload per load, 1 s later, built from the views as they are
     * at that moment.
     */
    public void scheduleObsPayload() {
        if (!obsPayloadScheduled) {
            // Handler() binds to the calling thread's Looper, so this must be called from a thread
            // that has one.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    postToServer("ObsPayload", buildObsPayload());
                }
            }, 1000);
            obsPayloadScheduled = true;
        }
    }

    public void clearObstructions() {
        if (obstructViews != null) {
            obstructViews.clear();
        }
        friendlyObstructions.clear();
        obstructionViews.clear();

        if (isTrackingEnabled() && getMeasureController() != null) {
            getMeasureController().clearObstructions();
        }
    }

    public Object getViewLock() {
        return viewLock;
    }

    @Override
    public void reset() {
        adReady = false;
        clearObstructions();
    }

    public void registerController(String uuid, AdController controller) {
        controllers.put(uuid, controller);
    }

    public abstract AdSessionController getMeasureController();

    public abstract boolean isTrackingEnabled();

    /**
     * Pings a tracking URL; the answer is only logged.
     */
    public final void sendTracking(String url) {
        try {
            HttpClientFactory.create(BaseWebView.buildUserAgent(getContext()))
                    .get(url, new ResponseCallback("Tracking", false));
        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException | IllegalArgumentException e) {
            Logger.warn("AbsVponAdController", "tracking not sent: " + url, e);
        }
    }

    /**
     * The browser took the user out of the app; the app hears it on the main thread, also when the
     * page's bridge opened the URL.
     */
    public void onUrlOpened() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (listenerLock) {
                    if (adListener != null) {
                        Logger.debug("VPON-AD-LIFECYCLE", "onAdLeftApplication invoked!!");
                        adListener.onAdLeftApplication();
                    }
                }
            }
        });
    }

    /**
     * The viewability window has been reached, so the impression counts.
     */
    public void onViewabilityChecked() {
        onImpression();
    }

    /**
     * The ad request: the license key, the ad format and size, every value the app set on the
     * request, and what the device tells about itself.
     */
    public final String buildRequestUrl(AdResponse request, String format, String size) {
        Uri.Builder builder = Uri.parse(HttpClientFactory.serverUrl() + "/api/ad").buildUpon();
        builder.appendQueryParameter("bid", licenseKey);
        builder.appendQueryParameter("format", format);
        if (size != null) {
            builder.appendQueryParameter("size", size);
        }
        builder.appendQueryParameter("sdk", BuildConfig.VERSION_NAME);
        builder.appendQueryParameter("os_v", String.valueOf(appInfo.getSdkVersion()));
        if (!request.getKeywords().isEmpty()) {
            builder.appendQueryParameter("kw", TextUtils.join(",", request.getKeywords()));
        }
        builder.appendQueryParameter("gender", String.valueOf(request.getGender().getValue()));
        if (request.getBirthday() != null) {
            builder.appendQueryParameter("bday", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(request.getBirthday()));
        }
        if (request.getChildDirectedTreatment() >= 0) {
            builder.appendQueryParameter("tag_cd", String.valueOf(request.getChildDirectedTreatment()));
        }
        if (request.getUnderAgeOfConsent() >= 0) {
            builder.appendQueryParameter("tag_uac", String.valueOf(request.getUnderAgeOfConsent()));
        }
        if (request.getMaxAdContentRating() != null) {
            builder.appendQueryParameter("max_rating", request.getMaxAdContentRating());
        }
        if (request.getContentUrl() != null) {
            builder.appendQueryParameter("content_url", request.getContentUrl());
        }
        if (!request.getContentData().isEmpty()) {
            builder.appendQueryParameter("content_data", new JSONObject(request.getContentData()).toString());
        }
        String androidIdMd5 = appInfo.getAndroidIdMd5();
        if (androidIdMd5 != null && request.getTestDevices().contains(androidIdMd5)) {
            builder.appendQueryParameter("adtest", "1");
        }
        Point screen = appInfo.getScreenSize();
        builder.appendQueryParameter("sw", String.valueOf(screen.x));
        builder.appendQueryParameter("sh", String.valueOf(screen.y));
        builder.appendQueryParameter("lang", appInfo.getLocale());
        builder.appendQueryParameter("orient", appInfo.getOrientationCode());
        builder.appendQueryParameter("pkg", appInfo.getPackageName());
        builder.appendQueryParameter("app_id", appInfo.getAppId());
        builder.appendQueryParameter("aid_md5", androidIdMd5 == null ? "" : androidIdMd5);
        String androidIdSha1 = appInfo.getAndroidIdSha1();
        builder.appendQueryParameter("aid_sha1", androidIdSha1 == null ? "" : androidIdSha1);
        String adId = appInfo.getAdTrackingId();
        builder.appendQueryParameter("adid", adId == null ? "" : adId);
        builder.appendQueryParameter("limit_ad_tracking", appInfo.isLimitAdTracking() ? "1" : "0");
        builder.appendQueryParameter("net", config.getNetworkTypeName());
        builder.appendQueryParameter("cell_net", String.valueOf(config.getCellNetworkType()));
        builder.appendQueryParameter("mcc", config.getMcc("_vpon_operator_network"));
        builder.appendQueryParameter("mnc", config.getMnc("_vpon_operator_network"));
        builder.appendQueryParameter("cid", String.valueOf(config.getCellId()));
        builder.appendQueryParameter("lac", String.valueOf(config.getLac()));
        Location location = request.getLocation() != null ? request.getLocation() : locationProvider.getLastLocation();
        if (location != null) {
            builder.appendQueryParameter("lat", String.valueOf(location.getLatitude()));
            builder.appendQueryParameter("lon", String.valueOf(location.getLongitude()));
            builder.appendQueryParameter("loc_acc", String.valueOf(location.getAccuracy()));
        }
        String guid = GuidStore.loadGuid();
        builder.appendQueryParameter("guid", guid == null ? "" : guid);
        return builder.build().toString();
    }

    /**
     * An empty list leaves the AdData unchanged. Otherwise, for samples [62, 80, 71] the max is 80
     * and the last is 71.
     */
    public final void reportViewabilityRange(List<Integer> values, AdData adData) {
        if (!values.isEmpty()) {
            adData.setMaxViewablePercent(Collections.max(values));
            adData.setLastViewablePercent(values.get(values.size() - 1));
        }
    }

    public final void postToServer(final String tag, final String msg) {
        try {
            HttpClientFactory.create(BaseWebView.buildUserAgent(contextRef.get())).post("https://e.pelvarix.com/sdk/", msg, new ResponseCallback(tag, false));
        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException ex) {
            Logger.error("AbsVponAdController", ex.getMessage(), ex);
        }
    }

    /**
     * Returns "" when there is no ad view or JSON building fails, so the caller posts an empty
     * body.
     */
    public final String buildObsPayload() {
        if (adView == null) {
            return "";
        }

        try {
            JSONObject obstruction = new JSONObject();
            JSONArray viewObstructions = new JSONArray();
            for (View obsView : obstructionViews) {
                JSONObject viewObj = new JSONObject();
                int[] location = {0, 0};
                obsView.getLocationOnScreen(location);
                viewObj.put("alpha", String.format("%.1f", obsView.getAlpha()));
                viewObj.put("visibility", obsView.getVisibility());
                viewObj.put("class", obsView.getClass());
                viewObj.put("rect", new Rect(location[0], location[1], location[0] + obsView.getWidth(), location[1] + obsView.getHeight()).toShortString());
                viewObstructions.put(viewObj);
            }
            obstruction.put("obs", viewObstructions);

            JSONObject adViewIns = new JSONObject();
            Rect onScreen = new Rect();
            if (adView.getGlobalVisibleRect(onScreen)) {
                adViewIns.put("onScreen", onScreen.toShortString());
            } else {
                // A view with no visible part on screen is reported as a zero rect instead of
                // leaving the key out.
                adViewIns.put("onScreen", new Rect(0, 0, 0, 0).toShortString());
            }
            adViewIns.put("license", licenseKey);
            int[] adViewLocation = {0, 0};
            adView.getLocationOnScreen(adViewLocation);
            adViewIns.put("rect", new Rect(adViewLocation[0], adViewLocation[1], adViewLocation[0] + adView.getWidth(), adViewLocation[1] + adView.getHeight()).toShortString());
            obstruction.put("ad", adViewIns);

            Logger.debug("AbsVponAdController", "obs payload : " + obstruction.toString());
            return obstruction.toString();
        } catch (JSONException exc) {
            return "";
        }
    }

    /**
     * Returns null when there are no friendly obstructions, which callers use to skip posting, and
     * "" when there is no ad view.
     */
    public final String buildFriendlyPayload() {
        // Iterates over a snapshot so that concurrent changes to friendlyObstructions during the
        // walk don't affect it.
        CopyOnWriteArrayList<VponObstructView> friendlyObsSnapshot = new CopyOnWriteArrayList<>(friendlyObstructions);
        if (friendlyObsSnapshot.size() == 0) {
            return null;
        }
        if (adView == null) {
            return "";
        }

        try {
            JSONObject obstruction = new JSONObject();
            JSONArray viewObstructions = new JSONArray();
            for (VponObstructView obsViewIns : friendlyObsSnapshot) {
                JSONObject viewObj = new JSONObject();
                View obsView = obsViewIns.getObstructView();
                int[] location = {0, 0};
                obsView.getLocationOnScreen(location);
                viewObj.put("alpha", String.format("%.1f", obsView.getAlpha()));
                viewObj.put("visibility", obsView.getVisibility());
                viewObj.put("class", obsView.getClass());
                viewObj.put("rect", new Rect(location[0], location[1], location[0] + obsView.getWidth(), location[1] + obsView.getHeight()).toShortString());
                viewObj.put("purpose", obsViewIns.getPurpose().toString());
                viewObj.put("description", obsViewIns.getDescription());
                viewObstructions.put(viewObj);
            }
            obstruction.put("fobs", viewObstructions);

            JSONObject adViewIns = new JSONObject();
            Rect onScreen = new Rect();
            if (adView.getGlobalVisibleRect(onScreen)) {
                adViewIns.put("onScreen", onScreen.toShortString());
            } else {
                adViewIns.put("onScreen", new Rect(0, 0, 0, 0).toShortString());
            }
            adViewIns.put("license", licenseKey);
            int[] adViewLocation = {0, 0};
            adView.getLocationOnScreen(adViewLocation);
            adViewIns.put("rect", new Rect(adViewLocation[0], adViewLocation[1], adViewLocation[0] + adView.getWidth(), adViewLocation[1] + adView.getHeight()).toShortString());
            obstruction.put("ad", adViewIns);

            Logger.debug("AbsVponAdController", "addFriendlyObs payload : " + obstruction.toString());
            return obstruction.toString();
        } catch (JSONException exc) {
            return "";
        }
    }

    public class ResponseCallback implements Callback<ResponseBody> {
        public String tag;
        public boolean verbose;

        public ResponseCallback(String tag, boolean verbose) {
            this.tag = tag;
            this.verbose = verbose;
        }

        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            if (verbose) {
                Logger.info(tag, "response.code : " + response.code());
            } else {
                Logger.verbose(tag, "response.code : " + response.code());
            }
        }

        public void onFailure(Call<ResponseBody> call, Throwable t) {
            Logger.error(tag, t.getMessage(), t);
        }
    }

}
