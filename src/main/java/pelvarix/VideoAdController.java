package pelvarix;

import com.evrerio.view.VponVideoView;

/**
 * Video form of AdController whose ad data type is VastAd.
 */
public interface VideoAdController extends AdController<VastAd> {
    void loadUrl(String url, AdLoadCallback callback);

    void onReady();

    void onClick();


    void onClose();

    void playVideo(VponVideoView targetVideoView, int volume);

    interface LoadListener extends AdLoadCallback<VastAd> {
        // EMPTY
    }
}
