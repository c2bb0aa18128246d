package pelvarix;

import android.content.Context;
import android.webkit.WebView;

import com.iab.omid.library.vpon.adsession.AdEvents;

import java.util.ArrayList;
import java.util.List;

/**
 * The measurement session of one ad. A native session (video) carries the verification scripts
 * of the ad's measurement group; a web session measures the ad's page.
 */
public class OpenMeasureController extends AbsOmController {
    public final DetectionGroup detectionGroup;
    public WebView webView = null;

    public OpenMeasureController(Context context, DetectionGroup detectionGroup, boolean nativeMode) {
        super(context, nativeMode);
        this.detectionGroup = detectionGroup;
    }

    public final boolean isVideo() {
        // A native session always counts as video, whatever the group's type.
        if (nativeMode) {
            return true;
        }
        String type = detectionGroup == null ? null : detectionGroup.getType();
        // A web session counts as video only for the types "dv" and "v". A missing group or type
        // gives false.
        return "dv".equals(type) || "v".equals(type);
    }

    /**
     * The group's rules: each a vendor key, its parameters and scripts.
     */
    public final List<VerificationResource> getResources() {
        // Without a group the result is a new empty list, not null.
        return detectionGroup != null ? detectionGroup.getRules() : new ArrayList<VerificationResource>();
    }

    /**
     * Creates the session; startSession() then starts it.
     */
    @Override
    public void createSession() {
        // A second call keeps the existing session.
        if (adSession != null) {
            return;
        }
        if (nativeMode) {
            omHelper.getNativeSession(getResources(), isVideo());
        } else {
            // webView is null unless it is set before this call.
            omHelper.getWebViewAdSession(webView, isVideo());
        }
        Logger.debug("OPEN-MEASUREMENT", "session created ? " + (adSession != null));
    }

    /**
     * Reports the started session's ad as loaded.
     */
    @Override
    public void fireLoaded() {
        // Nothing is sent before a session exists or after it finished.
        if (adSession == null || finished) {
            return;
        }
        try {
            // The events object is made once and reused for later events. Failures are logged, not
            // thrown.
            if (adEvents == null) {
                adEvents = AdEvents.createAdEvents(adSession);
            }
            adEvents.loaded();
        } catch (IllegalArgumentException | IllegalStateException e) {
            Logger.debug("OPEN-MEASUREMENT", "loaded not sent : " + e.getMessage());
        }
    }
}
