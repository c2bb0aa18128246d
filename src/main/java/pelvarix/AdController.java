/*
 * Contract for a controller of one ad whose data has type T. It loads from an AdResponse with a
 * callback, then binds and shows the data, and keeps its view, context and listener on top of the
 * inherited lifecycle events.
 */
package pelvarix;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.evrerio.ads.VponAdListener;
import com.evrerio.ads.VponAdRequest;

public interface AdController<T> extends AdLifecycle {

    Context getContext();

    void setActivity(Activity activity);

    boolean isAdReady();

    void setAdView(View view);

    View getAdView();

    void setAdListener(VponAdListener listener);

    void loadAd(AdResponse response, AdLoadCallback callback);

    void showAd(T data);

    T getAdData();

    void bindAdData(T data);

    void onAdFailed(VponAdRequest.VponErrorCode error);

    void openUrl(String url);

    void onClose();

    /**
     * Declares no methods of its own; VideoAdController.LoadListener extends it with loadAd.
     */
    interface AdLoadCallback<T> {
    }
}
