/*
 * Declares the operations a measurement ad session offers: creating and starting it, registering
 * the ad view, marking the OM string valid, firing loaded and impression events, setting or
 * clearing obstruction views, and finishing. A nested Listener carries media playback events such
 * as quartiles, buffering, volume and player state.
 */
package pelvarix;

import android.view.View;

import com.iab.omid.library.vpon.adsession.media.InteractionType;
import com.iab.omid.library.vpon.adsession.media.PlayerState;
import com.evrerio.pojo.VponObstructView;

import java.util.List;

public interface AdSessionController {

    boolean isActive();

    boolean isNativeMode();

    void fireLoaded();

    void finishSession();

    void fireImpression();

    void registerAdView(View adView);

    void setOmStringValid(boolean omStringValid);

    void clearObstructions();

    void startSession();

    void createSession();

    void setObstructions(List<VponObstructView> adObstructionViews);

    /**
     * Playback callbacks; PlayerState and InteractionType come from the imported measurement
     * library, so those two events pass its own enum values through.
     */
    public static interface Listener {
        void onResume();

        void onPause();

        void onStart(float duration, float volume);

        void onVolumeChange(long volume);

        void onComplete();

        void onThirdQuartile();

        void onMidpoint();

        void onFirstQuartile();

        void onBufferStart();

        void onBufferFinish();

        void onPlayerStateChanged(PlayerState playerState);

        void onInteraction(InteractionType interactionType);

    }

}
