/*
 * Wraps one Open Measurement ad session around an ad, either native or shown in a WebView. The
 * inner helper builds the session and writes it and its configuration into the outer fields.
 * Callers then register the ad view, start the session, fire the impression, forward playback
 * callbacks and finally finish the session. Flags keep view registration and the impression to one
 * each and silence media events once finished. Start, impression and finish run on the main
 * thread, and are posted there when called from another thread.
 */
package pelvarix;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.iab.omid.library.vpon.Omid;
import com.iab.omid.library.vpon.adsession.AdEvents;
import com.iab.omid.library.vpon.adsession.AdSession;
import com.iab.omid.library.vpon.adsession.AdSessionConfiguration;
import com.iab.omid.library.vpon.adsession.AdSessionContext;
import com.iab.omid.library.vpon.adsession.CreativeType;
import com.iab.omid.library.vpon.adsession.FriendlyObstructionPurpose;
import com.iab.omid.library.vpon.adsession.ImpressionType;
import com.iab.omid.library.vpon.adsession.Owner;
import com.iab.omid.library.vpon.adsession.Partner;
import com.iab.omid.library.vpon.adsession.VerificationScriptResource;
import com.iab.omid.library.vpon.adsession.media.InteractionType;
import com.iab.omid.library.vpon.adsession.media.MediaEvents;
import com.iab.omid.library.vpon.adsession.media.PlayerState;
import com.evrerio.ads.BuildConfig;
import com.evrerio.ads.VponAdRequest;
import com.evrerio.pojo.VponObstructView;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Subclasses inherit the whole session life cycle, and the Listener callbacks forward to
 * MediaEvents only while it exists and the session is not finished.
 */
public abstract class AbsOmController implements AdSessionController, AdSessionController.Listener {

    public boolean nativeMode = false;
    /**
     * Set by either builder in OmHelper and set back to null by finishSession, either at once or
     * from the posted runnable.
     */
    public AdSession adSession = null;
    /**
     * Stays null unless startSession sees a configuration whose media events owner is native, so
     * every playback callback is a no-op for other sessions.
     */
    public MediaEvents mediaEvents = null;
    public OmHelper omHelper;
    /**
     * Set by finishSession before a posted finish has run, so callbacks stop at once.
     */
    public boolean finished = false;
    public boolean started = false;
    public AdSessionConfiguration sessionConfiguration;
    public List<VponObstructView> obstructViews;
    /**
     * Defaults to true; while false, both builders return null without creating a session.
     */
    public boolean omStringValid = true;
    public boolean sessionStarted = false;
    public boolean adViewRegistered = false;
    /**
     * Volatile because it is set on the calling thread and cleared inside the runnable posted to
     * the main thread, and fireImpression reads it from either.
     */
    public volatile boolean startPending = false;
    /**
     * Accepts one or more ASCII letters, digits or spaces; an empty description fails it.
     */
    public static final java.util.regex.Pattern validationPattern = java.util.regex.Pattern.compile("^[a-zA-Z0-9 ]+$");

    /**
     * Created lazily by the first fireImpression that passes its guards, and reused afterwards.
     */
    public AdEvents adEvents = null;
    public boolean impressionFired = false;

    /**
     * Non-static so that it can write adSession and sessionConfiguration and read omStringValid
     * and obstructViews of the enclosing controller; the context is held weakly.
     */
    public class OmHelper {
        public WeakReference<Context> contextRef;

        public OmHelper(Context context) {
            contextRef = new WeakReference<>(context);
        }

        /**
         * Returns null when the OM string was marked invalid, when no verification script survives
         * filtering or when no service script is available; on the last two paths
         * sessionConfiguration has already been replaced but adSession keeps its previous value.
         */
        public AdSession getNativeSession(List<VerificationResource> resources, boolean isVideoAd) {
            if (!omStringValid) {
                Logger.debug("OmHelper", "getNativeSession return null, OM string not validate");
                return null;
            }
            activateOmid();
            // A video ad gives native code the media events, so startSession later creates
            // MediaEvents; a display ad passes null here.
            Owner videoEventsOwner = isVideoAd ? Owner.NATIVE : null;
            Logger.debug("OmHelper", "videoEventsOwner is null ? " + (videoEventsOwner == null));
            sessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(
                isVideoAd ? CreativeType.VIDEO : CreativeType.NATIVE_DISPLAY,
                ImpressionType.UNSPECIFIED,
                Owner.NATIVE,
                videoEventsOwner,
                false);
            Partner partner = createPartner();
            String serviceScript = getServiceJs();
            Logger.verbose("OmHelper", "omidJs : " + serviceScript);
            List<VerificationScriptResource> scriptResources;
            // Resources are checked first, so an empty resource list returns null even when the
            // service script loaded.
            if ((scriptResources = getVerificationResources(resources, isVideoAd)) == null || serviceScript == null) {
                Logger.debug("OmHelper", "getNativeSession return null");
                return null;
            }
            AdSessionContext sessionContext = AdSessionContext.createNativeAdSessionContext(
                partner, serviceScript, scriptResources, null, null);
            adSession = AdSession.createAdSession(sessionConfiguration, sessionContext);
            // Obstructions come from setObstructions and must be set before the session is built.
            // For example, "Close button" keeps its description, while "close-btn" fails the
            // pattern and is registered with a null description.
            if (obstructViews != null) {
                for (VponObstructView vponObs : obstructViews) {
                    String desc = vponObs.getDescription();
                    // Only descriptions of at most 50 letters, digits or spaces are passed on
                    if (desc != null) {
                        if (desc.length() <= 50 && validationPattern.matcher(desc).matches()) {
                        }
                        else desc = null;
                    }
                    adSession.addFriendlyObstruction(
                        vponObs.getObstructView(), convertPurpose(vponObs.getPurpose()), desc);
                }
            }
            return adSession;
        }

        /**
         * A video creative hands both impression and media events to JavaScript, so fireImpression
         * does nothing for it. A display creative keeps the impression native with no media events
         * owner, so fireImpression acts but MediaEvents is never created.
         */
        public AdSession getWebViewAdSession(WebView webView, boolean isVideoAd) {
            Logger.debug("OmHelper", "getWebViewAdSession invoked!!");
            Logger.debug("OmHelper", "webView is null ? " + (webView == null));
            if (webView == null) {
                Logger.debug("OmHelper", "getWebViewAdSession return null, webView null");
                return null;
            }
            if (!omStringValid) {
                Logger.debug("OmHelper", "getWebViewAdSession return null, OM string not validate");
                return null;
            }
            activateOmid();
            sessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(
                isVideoAd ? CreativeType.DEFINED_BY_JAVASCRIPT : CreativeType.HTML_DISPLAY,
                ImpressionType.UNSPECIFIED,
                isVideoAd ? Owner.JAVASCRIPT : Owner.NATIVE,
                isVideoAd ? Owner.JAVASCRIPT : Owner.NONE,
                false);
            // No verification scripts or service script are passed here, only the partner and the
            // WebView.
            AdSessionContext sessionContext = AdSessionContext.createHtmlAdSessionContext(
                createPartner(), webView, null, null);
            adSession = AdSession.createAdSession(sessionConfiguration, sessionContext);

            if (obstructViews != null) {
                for (VponObstructView vponObs : obstructViews) {
                    String desc = vponObs.getDescription();
                    // Only descriptions of at most 50 letters, digits or spaces are passed on
                    if (desc != null) {
                        if (desc.length() <= 50 && validationPattern.matcher(desc).matches()) {
                        }
                        else desc = null;
                    }
                    adSession.addFriendlyObstruction(
                        vponObs.getObstructView(), convertPurpose(vponObs.getPurpose()), desc);
                }
            }
            return adSession;
        }

        /**
         * Activation uses the application context of the weakly held context, and both builders
         * call it before creating a configuration.
         */
        public final void activateOmid() {
            Omid.activate(contextRef.get().getApplicationContext());
        }

        /**
         * Builds one entry per script URL and keeps it only when the resource has a non-empty
         * vendor key and non-empty parameters. A URL that fails to parse is logged and skipped.
         * For example, a resource with vendor "v", parameters "p" and two URLs, one malformed,
         * yields one entry. An empty result becomes null so that callers abort.
         */
        public final List<VerificationScriptResource> getVerificationResources(
            List<VerificationResource> resources, boolean isVideoAd) {
            List<VerificationScriptResource> scriptResources = new ArrayList<>();
            for (VerificationResource resource : resources) {
                String vendor = resource.getVendorKey();
                String params = resource.getParameters();
                for (String scriptUrl : resource.getScriptUrls()) {
                    try {
                        URL url = new URL(scriptUrl);
                        if (vendor != null && !vendor.isEmpty()
                            && params != null && !params.isEmpty()) {
                            scriptResources.add(
                                VerificationScriptResource.createVerificationScriptResourceWithParameters(
                                    vendor, url, params));
                        }

                    } catch (Exception e) {
                        Logger.error("OmHelper", e.getMessage(), e);
                    }
                }
            }
            if (scriptResources.size() == 0) {
                Logger.debug("OmHelper", "getVerificationScriptResources return null");
                return null;
            }
            return scriptResources;
        }

        /**
         * The partner version is the library's build version name.
         */
        public final Partner createPartner() {
            return Partner.createPartner("Vpon", BuildConfig.VERSION_NAME);
        }

        /**
         * Loads the service script through OmServiceJs with the held context; getNativeSession
         * treats a null result as failure.
         */
        public final String getServiceJs() {
            Logger.debug("OmHelper", "getServiceJs invoked!!");
            return new OmServiceJs(contextRef.get()).getOpenMeasurementJs();
        }
    }

    /**
     * nativeMode is fixed here and is what isNativeMode reports.
     */
    public AbsOmController(Context ctx, boolean nativeMode) {
        // The helper receives the context here, and builders must be invoked through omHelper.
        omHelper = new OmHelper(ctx);
        this.nativeMode = nativeMode;
    }

    @Override
    public boolean isNativeMode() {
        return nativeMode;
    }

    @Override
    public void clearObstructions() {
        // Clears the list passed to setObstructions, the controller's copy of the request's list;
        // the app's request keeps its obstructions.
        if(this.obstructViews != null) {
            this.obstructViews.clear();
        }
    }

    /**
     * Acts only when a session was built and finishSession has not run. MediaEvents is created on
     * the calling thread before the start is issued, so callbacks can reach it right away.
     * Repeated calls before finish are not blocked here.
     */
    @Override
    public void startSession() {
        if (adSession != null && !finished) {
            if(sessionConfiguration.isNativeMediaEventsOwner()) {
                mediaEvents = MediaEvents.createMediaEvents(adSession);
            }
            // Session start runs on the main thread; off that thread it is posted, so the log and
            // flags below may be set before the session has actually started, and a finish that
            // comes first leaves nothing to start.
            if(Looper.getMainLooper() == Looper.myLooper()) {
                adSession.start();
            } else {
                startPending = true;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        startPending = false;
                        // Rechecked because a finish that runs first on the main thread has nulled
                        // the session.
                        if(adSession != null){
                            adSession.start();
                        }
                    }
                });
            }

            Logger.debug("OPEN-MEASUREMENT","adSession(" + adSession.getAdSessionId() + ").start !!");
            finished = false;
            // Marks the session started when the call is made, even if the posted start has not
            // run yet.
            sessionStarted = true;
        }
    }

    @Override
    public boolean isActive() {
        return sessionStarted;
    }

    @Override
    public void registerAdView(View adView) {
        Logger.debug("AbsOmController","adView is null ? " + (adView == null));
        if (!adViewRegistered && adSession != null) {
            Logger.debug("OPEN-MEASUREMENT","adSession(" + adSession.getAdSessionId() + ").registerAdView");
            adSession.registerAdView(adView);
            adViewRegistered = true;
        }
    }

    @Override
    public void fireImpression() {
        if(sessionStarted && !finished && adSession != null && sessionConfiguration != null && sessionConfiguration.isNativeImpressionOwner()){
            if(adEvents == null){
                try{
                    adEvents = AdEvents.createAdEvents(adSession);
                }catch(IllegalArgumentException | IllegalStateException e){
                    return;
                }
            }
            if(!impressionFired){
                Logger.debug("OPEN-MEASUREMENT","adSession(" + adSession.getAdSessionId() + ").impressionOccurred !!!");

                // While a posted start is pending the impression is posted after it.
                if(Looper.getMainLooper() == Looper.myLooper() && !startPending){
                    try{
                        adEvents.impressionOccurred();
                    } catch (IllegalStateException ex){
                        // do nothing
                    }
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                adEvents.impressionOccurred();
                            } catch (IllegalStateException ex){
                                // do nothing
                            }
                        }
                    });
                }

                // Marked as soon as it is issued or posted, so an impression that throws inside
                // the runnable is not retried.
                impressionFired = true;
            }else{
                Logger.debug("AbsOmController","adSession(" + adSession.getAdSessionId() + ") impression fired !!!");
            }
        }else{
            // A session that was not started, already finished or not natively owned falls through
            // without a log.
            if(adSession == null)
                Logger.debug("AbsOmController","adSession null, impression not fired");
            else if(sessionConfiguration == null)
                Logger.debug("AbsOmController","adSessionConfiguration null, impression not fired");
        }
    }

    @Override
    public void finishSession(){
        Logger.debug("AbsOmController","adSession is null ? " + (adSession == null));
        if(adSession != null){

            Logger.debug("OPEN-MEASUREMENT","adSession(" + adSession.getAdSessionId() + ").finish invoked!!");
            if(Looper.getMainLooper() == Looper.myLooper()){
                adSession.finish();
                adSession = null;
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Guards against a second posted finish, or one that follows a main-thread
                        // finish, acting on a cleared session.
                        if(adSession != null){
                            adSession.finish();
                            adSession = null;
                        }
                    }
                });
            }

            finished = true;
        }
    }

    @Override
    public void setObstructions(List<VponObstructView> obstructViews) {
        this.obstructViews = obstructViews;
    }

    @Override
    public void setOmStringValid(boolean valid) {
        Logger.debug("OPEN-MEASUREMENT","OMStringValidate : "+ valid);
        omStringValid = valid;
    }

    @Override
    public void onBufferStart() {
        if (!finished && mediaEvents != null) {
            mediaEvents.bufferStart();
        }
    }

    @Override
    public void onBufferFinish() {
        if (!finished && mediaEvents != null) {
            mediaEvents.bufferFinish();
        }
    }

    @Override
    public void onPlayerStateChanged(PlayerState state) {
        if (!finished && mediaEvents != null) {
            mediaEvents.playerStateChange(state);
        }
    }

    @Override
    public void onVolumeChange(long volume) {
        if (!finished && mediaEvents != null) {
            mediaEvents.volumeChange(volume);
        }
    }

    @Override
    public void onComplete() {
        if (!finished && mediaEvents != null) {
            mediaEvents.complete();
        }
    }

    @Override
    public void onPause() {
        if (!finished && mediaEvents != null) {
            mediaEvents.pause();
        }
    }

    @Override
    public void onResume() {
        if (!finished && mediaEvents != null) {
            mediaEvents.resume();
        }
    }

    @Override
    public void onFirstQuartile() {
        if (!finished && mediaEvents != null) {
            mediaEvents.firstQuartile();
        }
    }

    @Override
    public void onMidpoint() {
        if (!finished && mediaEvents != null) {
            mediaEvents.midpoint();
        }
    }

    @Override
    public void onThirdQuartile() {
        if (!finished && mediaEvents != null) {
            mediaEvents.thirdQuartile();
        }
    }

    @Override
    public void onStart(float duration, float volume) {
        if (!finished && mediaEvents != null) {
            mediaEvents.start(duration, volume);
        }
    }

    @Override
    public void onInteraction(InteractionType type) {
        if (!finished && mediaEvents != null) {
            mediaEvents.adUserInteraction(type);
        }
    }

    /**
     * VIDEO_CONTROLS, CLOSE_AD and NOT_VISIBLE map by name, and OTHER or any other request value
     * maps to OTHER.
     */
    public final FriendlyObstructionPurpose convertPurpose(VponAdRequest.FriendlyObstructionPurpose vponPurpose) {
        switch (vponPurpose) {
            case VIDEO_CONTROLS:
                return FriendlyObstructionPurpose.VIDEO_CONTROLS;
            case CLOSE_AD:
                return FriendlyObstructionPurpose.CLOSE_AD;
            case NOT_VISIBLE:
                return FriendlyObstructionPurpose.NOT_VISIBLE;
            case OTHER:
            default:
                return FriendlyObstructionPurpose.OTHER;
        }
    }
}
