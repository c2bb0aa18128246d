/*
 * Exposes methods to JavaScript running in a web view through @JavascriptInterface. Page actions
 * such as close, click, open, back-button control and initial properties are forwarded to the
 * AdContainer. Queries about the device, the ad's position, location and environment are answered
 * as strings, mostly JSON. The context is taken once from the controller and held weakly, so each
 * call that uses contextRef.get() relies on that context still being reachable. The storage
 * permission score from LocationScorer gates both storePicture and the STORE_PICTURE answer of
 * supports.
 */
package pelvarix;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;

import com.evrerio.ads.BuildConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeBridgeImpl {
  /**
   * Receives every page action this bridge forwards, and supplies the context, visible rect, ad
   * data and placement type.
   */
  public AdContainer controller;
  
  /**
   * Held weakly so the bridge does not by itself keep the context alive.
   */
  public WeakReference<Context> contextRef;
  
  /**
   * Only its storage permission score is used here, always compared against 2.
   */
  public LocationScorer permissionHelper;
  
  public NativeBridgeImpl(AdContainer controller) {
    this.controller = controller;
    // The context is read from the controller once, so the LocationScorer below is built from the
    // same context the bridge holds.
    this.contextRef = new WeakReference<Context>(controller.getContext());
    this.permissionHelper = new LocationScorer(this.contextRef.get());
  }
  
  @JavascriptInterface
  public void close() {
    this.controller.close();
  }
  
  @JavascriptInterface
  public void unload() {}
  
  @JavascriptInterface
  public void expand(String url) {}
  
  @JavascriptInterface
  public void playVideo(String url) {
    Uri uri = Uri.parse(url);
    Intent intent = new Intent();
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.setDataAndType(uri, "video/*");
    this.contextRef.get().startActivity(intent);
  }
  
  @JavascriptInterface
  public void resize() {}
  
  @JavascriptInterface
  public void storePicture(String url) {
    int storageBits = this.permissionHelper.getStoragePermissionBits();
    Logger.debug("VponNativeBridgeImpl", "score(EXTERNAL_STORAGE) : " + storageBits);
    Logger.debug("VponNativeBridgeImpl", "MainThread ? " + (Looper.myLooper() == Looper.getMainLooper()));
    // The threshold of 2 matches supports(STORE_PICTURE), so the page's answer agrees with what
    // this method accepts.
    if (storageBits >= 2) {
      String scheme = url == null ? null : Uri.parse(url).getScheme();
      // A null URL gives a null scheme and is refused; only http and https pass, compared ignoring
      // case, so "HTTPS" passes but "content" or "file" do not.
      if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
        Logger.warn("VponNativeBridgeImpl", "[storePicture] unsupported url : " + url);
        return;
      }
      ContentValues values = new ContentValues();
      ContentResolver contentResolver = this.contextRef.get().getContentResolver();
      // An empty row is inserted into the external images collection and then filled through an
      // output stream; a null Uri means the insert was refused and nothing is downloaded.
      Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
      if (uri != null) {
        InputStream input = null;
        OutputStream output = null;
        try {
          // The download runs synchronously on the calling thread; the debug line above records
          // whether that is the main thread.
          input = new URL(url).openStream();
          output = contentResolver.openOutputStream(uri);
          if (input != null && output != null) {
            byte[] buffer = new byte[512];
            int read;
            // Copies in 512-byte chunks until read returns -1 at end of stream.
            while ((read = input.read(buffer, 0, 512)) >= 0)
              output.write(buffer, 0, read); 
          } 
        } catch (IOException e) {
          // A failed download or write is only logged; nothing is returned to the page.
          Logger.error("VponNativeBridgeImpl", e.getMessage(), e);
        } finally {
          // The output stream is closed before the input stream, and errors on close are ignored
          // so that both closes are attempted.
          if (output != null)
            try {
              output.close();
            } catch (IOException e) {} 
          if (input != null)
            try {
              input.close();
            } catch (IOException e) {} 
        } 
      } 
    } else {
      Logger.warn("VponNativeBridgeImpl", "[storePicture] not grant with writeExternalStoragePermission");
    } 
  }
  
  @JavascriptInterface
  public void createCalendarEvent(String parameters) {
    Logger.debug("VponNativeBridgeImpl", "createCalendarEvent invoked!!");
    Logger.debug("VponNativeBridgeImpl", "parameters : " + parameters);
    try {
      JSONObject event = new JSONObject(parameters);
      Logger.info("VponNativeBridgeImpl", "jsonObject : " + event.toString());
      String description = "";
      if (event.has("description"))
        description = event.getString("description"); 
      String location = "";
      if (event.has("location"))
        location = event.getString("location"); 
      String start = "";
      if (event.has("start"))
        start = event.getString("start"); 
      String end = "";
      if (event.has("end"))
        end = event.getString("end"); 
      String summary = "";
      if (event.has("summary"))
        summary = event.getString("summary"); 
      // drops the colon of a trailing "+hh:mm" offset so that the Z pattern accepts it
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ") {
          @Override
          public Date parse(String text, ParsePosition position) {
            // The lookahead matches a colon followed by exactly two digits at the very end of the
            // text, so an offset of "+08:00" reaches the Z pattern as "+0800".
            return super.parse(text.replaceFirst(":(?=[0-9]{2}$)", ""), position);
          }
        };
      // a missing time leaves the event without it
      Date startDate = start.isEmpty() ? null : dateFormat.parse(start);
      Date endDate = end.isEmpty() ? null : dateFormat.parse(end);
      // ACTION_EDIT with the event item type asks a calendar app to open a prefilled editor rather
      // than saving the event directly.
      Intent intent = new Intent(Intent.ACTION_EDIT);
      intent.setType("vnd.android.cursor.item/event");
      if (!description.isEmpty())
        intent.putExtra(CalendarContract.Events.TITLE, description); 
      if (!summary.isEmpty())
        intent.putExtra(CalendarContract.Events.DESCRIPTION, summary); 
      if (!location.isEmpty())
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location); 
      if (startDate != null)
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate.getTime()); 
      if (endDate != null)
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDate.getTime()); 
      this.contextRef.get().startActivity(intent);
    } catch (JSONException | ParseException e) {
      Logger.error("VponNativeBridgeImpl", "calendar event not created", e);
    }
  }
  
  @JavascriptInterface
  public void omEventOccur(String eventJson) {
    Logger.debug("VponNativeBridgeImpl", "OM event occur string: " + eventJson);
    try {
      JSONObject event = new JSONObject(eventJson);
      String eventType = event.getString("eventType");
      String sessionId = event.getString("sessionID");
      Logger.debug("VponNativeBridgeImpl", "OM event occur : " + eventType + ", SessionID : " + sessionId);
    } catch (JSONException e) {}
  }
  
  @JavascriptInterface
  public void enableBackButton(boolean enabled) {
    Logger.debug("VponNativeBridgeImpl", "enableBackButton :" + enabled);
    // The page's flag is passed to setCloseable.
    this.controller.setCloseable(enabled);
  }
  
  @JavascriptInterface
  public String supports(String featureName) {
    FeatureType feature = FeatureType.fromValue(featureName);
    boolean supported;
    // an unknown feature is not supported (fromValue gives null for it)
    if (feature == null) {
      return "0";
    }
    switch (feature) {
      case SMS:
      case TEL:
        supported = DeviceCapabilities.getInstance(this.contextRef.get()).isTelephonySupported();
        break;
      case CALENDAR:
      case INLINE_VIDEO:
        supported = true;
        break;
      case STORE_PICTURE:
        supported = this.permissionHelper.getStoragePermissionBits() >= 2;
        break;
      case LOCATION:
        supported = LastLocationProvider.getInstance(this.contextRef.get()).getLastLocation() != null;
        break;
      default:
        supported = false;
        break;
    } 
    return supported ? "1" : "0";
  }
  
  @JavascriptInterface
  public String getCurrentAppOrientation() {
    int orientation = DeviceInfo.getInstance(this.contextRef.get()).getOrientation();
    JSONObject result = new JSONObject();
    if (orientation != Configuration.ORIENTATION_PORTRAIT) {
      if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        try {
          result.put("orientation", "landscape");
        } catch (JSONException e) {
          return "";
        }  
    } else {
      try {
        result.put("orientation", "portrait");
      } catch (JSONException e) {
        return "";
      } 
    } 
    try {
      result.put("locked", false);
      return result.toString();
    } catch (JSONException e) {
      return "";
    } 
  }
  
  @JavascriptInterface
  public String getCurrentPosition() {
    JSONObject position = new JSONObject();
    // The visible rect is in pixels; each value is divided by the display density and rounded. For
    // example, a left of 300 px at density 2.0 gives x 150, and a width of 301 px gives 150.5,
    // which rounds to 151.
    Rect rect = this.controller.getVisibleRect();
    try {
      float density = DeviceInfo.getInstance(this.controller.getContext()).getDisplayMetrics().density;
      position.put("x", Math.round(rect.left / density));
      position.put("y", Math.round(rect.top / density));
      position.put("width", Math.round(rect.width() / density));
      position.put("height", Math.round(rect.height() / density));
      return position.toString();
    } catch (JSONException e) {
      return "";
    } 
  }
  
  @JavascriptInterface
  public String getDefaultPosition() {
    return null;
  }
  
  @JavascriptInterface
  public String getMaxSize() {
    return null;
  }
  
  @JavascriptInterface
  public String getScreenSize() {
    // Screen size values are passed through as given by DeviceInfo, without the density division
    // used in getCurrentPosition.
    Point point = DeviceInfo.getInstance(this.contextRef.get()).getScreenSize();
    JSONObject screenSize = new JSONObject();
    try {
      screenSize.put("width", point.x);
      screenSize.put("height", point.y);
    } catch (JSONException e) {}
    Logger.debug("VponNativeBridgeImpl", "getScreenSize" + screenSize.toString());
    return screenSize.toString();
  }
  
  @JavascriptInterface
  public String getLocation() {
    // Without a last known location the result is the empty object "{}". A JSON failure falls
    // through and returns whatever keys were already added.
    Location location = LastLocationProvider.getInstance(this.contextRef.get()).getLastLocation();
    JSONObject locationJson = new JSONObject();
    if (location != null)
      try {
        locationJson.put("lat", location.getLatitude());
        locationJson.put("lon", location.getLongitude());
        // The type is always the constant 1.
        locationJson.put("type", 1);
        locationJson.put("accuracy", location.getAccuracy());
        // Seconds since the fix, using long division: a fix 90,500 ms old gives 90.
        locationJson.put("lastfix", Math.round((System.currentTimeMillis() - location.getTime()) / 1000L));
        return locationJson.toString();
      } catch (JSONException e) {
        e.printStackTrace();
      }  
    Logger.debug("VponNativeBridgeImpl", "getLocation:" + locationJson.toString());
    return locationJson.toString();
  }
  
  @JavascriptInterface
  public String getPlacementType() {
    // Returns the controller's placement type unchanged.
    return this.controller.getPlacementType();
  }
  
  @JavascriptInterface
  public String getMraidEnvFromNative() {
    // Reports the SDK version from build config, the app package name, the ad tracking id and the
    // limit-ad-tracking flag; a JSON failure leaves out the remaining keys.
    JSONObject env = new JSONObject();
    try {
      env.put("sdkVersion", BuildConfig.VERSION_NAME);
      env.put("appId", DeviceInfo.getInstance(this.contextRef.get()).getPackageName());
      env.put("ifa", DeviceInfo.getInstance(this.contextRef.get()).getAdTrackingId());
      env.put("limitAdTracking", DeviceInfo.getInstance(this.contextRef.get()).isLimitAdTracking());
    } catch (JSONException e) {}
    Logger.debug("VponNativeBridgeImpl", "getMraidEnvFromNative:" + env.toString());
    return env.toString();
  }
  
  @JavascriptInterface
  public double getLastViewablePercentage() {
    // Returns the controller's value unchanged.
    return this.controller.getLastViewablePercentage();
  }
  
  @JavascriptInterface
  public void setInitialProperties(String propertiesJson) {
    Logger.debug("VponNativeBridgeImpl", "setInitialProperties : " + propertiesJson);
    try {
      JSONObject properties = new JSONObject(propertiesJson);
      JSONObject expandProperties = properties.getJSONObject("expandProperties");
      JSONObject orientationProperties = properties.getJSONObject("orientationProperties");
      String forceOrientationValue = orientationProperties.getString("forceOrientation");
      // Any force orientation value other than landscape or portrait, including an empty one,
      // leaves NONE.
      AdContainer.ForceOrientation forceOrientation = AdContainer.ForceOrientation.NONE;
      if (AdContainer.ForceOrientation.LANDSCAPE.getValue().equals(forceOrientationValue)) {
        forceOrientation = AdContainer.ForceOrientation.LANDSCAPE;
      } else if (AdContainer.ForceOrientation.PORTRAIT.getValue().equals(forceOrientationValue)) {
        forceOrientation = AdContainer.ForceOrientation.PORTRAIT;
      } 
      AdData adData = this.controller.getAdData();
      adData.setForceOrientation(forceOrientation);
      adData.setAllowOrientationChange(orientationProperties.getBoolean("allowOrientationChange"));
      adData.setUseCustomClose(expandProperties.getBoolean("useCustomClose"));
      // Binding happens only after every setter has succeeded.
      this.controller.bindAdData(adData);
    } catch (JSONException e) {} 
  }
  
  @JavascriptInterface
  public void click() {
    // "-1" for both coordinates marks the click position as unknown.
    this.controller.setClickPosition("-1", "-1");
    this.controller.onClick();
  }
  
  @JavascriptInterface
  public void click(String clickJson) {
    Logger.debug("VponNativeBridgeImpl", clickJson);
    try {
      // The coordinates are read from a nested "position" object; malformed JSON or a missing key
      // falls back to "-1", "-1".
      JSONObject position = new JSONObject(clickJson).getJSONObject("position");
      this.controller.setClickPosition(position.getString("x"), position.getString("y"));
    } catch (JSONException e) {
      this.controller.setClickPosition("-1", "-1");
    } 
    // The click is reported whether or not the position could be read.
    this.controller.onClick();
  }
  
  @JavascriptInterface
  public void open(String url) {
    Logger.debug("VponNativeBridgeImpl", "open(" + url + ") invoked!!");
    // The URL goes to the controller unchanged; only the call is logged here.
    this.controller.openUrl(url);
  }
}
