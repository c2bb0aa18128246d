/*
 * Callbacks an ad receives as it is shown, paused, resumed, reset or fails.
 */
package pelvarix;

public interface AdLifecycle {

    void onPause();

    void onResume();

    void reset();

    void onShow();

    void onImpression();

    void onLoadFailed();
}
