/*
 * WebView subclass that pushes native events into the loaded page by running JavaScript calls on
 * an _internal_video object. Each call is wrapped in try/catch, so a script error is only logged
 * to the page console. It also exposes a Java bridge object to the page and sends exposure
 * rectangles converted from pixels to density-independent units.
 */
package pelvarix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public final class AdWebView extends BaseWebView implements AdContainer.VideoEventReceiver {

  @SuppressLint("JavascriptInterface")
  public AdWebView(final Context context) { super(context); }

  public void addJavascriptBridge(
          final AdContainer container, final AdEventListener adEventListener) {
    // Page script reaches the container and listener through this object under the given name; a
    // WebView makes a newly added interface visible only after the next page load.
    addJavascriptInterface(
            new JavascriptBridge(container, adEventListener), "_vpon_android");
  }

  @Override
  public void fireBackButtonClicked() {
    Logger.debug("VponWebView", "fireBackButtonClicked");

    runScript("javascript:try{_internal_video.backBtnClk();}catch(e){console.log(e);}");
  }

  @Override
  public void fireEnterFullScreen() {
    Logger.debug("VponWebView", "fireEnterFullScreen");

    runScript("javascript:try{_internal_video.enterFullscreen();}catch(e){console.log(e);}");
  }

  public void fireExposureChangeEvent(
          double exposure, Rect exposedArea, Rect clippedBounds, Rect viewWindowRect) {
    Logger.debug("VponWebView", "fireExposureChangeEvent(" + exposure + "/" + exposedArea.toShortString() + ") invoked!!");

    JSONObject rectJsonObject = new JSONObject();
    JSONObject viewRectJsonObj = new JSONObject();

    try {
      // Dividing by density turns pixels into dp. On a density 2.0 screen, a left edge of 301 px
      // gives x = round(150.5) = 151.
      float scaleDensity = DeviceInfo.getInstance(getContext()).getDisplayMetrics().density;

      rectJsonObject.put("x", Math.round(exposedArea.left / scaleDensity));
      rectJsonObject.put("y", Math.round(exposedArea.top / scaleDensity));
      rectJsonObject.put("width", Math.round(exposedArea.width() / scaleDensity));
      rectJsonObject.put("height", Math.round(exposedArea.height() / scaleDensity));

      viewRectJsonObj.put("x", Math.round(viewWindowRect.left / scaleDensity));
      viewRectJsonObj.put("y", Math.round(viewWindowRect.top / scaleDensity));
      viewRectJsonObj.put("width", Math.round(viewWindowRect.width() / scaleDensity));
      viewRectJsonObj.put("height", Math.round(viewWindowRect.height() / scaleDensity));

      // %3$s formats a null argument as the text null, so the page receives JavaScript null as the
      // third argument.
      String script =
              String.format(
                      "javascript:try{_internal_video.onExposureChange(%1$s,%2$s,%3$s,%4$s);}"
                              + "catch(e){console.log(e);}",
                      String.valueOf(exposure), rectJsonObject.toString(), null, viewRectJsonObj.toString());
      Logger.debug("VponWebView", "fireExposureChangeEvent javaScriptString : " + script);

      runScript(script);
    } catch (JSONException exception) {
    }
  }
}
