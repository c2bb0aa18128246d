/*
 * Hosts ad markup in a WebView and drives its script side: each setter or event builds a
 * javascript: URL that calls a function on window._internal_android, wrapped in try/catch so
 * script errors only reach the console. Every such call goes through runScript, which drops the
 * script while the AdContainer is not active. Values are turned into JSON or formatted numbers
 * first, and a JSONException skips sending that update.
 */
package pelvarix;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.location.Location;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public final class MraidWebView extends BaseWebView implements AdContainer.WebViewBridge {

    public AdContainer adHost;

    @SuppressLint("JavascriptInterface")
    public MraidWebView(AdContainer adHost) {
        // The application context is used rather than the container's own context. Page loads and
        // browser events go to clients built around adHost, and page scripts reach native code
        // through NativeBridgeImpl under a fixed interface name.
        super(adHost.getContext().getApplicationContext());
        this.adHost = adHost;
        setWebViewClient(new AdWebViewClient(adHost));
        setWebChromeClient(new CustomWebChromeClient());
        addJavascriptInterface(new NativeBridgeImpl(adHost), "_vpon_android");
    }

    @Override
    public void loadUrl(String url, Map<String, String> extraHeaders) {
        super.loadUrl(url, extraHeaders);
    }

    @Override
    public void setBlockLoadImage(boolean blockLoadImage){
        WebSettings settings = this.getSettings();
        // A null settings object makes this a no-op.
        if (settings != null) {
            settings.setBlockNetworkImage(blockLoadImage);
        }
    }

    @Override
    public void fireDeviceReady() {

        String script = "javascript:try{window._internal_android.onDeviceReady();console.log(\"1\");}catch(e){console.log(e);}";
        runScript(script);
    }

    @Override
    public void fireExposureChange(double exposure, Rect exposedRect, Rect clipRect, Rect visibleRect) {

        // exposedRect is read before the try block, so it must be non-null even when the JSON work
        // would fail.
        Logger.debug("VponWebView", "fireExposureChangeEvent(" + exposure + "/" + exposedRect.toShortString() + ") invoked!!");

        JSONObject exposedRectJson = new JSONObject();
        JSONObject visibleWindowJson = new JSONObject();

        try {
            DisplayMetrics dm = DeviceInfo.getInstance(getContext()).getDisplayMetrics();
            // Dividing by density turns pixels into density-independent units: at density 2.0 a
            // left of 300 px becomes 150, and a width of 101 px becomes 50.5, which Math.round
            // makes 51.
            final float SCALE = dm.density;

            exposedRectJson.put("x", Math.round(exposedRect.left / SCALE));
            exposedRectJson.put("y", Math.round(exposedRect.top / SCALE));
            exposedRectJson.put("width", Math.round(exposedRect.width() / SCALE));
            exposedRectJson.put("height", Math.round(exposedRect.height() / SCALE));

            visibleWindowJson.put("x", Math.round(visibleRect.left / SCALE));
            visibleWindowJson.put("y", Math.round(visibleRect.top / SCALE));
            visibleWindowJson.put("width", Math.round(visibleRect.width() / SCALE));
            visibleWindowJson.put("height", Math.round(visibleRect.height() / SCALE));

            // The clip rect is not reported; the script receives null in its place.
            String javaScriptString = String.format("javascript:try{_internal_android.onExposureChange(%1$s,%2$s,%3$s,%4$s);console.log(\"exposure change\");}catch(e){console.log(e);}",
                    String.valueOf(exposure), exposedRectJson.toString(),
                    null,
                    visibleWindowJson.toString());

            Logger.debug("VponWebView", "fireExposureChangeEvent javaScriptString : " + javaScriptString);
            Logger.verbose("VponWebView", javaScriptString);

            runScript(javaScriptString);

        } catch(JSONException e) {

        }
    }

    @Override
    public void setPlacementType(String placementType) {
        // placementType is inserted verbatim, so the caller must pass a valid script literal, such
        // as a quoted string.
        String script = String.format("javascript:try{window._internal_android.setPlacementType(%1$s);}catch(e){console.log(e);}", placementType);
        runScript(script);
    }

    @Override
    public void setLocation(Location location) {
        if (location != null) {
            JSONObject info = new JSONObject();
            try {
                info.put("lat", location.getLatitude());
                info.put("lon", location.getLongitude());
                info.put("type", 1);
                info.put("accuracy", location.getAccuracy());
                // Age of the fix in whole seconds: a fix taken 12,500 ms ago gives 12500 / 1000 =
                // 12 in long division before rounding.
                info.put("lastfix", Math.round((System.currentTimeMillis() - location.getTime()) / 1000));
                String script = String.format("javascript:try{window._internal_android.setLocation(%1$s);}catch(e){console.log(e);}", info.toString());
                runScript(script);
            } catch (JSONException e) {

            }
        }
    }

    @Override
    public void setVideoType(int videoType){
          // A fixed locale keeps the %d output independent of the device's default locale.
          String script = String.format(Locale.TAIWAN, "javascript:try{window._internal_android.isVideoAd(%1$d);}catch(e){console.log(e);}", videoType);
          runScript(script);
    }

    @Override
    public void setScreenSize(int width, int height) {
        String script = String.format(Locale.TAIWAN, "javascript:try{window._internal_android.setScreenSize(%1$d,%2$d);}catch(e){console.log(e);}", width, height);
        runScript(script);
    }

    @Override
    public void setMraidEnv(String sdkVersion, String appId, String ifa, boolean limitAdTrackingEnable) {
        JSONObject info = new JSONObject();
        try {
            info.put("sdkVersion", sdkVersion);
            info.put("appId", appId);
            info.put("ifa", ifa);
            // The tracking flag is sent as the string "1" or "0" rather than as a JSON boolean.
            info.put("limitAdTracking", limitAdTrackingEnable ? "1" : "0");
            String script = String.format("javascript:try{window._internal_android.setMraidEnvFromNative(%1$s);}catch(e){console.log(e);}",
                    info.toString());
            Logger.verbose("VponWebView", script);
            runScript(script);
        } catch (JSONException ignored) {

        }
    }

    @Override
    public void noticeExpand(){

        String script = "javascript:try{window._internal_android.noticeExpand();}catch(e){console.log(e);}";
        runScript(script);
    }

    @Override
    public void runScript(String script) {
        // Every script method in this class calls this override, so nothing runs while the host is
        // inactive, and the script is dropped without notice.
        if (adHost.isActive()) {
            super.runScript(script);
        }
    }
}
