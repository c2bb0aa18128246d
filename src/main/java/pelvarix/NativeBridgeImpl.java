package pelvarix;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;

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
  public AdContainer controller;
  
  public WeakReference<Context> contextRef;
  
  public LocationScorer permissionHelper;
  
  public NativeBridgeImpl(AdContainer controller) {
    this.controller = controller;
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
  public void expand(String paramString) {}
  
  @JavascriptInterface
  public void playVideo(String paramString) {
    Uri uri = Uri.parse(paramString);
    Intent intent = new Intent();
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.setDataAndType(uri, "video/*");
    this.contextRef.get().startActivity(intent);
  }
  
  @JavascriptInterface
  public void resize() {}
  
  @JavascriptInterface
  public void storePicture(String paramString) {
    int score = this.permissionHelper.getStoragePermissionBits();
    Logger.debug("VponNativeBridgeImpl", "score(EXTERNAL_STORAGE) : " + score);
    Logger.debug("VponNativeBridgeImpl", "MainThread ? " + (Looper.myLooper() == Looper.getMainLooper()));
    if (score >= 2) {
      String scheme = paramString == null ? null : Uri.parse(paramString).getScheme();
      if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
        Logger.warn("VponNativeBridgeImpl", "[storePicture] unsupported url : " + paramString);
        return;
      }
      ContentValues values = new ContentValues();
      ContentResolver contentResolver = this.contextRef.get().getContentResolver();
      Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
      if (uri != null) {
        InputStream input = null;
        OutputStream output = null;
        try {
          input = new URL(paramString).openStream();
          output = contentResolver.openOutputStream(uri);
          if (input != null && output != null) {
            byte[] buffer = new byte[512];
            int read;
            while ((read = input.read(buffer, 0, 512)) >= 0)
              output.write(buffer, 0, read); 
          } 
        } catch (IOException iOException) {
          Logger.error("VponNativeBridgeImpl", iOException.getMessage(), iOException);
        } finally {
          if (output != null)
            try {
              output.close();
            } catch (IOException iOException) {} 
          if (input != null)
            try {
              input.close();
            } catch (IOException iOException) {} 
        } 
      } 
    } else {
      Logger.warn("VponNativeBridgeImpl", "[storePicture] not grant with writeExternalStoragePermission");
    } 
  }
  
  @JavascriptInterface
  public void createCalendarEvent(String paramString) {
    Logger.debug("VponNativeBridgeImpl", "createCalendarEvent invoked!!");
    Logger.debug("VponNativeBridgeImpl", "parameters : " + paramString);
    try {
      JSONObject jSONObject = new JSONObject(paramString);
      Logger.info("VponNativeBridgeImpl", "jsonObject : " + jSONObject.toString());
      String str5 = "";
      if (jSONObject.has("description"))
        str5 = jSONObject.getString("description"); 
      String str3 = "";
      if (jSONObject.has("location"))
        str3 = jSONObject.getString("location"); 
      String str4 = "";
      if (jSONObject.has("start"))
        str4 = jSONObject.getString("start"); 
      String str2 = "";
      if (jSONObject.has("end"))
        str2 = jSONObject.getString("end"); 
      String str1 = "";
      if (jSONObject.has("summary"))
        str1 = jSONObject.getString("summary"); 
      // drops the colon of a trailing "+hh:mm" offset so that the Z pattern accepts it
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ") {
          @Override
          public Date parse(String param1String, ParsePosition param1ParsePosition) {
            return super.parse(param1String.replaceFirst(":(?=[0-9]{2}$)", ""), param1ParsePosition);
          }
        };
      // a missing time leaves the event without it
      Date date1 = str4.isEmpty() ? null : simpleDateFormat.parse(str4);
      Date date2 = str2.isEmpty() ? null : simpleDateFormat.parse(str2);
      Intent intent = new Intent("android.intent.action.EDIT");
      intent.setType("vnd.android.cursor.item/event");
      if (!str5.isEmpty())
        intent.putExtra("title", str5); 
      if (!str1.isEmpty())
        intent.putExtra("description", str1); 
      if (!str3.isEmpty())
        intent.putExtra("eventLocation", str3); 
      if (date1 != null)
        intent.putExtra("beginTime", date1.getTime()); 
      if (date2 != null)
        intent.putExtra("endTime", date2.getTime()); 
      this.contextRef.get().startActivity(intent);
    } catch (JSONException | ParseException e) {
      Logger.error("VponNativeBridgeImpl", "calendar event not created", e);
    }
  }
  
  @JavascriptInterface
  public void omEventOccur(String paramString) {
    Logger.debug("VponNativeBridgeImpl", "OM event occur string: " + paramString);
    try {
      JSONObject jSONObject = new JSONObject(paramString);
      String eventType = jSONObject.getString("eventType");
      String sessionId = jSONObject.getString("sessionID");
      Logger.debug("VponNativeBridgeImpl", "OM event occur : " + eventType + ", SessionID : " + sessionId);
    } catch (JSONException jSONException) {}
  }
  
  @JavascriptInterface
  public void enableBackButton(boolean paramBoolean) {
    Logger.debug("VponNativeBridgeImpl", "enableBackButton :" + paramBoolean);
    this.controller.setCloseable(paramBoolean);
  }
  
  @JavascriptInterface
  public String supports(String paramString) {
    FeatureType feature = FeatureType.fromValue(paramString);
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
    int i = DeviceInfo.getInstance(this.contextRef.get()).getOrientation();
    JSONObject jSONObject = new JSONObject();
    if (i != 1) {
      if (i == 2)
        try {
          jSONObject.put("orientation", "landscape");
        } catch (JSONException jSONException) {
          return "";
        }  
    } else {
      try {
        jSONObject.put("orientation", "portrait");
      } catch (JSONException jSONException) {
        return "";
      } 
    } 
    try {
      jSONObject.put("locked", false);
      return jSONObject.toString();
    } catch (JSONException jSONException) {
      return "";
    } 
  }
  
  @JavascriptInterface
  public String getCurrentPosition() {
    JSONObject jSONObject = new JSONObject();
    Rect rect = this.controller.getVisibleRect();
    try {
      float f = DeviceInfo.getInstance(this.controller.getContext()).getDisplayMetrics().density;
      jSONObject.put("x", Math.round(rect.left / f));
      jSONObject.put("y", Math.round(rect.top / f));
      jSONObject.put("width", Math.round(rect.width() / f));
      jSONObject.put("height", Math.round(rect.height() / f));
      return jSONObject.toString();
    } catch (JSONException jSONException) {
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
    Point point = DeviceInfo.getInstance(this.contextRef.get()).getScreenSize();
    JSONObject jSONObject = new JSONObject();
    try {
      jSONObject.put("width", point.x);
      jSONObject.put("height", point.y);
    } catch (JSONException jSONException) {}
    Logger.debug("VponNativeBridgeImpl", "getScreenSize" + jSONObject.toString());
    return jSONObject.toString();
  }
  
  @JavascriptInterface
  public String getLocation() {
    Location location = LastLocationProvider.getInstance(this.contextRef.get()).getLastLocation();
    JSONObject jSONObject = new JSONObject();
    if (location != null)
      try {
        jSONObject.put("lat", location.getLatitude());
        jSONObject.put("lon", location.getLongitude());
        jSONObject.put("type", 1);
        jSONObject.put("accuracy", location.getAccuracy());
        jSONObject.put("lastfix", Math.round((System.currentTimeMillis() - location.getTime()) / 1000L));
        return jSONObject.toString();
      } catch (JSONException jSONException) {
        jSONException.printStackTrace();
      }  
    Logger.debug("VponNativeBridgeImpl", "getLocation:" + jSONObject.toString());
    return jSONObject.toString();
  }
  
  @JavascriptInterface
  public String getPlacementType() {
    return this.controller.getPlacementType();
  }
  
  @JavascriptInterface
  public String getMraidEnvFromNative() {
    JSONObject jSONObject = new JSONObject();
    try {
      jSONObject.put("sdkVersion", "v5.4.4");
      jSONObject.put("appId", DeviceInfo.getInstance(this.contextRef.get()).getPackageName());
      jSONObject.put("ifa", DeviceInfo.getInstance(this.contextRef.get()).getAdTrackingId());
      jSONObject.put("limitAdTracking", DeviceInfo.getInstance(this.contextRef.get()).isLimitAdTracking());
    } catch (JSONException jSONException) {}
    Logger.debug("VponNativeBridgeImpl", "getMraidEnvFromNative:" + jSONObject.toString());
    return jSONObject.toString();
  }
  
  @JavascriptInterface
  public double getLastViewablePercentage() {
    return this.controller.getLastViewablePercentage();
  }
  
  @JavascriptInterface
  public void setInitialProperties(String paramString) {
    Logger.debug("VponNativeBridgeImpl", "setInitialProperties : " + paramString);
    try {
      JSONObject jSONObject = new JSONObject(paramString);
      JSONObject jSONObject1 = jSONObject.getJSONObject("expandProperties");
      JSONObject orientationProperties = jSONObject.getJSONObject("orientationProperties");
      String str = orientationProperties.getString("forceOrientation");
      AdContainer.ForceOrientation forceOrientation = AdContainer.ForceOrientation.NONE;
      if (AdContainer.ForceOrientation.LANDSCAPE.getValue().equals(str)) {
        forceOrientation = AdContainer.ForceOrientation.LANDSCAPE;
      } else if (AdContainer.ForceOrientation.PORTRAIT.getValue().equals(str)) {
        forceOrientation = AdContainer.ForceOrientation.PORTRAIT;
      } 
      AdData adData = this.controller.getAdData();
      adData.setForceOrientation(forceOrientation);
      adData.setAllowOrientationChange(orientationProperties.getBoolean("allowOrientationChange"));
      adData.setUseCustomClose(jSONObject1.getBoolean("useCustomClose"));
      this.controller.bindAdData(adData);
    } catch (JSONException jSONException) {} 
  }
  
  @JavascriptInterface
  public void click() {
    this.controller.setClickPosition("-1", "-1");
    this.controller.onClick();
  }
  
  @JavascriptInterface
  public void click(String paramString) {
    Logger.debug("VponNativeBridgeImpl", paramString);
    try {
      JSONObject position = new JSONObject(paramString).getJSONObject("position");
      this.controller.setClickPosition(position.getString("x"), position.getString("y"));
    } catch (JSONException jSONException) {
      this.controller.setClickPosition("-1", "-1");
    } 
    this.controller.onClick();
  }
  
  @JavascriptInterface
  public void open(String paramString) {
    Logger.debug("VponNativeBridgeImpl", "open(" + paramString + ") invoked!!");
    this.controller.openUrl(paramString);
  }
}
