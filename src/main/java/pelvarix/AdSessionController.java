package pelvarix;

import android.view.View;

import com.iab.omid.library.vpon.adsession.media.InteractionType;
import com.iab.omid.library.vpon.adsession.media.PlayerState;
import com.evrerio.pojo.VponObstructView;

import java.util.List;

public interface AdSessionController {

    boolean isActive();

    boolean isReady();

    void resume();

    void replay();

    void skipAd();

    void registerAdView(View adView);

    void setMuted(boolean omStringValid);

    void close();

    void stop();

    void start();

    void setObstructions(List<VponObstructView> adObstructionViews);

    public static interface Listener {
        void onLoaded();

        void onImpression();

        void onVolumeChanged(float duration, float volume);

        void onProgress(long volume);

        void onFinished();

        void onSkipped();

        void onMute();

        void onUnmute();

        void onPause();

        void onResume();

        void onPlayerStateChanged(PlayerState playerState);

        void onInteraction(InteractionType interactionType);

    }

}
