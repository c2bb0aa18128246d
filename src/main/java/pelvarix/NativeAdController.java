/*
 * Runs a native ad: when ad data arrives, the banner URL's query parameters are parsed into the
 * native ad data, the click link and a list of third-party tracking URLs. When an ad view is set,
 * its clickable children are switched off so taps reach one shared click listener. Both onAdLoaded
 * and setAdView check whether the other has already happened (adView or adReady) before enabling
 * the visibility monitor, so either order works. The inner tracker turns layout changes into a
 * media view exposure percentage and forwards it to the media measurer. The inner player state
 * handler moves the media web view into a fullscreen activity and closes that activity again.
 */
package pelvarix;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.iab.omid.library.vpon.adsession.media.InteractionType;
import com.iab.omid.library.vpon.adsession.media.PlayerState;
import com.evrerio.ads.ViewManager;
import com.evrerio.ads.VponAdActivity;
import com.evrerio.ads.VponAdRequest;
import com.evrerio.ads.VponMediaView;
import com.evrerio.ads.VponNativeAd;
import com.evrerio.pojo.VponObstructView;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativeAdController extends BaseAdController {
    /**
     * Percentage from 0 to 100 of the media view that is visible, written by the tracker on each
     * exposure change and sent out by buildTrackingParams.
     */
    public double mediaViewablePercentage = 0.0;
    public VponMediaView mediaView;
    /**
     * Set by the player state handler on fullscreen and normal states; while true the tracker
     * reports the media as 100 percent visible without measuring.
     */
    public boolean fullscreen = false;

    /**
     * Shared by the ad view and every media view found under it, so a tap anywhere records the
     * click and opens the link; a CLICK interaction goes to measurement only when tracking is on
     * and the controller is in native mode.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            NativeAdController.this.onAdClicked();

            if (isTrackingEnabled()) {
                AdSessionController controller = NativeAdController.this.getMeasureController();
                if (controller != null && controller.isNativeMode()) {
                    ((AdSessionController.Listener) controller).onInteraction(InteractionType.CLICK);
                }
            }

        }
    };

    /**
     * Keeps fireThirdPartyTracking to one round of requests until reset clears it.
     */
    public boolean trackingFired = false;
    /**
     * Filled by parseAdData from the thr_track, tr0 to tr9 and thr_track_array parameters; reset
     * replaces the list rather than clearing it.
     */
    public List<String> thirdPartyTrackingUrls;

    public VponNativeAd.NativeAdData nativeAdData = null;
    /**
     * Taken from the lnk parameter and opened on every click; it stays null when the parameter is
     * missing or empty.
     */
    public String linkUrl = null;

    public VponNativeAd.OnNativeAdLoadedListener nativeAdLoadedListener = null;
    /**
     * The media view's video page, which hears the media's exposure, pause and resume.
     */
    public AdContainer.VideoEventReceiver mediaMeasurer = null;

    public NativeAdController(Context context, String licenseKey) {
        super(context, licenseKey);
        thirdPartyTrackingUrls = new ArrayList<>();
    }

    public double getMediaViewablePercentage(){
        return mediaViewablePercentage;
    }

    @Override
    public String getAdType() {
        return "na";
    }

    @Override
    public void setAdView(View adView) {
        super.setAdView(adView);

        if (adView instanceof ViewGroup) {
            mediaView = findMediaView((ViewGroup) adView);
        }

        // The monitor is switched off before viewTreeWatcher is replaced by a tracker for the new
        // view, and is switched back on here only if the ad data has loaded; otherwise onAdLoaded
        // turns it on later.
        enableVisibilityMonitor(false);
        viewTreeWatcher = new NativeAdController.ViewabilityTracker(adView);

        if (adReady) {
            obsReady = true;
            enableVisibilityMonitor(true);
        } else {
            Logger.error("VponNativeAdController", "not match condition to check viewability check, isAdReady = false");
        }

        // Must run before the listener is set, so that tapped children no longer take the touch
        // themselves and the tap falls through to the ad view's listener.
        this.makeChildrenNonClickable(adView);

        adView.setOnClickListener(clickListener);

        // Only an inactive controller is registered and started here, so a session already started
        // from onAdLoaded is not started twice.
        if (this.isTrackingEnabled()) {
            AdSessionController controller = getMeasureController();
            if (controller != null && !controller.isActive()) {
                controller.registerAdView(adView);
                controller.startSession();
                controller.fireLoaded();
            }
        }
    }

    @Override
    public void fireThirdPartyTracking() {
        super.fireThirdPartyTracking();
        // Each URL gets one GET request; if the HTTP client cannot be built, the error is logged
        // and the loop goes on, and the flag is set even then, so failed URLs are not retried
        // before a reset.
        if (!trackingFired) {
            for (String url : thirdPartyTrackingUrls) {
                try {
                    HttpClientFactory.create(BaseWebView.buildUserAgent(contextRef.get()))
                            .get(url, new AbsVponAdController.ResponseCallback("ThirdPartyTracking", true));
                } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
                    Logger.warn("VponNativeAdController", e.getMessage(), e);

                }
            }
            trackingFired = true;
        }
    }

    @Override
    public void onAdClicked() {

        // A tap carries no position, so the click is recorded at -1/-1 before the base click
        // handling reports it and before the link is opened.
        setClickPosition("-1", "-1");

        super.onAdClicked();

        Logger.info("VponNativeAdController", "linkUrl : " + linkUrl);

        openUrl(linkUrl);
    }

    @Override
    public void onAdLoaded(AdData data) {
        // adReady is set only after the base load handling, and setAdView reads it to decide
        // whether to enable the monitor at once.
        super.onAdLoaded(data);

        adReady = true;

        // The ad listener is notified with no error code before the native data is parsed.
        notifyAdListener((VponAdRequest.VponErrorCode) null);

        // Parsing needs both a listener and a banner URL; without them nativeAdData stays the
        // object handed to loadNativeAd and no tracking URLs or link are collected.
        if (nativeAdLoadedListener != null && data.getBannerUrl() != null) {
            Uri uri = Uri.parse(data.getBannerUrl());
            nativeAdData = parseAdData(uri);
            nativeAdLoadedListener.onNativeAdLoaded(nativeAdData);
        }
        if (adView != null) {
            obsReady = true;
            enableVisibilityMonitor(true);
        } else {
            Logger.error("VponNativeAdController", "not match condition to check viewability check, adView null");
        }

        // Obstructions are handed over before createSession, and the view is registered only if
        // setAdView has already run; otherwise setAdView registers it later.
        if (this.isTrackingEnabled()) {
            AdSessionController controller = getMeasureController();
            if (controller != null) {
                controller.setObstructions(this.obstructViews);
                controller.createSession();

                if (adView != null) {
                    controller.registerAdView(adView);
                    controller.startSession();
                    controller.fireLoaded();
                }
            }
        }
    }

    @Override
    public void pause() {
        super.pause();
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    public void enableVisibilityMonitor(boolean enable) {
        Logger.info("enableVisibilityMonitor", "enableVisibilityMonitor:" + enable);
        super.enableVisibilityMonitor(enable);
        // Dispatching a global layout runs the view tree's global layout listeners at once, so a
        // tracker that listens for layout gets a first pass without waiting for the next layout.
        if (enable && adView != null && viewTreeWatcher != null) {
            adView.getViewTreeObserver().dispatchOnGlobalLayout();
        }
    }

    @Override
    public AdSessionController getMeasureController() {

        // A separate controller is built and cached only when the detection group type is "n" and
        // the cover URL contains ".mp4", for example a cover ending in "clip.mp4"; later calls
        // return the cached controller through the base method, and any other ad uses the base
        // controller.
        if (this.openController == null && "n".equals(this.adData.getDetectionGroup().getType()) && nativeAdData != null && nativeAdData.getCoverUrl() != null && nativeAdData.getCoverUrl().contains(".mp4")) {
            // init openController
            Logger.info("VponNativeAdController", "getOpenMeasureController null, construct new");
            return this.openController = new OpenMeasureController(this.getContext(), this.adData.getDetectionGroup(), true);
        }

        return super.getMeasureController();
    }

    public void loadNativeAd(AdResponse response, AdController.AdLoadCallback callback, VponNativeAd.NativeAdData nativeAdData) {
        // The data object is stored before loading because parseAdData writes into
        // this.nativeAdData rather than creating a new one.
        this.nativeAdData = nativeAdData;
        this.loadAd(response, callback);
    }

    @Override
    public void reset() {
        super.reset();
        this.trackingFired = false;
        // A new list is made rather than clearing the old one.
        this.thirdPartyTrackingUrls = new ArrayList<>();
    }

    public void setNativeAdLoadedListener(VponNativeAd.OnNativeAdLoadedListener listener) {
        this.nativeAdLoadedListener = listener;
    }

    public void setBannerListener(AdContainer.VideoEventReceiver listener) {
        this.mediaMeasurer = listener;
    }

    /**
     * The media view's page hears the ad's impression, show, pause and resume.
     */
    public void setBannerEventListener(AdContainer.LifecycleListener listener) {
        setWebViewBridge(listener);
    }

    /**
     * After restoring, the monitor is re-enabled whenever the ad view is a group, even if no media
     * view or stored view was found.
     */
    public void attachStoredView() {

        if (adView != null && adView instanceof ViewGroup) {
            FrameLayout mediaViewLayout;
            if ((mediaViewLayout = findMediaView((ViewGroup) adView)) != null) {
                View mediaViewContent;
                mediaViewContent = ViewManager.getStoredView();
                // Only an empty media view takes the stored view, so a second call does not stack
                // another child on it.
                if (mediaViewLayout.getChildCount() == 0 && mediaViewContent != null) {
                    addViewTo(mediaViewContent, mediaViewLayout);
                }
            }
            enableVisibilityMonitor(true);
        }


    }

    public void prepareFullScreen() {
        // Each of these forwarding methods does nothing when no media measurer has been set
        // through setBannerListener.
        if (this.mediaMeasurer != null) {
            this.mediaMeasurer.fireEnterFullScreen();
        }
    }

    public void resumeMeasurement() {
        if (this.mediaMeasurer != null) {
            this.mediaMeasurer.fireResumeEvent();
        }
    }

    public void pauseMeasurement() {
        if (this.mediaMeasurer != null) {
            this.mediaMeasurer.firePauseEvent();
        }
    }

    /**
     * Depth-first search in child order that stops at the first media view, including one nested
     * inside child groups; it returns null when none is found or when the controller's adView is
     * not a ViewGroup.
     */
    public VponMediaView findMediaView(ViewGroup root) {
        VponMediaView mediaView = null;
        if (adView instanceof ViewGroup) {
            for (int i = 0; i < root.getChildCount(); i++) {
                View child = root.getChildAt(i);
                if (child instanceof VponMediaView) {
                    mediaView = (VponMediaView) child;
                    break;
                } else if (child instanceof ViewGroup && (mediaView = findMediaView((ViewGroup) child)) != null) {
                    break;
                }
            }
        }
        return mediaView;
    }

    public void addViewTo(@NonNull View child, @NonNull ViewGroup mediaViewLayout){
        // An Android view can have only one parent and addView throws IllegalStateException
        // otherwise, so the child is detached from any current group first.
        if (child.getParent() != null && child.getParent() instanceof ViewGroup) {
            ViewGroup parent = ((ViewGroup) child.getParent());
            parent.removeView(child);
        }
        mediaViewLayout.addView(child);
    }

    /**
     * Walks the whole tree recursively; clickable children lose clickability unless tagged
     * MEDIAVIEW_WEBVIEW_CLICK, VponMediaView or webview, and each media view gets the shared click
     * listener so its taps count as ad clicks.
     */
    public final void makeChildrenNonClickable(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = viewGroup.getChildAt(i);
                if (child.isClickable()) {
                    Logger.debug("VponNativeAdController", "tag : " + child.getTag());
                    if (!"MEDIAVIEW_WEBVIEW_CLICK".equals(child.getTag()) && !"VponMediaView".equals(child.getTag()) && !"webview".equals(child.getTag())) {
                        child.setClickable(false);
                    }

                }
                if (child instanceof VponMediaView) {
                    child.setOnClickListener(clickListener);
                }
                if (child instanceof ViewGroup) {
                    makeChildrenNonClickable(child);
                }
            }
        } else {
            Logger.warn("VponNativeAdController", "view is not a viewGroup");
        }
    }

    /**
     * Each field is set only when its parameter is present and non-empty, so values already in the
     * object stay otherwise. Icon size defaults to 128 by 128 and cover to 1200 by 627, and each
     * dimension that fails to parse keeps its default: icon_w=abc with icon_h=64 gives
     * setIcon(128, 64, url).
     */
    public final VponNativeAd.NativeAdData parseAdData(Uri uri) {
        String title;
        String icon_url;
        int icon_w = 128;
        int icon_h = 128;
        String ratingStars_str;
        double ratingStars_val;
        String ratingValue_str;
        double ratingValue_val;
        String cover_url;
        int cover_w = 1200;
        int cover_h = 627;
        String socialContent;
        String body;
        String callToAction;
        if ((title = uri.getQueryParameter("title")) != null && !title.isEmpty()) {
            this.nativeAdData.setTitle(title);
        }
        icon_url = uri.getQueryParameter("icon_url");
        String icon_width = uri.getQueryParameter("icon_w");
        String icon_height = uri.getQueryParameter("icon_h");
        if (icon_url != null && !icon_url.isEmpty()) {
            if(icon_width != null && !icon_width.isEmpty()){
                try {
                    icon_w = Integer.parseInt(icon_width);
                } catch (Exception e) {
                }
            }
            if (icon_height != null && !icon_height.isEmpty()){
                try {
                    icon_h = Integer.parseInt(icon_height);
                } catch (Exception e){
                }
            }
            this.nativeAdData.setIcon(icon_w, icon_h, icon_url);
        }

        cover_url = uri.getQueryParameter("cover_url");
        String cover_width = uri.getQueryParameter("cover_w");
        String cover_height = uri.getQueryParameter("cover_h");
        if (cover_url != null && !cover_url.isEmpty()) {
            if(cover_width != null && !cover_width.isEmpty()){
                try {
                    cover_w = Integer.parseInt(cover_width);
                } catch (Exception e) {
                }
            }
            if (cover_height != null && !cover_height.isEmpty()){
                try {
                    cover_h = Integer.parseInt(cover_height);
                } catch (Exception e){
                }
            }
            // The cover URL is stored on its own as well, because getMeasureController reads
            // getCoverUrl to decide on a video measurement controller.
            this.nativeAdData.setCoverUrl(cover_url);
            this.nativeAdData.setCoverImage(cover_w, cover_h, cover_url);
        }

        if ((socialContent = uri.getQueryParameter("social_c")) != null && !socialContent.isEmpty()) {
            this.nativeAdData.setSocialContent(socialContent);
        }
        if ((body = uri.getQueryParameter("body")) != null && !body.isEmpty()) {
            this.nativeAdData.setBody(body);
        }
        if ((callToAction = uri.getQueryParameter("action_name")) != null && !callToAction.isEmpty()) {
            this.nativeAdData.setCallToAction(callToAction);
        }

        ratingStars_str = uri.getQueryParameter("r_s");
        ratingValue_str = uri.getQueryParameter("r_v");

        // With r_s=4.5 and no r_v, setRating gets 4.5 for both value and stars; r_v is used only
        // when r_s is present.
        if (ratingStars_str != null && !ratingStars_str.isEmpty()) {
            ratingStars_val = Double.parseDouble(ratingStars_str);
            // the rating value falls back to the stars when missing
            ratingValue_val = ratingStars_val;
            if (ratingValue_str != null && !ratingValue_str.isEmpty()) {
                ratingValue_val = Double.parseDouble(ratingValue_str);
            }
            this.nativeAdData.setRating(ratingValue_val, ratingStars_val);
        }
        String link= null;
        String trackingParam;
        if((link = uri.getQueryParameter("lnk"))!= null && !link.isEmpty()){
            linkUrl = link;
        }

        // Tracking URLs are appended to the existing list and duplicates are kept; thr_track and
        // the array entries are added without the http check applied to tr0 to tr9.
        if ((trackingParam = uri.getQueryParameter("thr_track")) != null && !trackingParam.isEmpty()) {
            this.thirdPartyTrackingUrls.add(trackingParam);
        }

        for (int k = 0; k < 10; k++) {
            trackingParam = uri.getQueryParameter("tr" + k);
            if (trackingParam != null && !trackingParam.isEmpty() && trackingParam.toLowerCase().startsWith("http")) {
                this.thirdPartyTrackingUrls.add(trackingParam);
            }
        }
        trackingParam = uri.getQueryParameter("thr_track_array");
        if (trackingParam != null && !trackingParam.isEmpty()) {
            try {
                // The parameter must be a JSON object with a "urls" array; on a JSON error the
                // stack trace is printed and entries added before the failure stay in the list.
                JSONArray urls = new JSONObject(trackingParam).getJSONArray("urls");
                for (int i = 0; i < urls.length(); i++) {
                    this.thirdPartyTrackingUrls.add(urls.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Logger.info("VponNativeAdController", "thirdPartyTrackingUrls.size : " + this.thirdPartyTrackingUrls.size());
        return this.nativeAdData;
    }

    /**
     * Receives exposure updates for the ad view and derives the media view's share from the same
     * pass; the three rects and the location array are reused on every update.
     */
    public class ViewabilityTracker extends AbsExposureListener {
        public Rect visibleRect = new Rect();
        public Rect adScreenRect = new Rect();
        public int[] screenLocation = new int[]{0, 0};

        public ViewabilityTracker(View view) {
            super(view);
        }

        @Override
        public void onExposureReached() {
            // Reaching the exposure threshold schedules the obstruction payload through the outer
            // controller.
            scheduleObsPayload();
        }

        @Override
        public List<VponObstructView> getObstructViews() {
            // The obstruction lists are the controller's own fields, read on each call.
            return obstructViews;
        }

        @Override
        public List<VponObstructView> getIgnoredObstructs() {
            return friendlyObstructions;
        }

        @Override
        public List<View> getOverlapViews() {
            return obstructionViews;
        }

        @Override
        public String getAdName() {
            return licenseKey;
        }

        @Override
        public void onExposureChanged(double viewablePercent, Rect ownRect, Rect ownScreenRect, Rect adScreenRect) {
            Logger.info("VponNativeAdController", "onExposureChanged(" + viewablePercent + "/" + (ownRect == null ? "N/A" : ownRect.toShortString()) + ")");

            // The ad-wide percentage is stored on every update, even when the media view part
            // below is skipped.
            NativeAdController.this.viewablePercent = viewablePercent;

            // The media percentage is recalculated only while the media view has a visible rect
            // and is shown; otherwise it keeps its last value and the measurer gets no event.
            if (mediaView != null && mediaView.getGlobalVisibleRect(this.visibleRect) && mediaView.isShown()) {

                int visibleWidth = this.visibleRect.width();
                int visibleHeight = this.visibleRect.height();


                mediaView.getLocationOnScreen(this.screenLocation);
                // adScreenRect holds the media view's full on-screen bounds, while visibleRect
                // holds only its visible part.
                this.adScreenRect.set(this.screenLocation[0], this.screenLocation[1], this.screenLocation[0] + mediaView.getWidth(), this.screenLocation[1] + mediaView.getHeight());

                Rect obsFriendlyRect = new Rect();
                NativeAdController.this.mediaViewablePercentage = 0.0;
                if (fullscreen) {
                    mediaViewablePercentage = 100.0;
                } else {
                    // When covered, the percentage comes from getCoveragePercent with the rect
                    // filled by isMediaViewCovered; otherwise it is visible area over full area,
                    // e.g. 300x150 visible of 300x300 gives 45000 / 90000 * 100 = 50.0.
                    if (this.isMediaViewCovered(mediaView, obsFriendlyRect, false)) {
                        mediaViewablePercentage = getCoveragePercent(mediaView, obsFriendlyRect);
                    } else {
                        mediaViewablePercentage = ((visibleWidth * visibleHeight) / ((double) (this.adScreenRect.width() * this.adScreenRect.height())) * 100.0);
                    }
                }
                if (mediaMeasurer != null) {
                    Logger.info("VponNativeAdController", "Media onExposureChanged(" + mediaViewablePercentage + "/" + this.visibleRect.toShortString() + "/" + this.adScreenRect.toShortString() + ")");
                    // No own rect is passed; the measurer gets the visible rect and the full
                    // screen bounds.
                    mediaMeasurer.fireExposureChangeEvent(mediaViewablePercentage, this.visibleRect, null, this.adScreenRect);
                }
            }
        }


    }

    public void attachBridge(AdWebView webView) {
        // When tracking is off the handler gets a null listener.
        AdSessionController.Listener measureController = this.isTrackingEnabled() ? (AdSessionController.Listener) this.getMeasureController() : null;
        webView.addJavascriptBridge(this, new PlayerStateHandler(this.getContext(), measureController, new ViewabilityParams(this.adData.getBannerUrl())));
    }

    public String buildTrackingParams() {
        // Builds a JSON string from every banner URL query parameter except the display fields in
        // the exclude list, plus isIOS=false and the current media percentage; without ad data or
        // a banner URL it returns "{}". A query key named isIOS or mediaViewablePercentage would
        // replace the value set first.
        JSONObject trackingParams = new JSONObject();

        List<String> excludes = Arrays.asList(new String[]{"icon_url", "title", "icon_w", "icon_h", "cover_w", "cover_h", "social_c", "body", "r_s", "r_v", "ad_label", "om"});
        if (adData != null && adData.getBannerUrl() != null) {
            try {
                Uri uri = Uri.parse(adData.getBannerUrl());

                trackingParams.put("isIOS", false);
                trackingParams.put("mediaViewablePercentage", mediaViewablePercentage);
                for (String key : uri.getQueryParameterNames()) {
                    if (!excludes.contains(key)) {
                        String value = uri.getQueryParameter(key);
                        trackingParams.put(key, value);
                    }
                }
            } catch (JSONException e) {
            }
        }

        return trackingParams.toString();
    }

    /**
     * Reacts to player state changes from the web view's script bridge, switching the media
     * between the ad view and a fullscreen activity, and sends media clicks into the normal click
     * path.
     */
    public class PlayerStateHandler extends AbstractPlayerStateHandler {


        private final NativeAdController owner;

        public PlayerStateHandler(
                Context context,
                AdSessionController.Listener listener,
                ViewabilityParams viewabilityParams
        ) {
            super(context, listener, viewabilityParams);
            this.owner = NativeAdController.this;
        }

        @Override
        public void onPlayerStateChanged(PlayerState playerState) {

            // Fullscreen needs ad data, an ad view that is a group, and an AdWebView as the first
            // child of the media view; if any check fails it returns early, skipping the base
            // handler.
            if (PlayerState.FULLSCREEN.equals(playerState)) {

                if (owner.adData == null) {
                    Logger.warn("VponNativeAdController", "onClick called, but vponAdData null");
                    return;
                }
                View adView = owner.adView;
                if (!(adView instanceof ViewGroup)) {
                    Logger.warn("VponNativeAdController", "onClick called, but adview not view group");
                    return;
                }

                FrameLayout mediaViewLayout = owner.findMediaView((ViewGroup) adView);

                if (mediaViewLayout == null || !(mediaViewLayout.getChildAt(0) instanceof AdWebView)) {
                    Logger.warn("VponNativeAdController", "onClick called, but VponNativeWebView not found");
                    return;
                }

                fullscreen = true;
                // the web view is kept so the fullscreen activity can show it
                ViewManager.setStoredView(mediaViewLayout.getChildAt(0));

                Intent intent = new Intent(owner.getContext(), VponAdActivity.class);

                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // NEW_TASK lets startActivity run from a context that is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("k3y_vp0n_controller_", owner.adData.getAdId());

                // The controller is registered under the same ad id the intent carries as its
                // extra.
                owner.registerController(owner.adData.getAdId(), owner);

                owner.getContext().startActivity(intent);

            } else if (PlayerState.NORMAL.equals(playerState)) {
                // Leaving fullscreen clears the flag and finishes the fullscreen activity if the
                // owner holds one.
                fullscreen = false;
                if (owner.activity != null) {
                    owner.activity.finish();
                }
            }

            // The base handler is called for every state that did not return early above.
            super.onPlayerStateChanged(playerState);
        }

        @Override
        public void onMediaClicked() {
            super.onMediaClicked();
            // Media clicks go through the same click path as ad view clicks: the click is reported
            // at -1/-1 and the link opens.
            owner.onAdClicked();
        }
    }

}
