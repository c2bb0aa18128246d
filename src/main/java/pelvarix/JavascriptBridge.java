package pelvarix;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.iab.omid.library.vpon.adsession.media.PlayerState;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The `_vpon_android` object of the native video page. Calls arrive on the WebView's thread and
 * are handed to the main thread.
 */
public class JavascriptBridge {
    public final AdEventListener adEventListener;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public JavascriptBridge(AdContainer container, AdEventListener adEventListener) {
        this.adEventListener = adEventListener;
    }

    /**
     * state: "fullscreen", "normal", "expanded", "collapsed" or "minimized".
     */
    @JavascriptInterface
    public void onPlayerStateChange(final String state) {
        final PlayerState playerState;
        try {
            // Uppercasing with Locale.US keeps the result the same on every device locale, for
            // example one where "i" uppercases to a dotted capital. valueOf needs the exact
            // constant name, and a null state is caught the same way.
            playerState = PlayerState.valueOf(state.toUpperCase(Locale.US));
        } catch (IllegalArgumentException | NullPointerException e) {
            Logger.warn("JavascriptBridge", "unknown player state : " + state);
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                adEventListener.onPlayerStateChanged(playerState);
            }
        });
    }

    @JavascriptInterface
    public void onMediaClick() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                adEventListener.onMediaClicked();
            }
        });
    }

    /**
     * data: optional JSON with "duration" and "volume" (for "start" and "volumeChange").
     */
    @JavascriptInterface
    public void onMediaEvent(final String event, String data) {
        float duration = 0f;
        float volume = 0f;
        try {
            if (data != null && !data.isEmpty()) {
                JSONObject json = new JSONObject(data);
                // optDouble gives 0 for a missing or non-numeric field. Malformed JSON leaves both
                // values at 0, and the event is still posted.
                duration = (float) json.optDouble("duration", 0);
                volume = (float) json.optDouble("volume", 0);
            }
        } catch (JSONException e) {
            Logger.warn("JavascriptBridge", "bad media event data : " + data);
        }
        final float eventDuration = duration;
        final float eventVolume = volume;
        handler.post(new Runnable() {
            @Override
            public void run() {
                adEventListener.onMediaEvent(event, eventDuration, eventVolume);
            }
        });
    }

    @JavascriptInterface
    public String getPlayerSettings() {
        // Not posted to the main thread, because the value must go back to the script in this
        // call. The listener therefore runs on the WebView's thread here.
        return adEventListener.getPlayerSettings();
    }
}
