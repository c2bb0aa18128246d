/*
 * Specializes AdController to VastAd data. It adds requesting from a URL, callbacks for ready,
 * clicked, loaded and request-limit states, and control of full-screen playback.
 */
package pelvarix;

import com.evrerio.view.VponVideoView;

public interface VideoAdController extends AdController<VastAd> {
    void requestAd(String url, AdLoadCallback callback);

    void onReady();

    void onAdClicked();


    void onClose();

    void onAdLoaded(VastAd ad);

    void onRequestLimitReached(VastAd ad);

    void openFullScreen();

    void closeFullScreen();

    void adjustFullScreenPanel(VponVideoView targetVideoView, int screenOrientation);

    interface LoadListener extends AdLoadCallback<VastAd> {
        void loadAd(VastAd ad);
    }
}
