/*
 * Lazily created singleton that reads device, app and network attributes from Android system
 * services through a weakly held Context. It covers display metrics and screen size in dp,
 * orientation, locale, an app id built from version code and package name, the Android ID and its
 * hashes, the Wi-Fi MAC, IMEI or MEID, accounts, launchable installed apps and the network display
 * type. Advertising-id and limit-tracking values come from an AdInfo provider created in the
 * constructor. Getters check the locationScorer permission helper or a null service first and fall
 * back to an empty string, null or a default.
 */
package pelvarix;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfo extends LocationProviderBase {
  /**
   * Set by the first getInstance call and reused afterwards, so only the first caller's Context is
   * kept.
   */
  public static DeviceInfo instance;

  public WindowManager windowManager;
  public String packageName;
  public String appId;
  public AdInfo provider;
  public AccountManager accountManager;
  public WifiManager wifiManager;
  public TelephonyManager telephonyManager;
  /**
   * Stays NETWORK_TYPE_UNKNOWN until the listener below receives display info.
   */
  public int networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
  public PhoneStateListener phoneStateListener =
          new PhoneStateListener() {
            // Stores the override network type once and then unregisters itself with LISTEN_NONE,
            // so each registration yields at most one update.
            @Override
            public void onDisplayInfoChanged(
                    @NonNull TelephonyDisplayInfo telephonyDisplayInfo) {
              Logger.debug("PhoneStateListener", "onDisplayInfoChanged");
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                networkType = telephonyDisplayInfo.getOverrideNetworkType();
              }
              if (telephonyManager != null) {
                telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
              }
            }
          };

  public DeviceInfo(Context context) {
    // Only a weak reference is stored; the lookups below use it at once, while the passed Context
    // is still strongly held by the parameter.
    this.contextRef = new WeakReference<>(context);
    this.windowManager = (WindowManager) this.contextRef.get().getSystemService(Context.WINDOW_SERVICE);
    this.telephonyManager = (TelephonyManager) this.contextRef.get().getSystemService(Context.TELEPHONY_SERVICE);

    this.locationScorer = new LocationScorer(this.contextRef.get());

    this.contextRef.get().getSystemService(Context.CONNECTIVITY_SERVICE);

    this.wifiManager =
            (WifiManager) this.contextRef.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

    this.accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

    this.contextRef.get().getSharedPreferences("_vpon_advertisingId", Context.MODE_PRIVATE);

    // Must run before the provider is built and after contextRef is set, because it reads the
    // package name through the context.
    initAppInfo();
    this.provider =
            new DefaultAdInfo(this.contextRef.get());
  }

  public static String toHex(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) {
      // %02x prints a byte as two lowercase hex digits, and a negative byte as its unsigned value,
      // so (byte) -1 becomes ff.
      sb.append(String.format("%02x", b));
    }
    return sb.toString();
  }

  public static DeviceInfo getInstance(Context context) {
    // Later calls ignore their context argument.
    if (instance == null) {
      instance = new DeviceInfo(context);
    }
    return instance;
  }

  public final void initAppInfo() {
    this.packageName = this.contextRef.get().getPackageName();
    // getVersionCode looks up this.packageName, so the line above must run first. Version 42 of
    // package com.example.app gives 42.android.com.example.app.
    this.appId = getVersionCode() + ".android." + this.packageName;
  }

  public DisplayMetrics getDisplayMetrics() {
    DisplayMetrics displayMetrics = new DisplayMetrics();

    // Without a window manager the metrics keep the defaults of a freshly constructed
    // DisplayMetrics.
    if (this.windowManager != null) {
      this.windowManager.getDefaultDisplay().getMetrics(displayMetrics);
    }

    return displayMetrics;
  }

  public List<String> getInstalledAppPackages(List<String> exceptions) {
    List<String> packageList = new ArrayList<String>();

    if (this.contextRef.get() == null) {
      return packageList;
    }

    PackageManager packageManager = this.contextRef.get().getPackageManager();

    @SuppressLint("QueryPermissionsNeeded")
    List<ApplicationInfo> packages =
            packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

    for (ApplicationInfo packageInfo : packages) {
      // Keeps only apps that have a launch intent, then drops any whose package name starts with
      // one of the exception prefixes.
      if (packageManager.getLaunchIntentForPackage(packageInfo.packageName) != null) {
        if (!startsWithAny(packageInfo.packageName, exceptions)) {
          packageList.add(packageInfo.packageName);
        }
      }
    }

    return packageList;
  }

  public Point getScreenSize() {
    Point screenSize = new Point();

    if (this.windowManager != null) {
      this.windowManager.getDefaultDisplay().getSize(screenSize);

      DisplayMetrics metrics = getDisplayMetrics();
      // Converts pixels to dp. A 1080x2400 screen at density 2.625 gives 1080/2.625 = 411.4 and
      // 2400/2.625 = 914.3, rounded to 411x914.
      screenSize.x = Math.round(screenSize.x / metrics.density);
      screenSize.y = Math.round(screenSize.y / metrics.density);

    }
    return screenSize;
  }

  public String getLocale() {
    return Locale.getDefault().toString();
  }

  public int getOrientation() {
    if (this.contextRef.get() == null) {
      return android.content.res.Configuration.ORIENTATION_UNDEFINED;
    }

    android.content.res.Configuration config =
            contextRef.get().getResources().getConfiguration();
    return config.orientation;
  }

  public String getOrientationCode() {
    if (this.windowManager != null) {
      // Only the rotation is checked, not the display's natural orientation, so any rotation other
      // than 90 or 270 reports v.
      int rotation = this.windowManager.getDefaultDisplay().getRotation();
      if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
        return "h";
      }
    }
    return "v";
  }

  public String getPackageName() {
    return this.packageName;
  }

  public String getAppId() {
    return this.appId;
  }

  @SuppressLint("HardwareIds")
  public String getAndroidId() {
    if (this.contextRef.get() != null) {
      return Settings.Secure.getString(this.contextRef.get().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
    // Empty string once the context has been collected.
    return "";
  }

  public String getAndroidIdMd5() {
    try {
      String id = getAndroidId();
      // A null or empty ID is returned unhashed; any exception returns null. MD5 gives 16 bytes,
      // which toHex turns into 32 characters.
      if (id != null && !id.isEmpty()) {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(id.getBytes());
        return toHex(md.digest());
      }
      return id;
    } catch (Exception e) {
      Logger.error("VponDevice", "getMacMD5 failed");
      return null;
    }
  }

  public String getAndroidIdSha1() {
    try {
      String id = getAndroidId();
      // Same flow as the MD5 version; SHA-1 gives 20 bytes, which toHex turns into 40 hex
      // characters.
      if (id != null && !id.isEmpty()) {
        MessageDigest md = MessageDigest.getInstance("SHA1");
        md.update(id.getBytes());
        return toHex(md.digest());
      }
      return id;
    } catch (Exception e) {
      Logger.error("VponDevice", "getAndroidIdSha1 failed");
      return null;
    }
  }

  public String getMacAddress() {
    String macAddress = getWifiMacAddress();

    Logger.debug("VponDevice", "mac : " + macAddress);
    // Strips colons and upper-cases the letters, so aa:bb:cc:dd:ee:ff becomes AABBCCDDEEFF; null
    // becomes an empty string.
    macAddress = (macAddress != null) ? macAddress.replaceAll(":", "").toUpperCase() : "";

    return macAddress;
  }

  @SuppressLint("MissingPermission")
  public String getWifiMacAddress() {
    // Needs both the Wi-Fi state and network state permissions, and also needs the network type
    // from ConfigStore to be Wi-Fi.
    if (!this.locationScorer.hasWifiStatePermission()
            || !this.locationScorer.hasNetworkStatePermission()
            || this.wifiManager == null) {
      return "";
    }

    if (ConfigStore.getInstance(this.contextRef.get()).getNetworkType() != ConfigStore.wifiType) {
      return "";
    }

    try {
      int ipAddress = this.wifiManager.getConnectionInfo().getIpAddress();
      if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
        ipAddress = Integer.reverseBytes(ipAddress);
      }

      // toByteArray gives the minimal two's-complement form, so an address whose first octet is 0
      // yields fewer than four bytes; getByAddress then throws and the catch returns an empty
      // string.
      byte[] ipBytes = BigInteger.valueOf(ipAddress).toByteArray();

      InetAddress addr = InetAddress.getByAddress(ipBytes);
      ArrayList<String> nameAndMac = getMacAddresses(addr);

      // Index 1 holds the first matching interface's MAC. If nothing matched, the list is empty,
      // get throws, and the catch returns an empty string.
      return nameAndMac.get(1);
    } catch (Exception e) {
      return "";
    }
  }

  public boolean isLimitAdTracking() {
    // Tracking counts as limited until the provider reports it has finished.
    if (this.provider.isFinished()) {
      return this.provider.getFormat().isLimitAdTrackingEnabled();
    }
    return true;
  }

  @SuppressLint("MissingPermission")
  public JSONObject getAccounts() {
    if (!this.locationScorer.hasAccountsPermission()) {
      return null;
    }

    if (this.accountManager == null) {
      return null;
    }

    JSONObject accountsJson = new JSONObject();
    if (this.accountManager != null) {
      for (Account account : this.accountManager.getAccounts()) {
        try {
          // Keyed by account type, so a second account of the same type overwrites the first one's
          // name.
          accountsJson.putOpt(account.type, account.name);
        } catch (JSONException ignored) {
        }
      }
    }
    return accountsJson;
  }

  public String getAdIdentifier() {
    return this.provider.getUrl();
  }

  public String getAdTrackingId() {
    return this.provider.getFormat().getAdvertisingId();
  }

  public void refreshAdId() {
    if ((!this.provider.isFinished()) || (this.provider.isValid())) {
      this.provider.getId();
    }
  }

  public String getLimitState() {
    return this.provider.getClickUrl();
  }

  public String getAdIdSource() {
    return this.provider.getImpressionUrl();
  }

  public void refreshLimitState() {
    if ((!this.provider.isMuted())
            || (!this.provider.isReady())
            || (this.provider.isExpired())) {
      this.provider.play();
    }
  }

  public int getVersionCode() {
    try {
      PackageInfo pi = this.contextRef.get().getPackageManager().getPackageInfo(getPackageName(), 0);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // The long code carries versionCodeMajor in its upper 32 bits; the int cast keeps only the
        // lower 32 bits, which hold versionCode.
        return (int) pi.getLongVersionCode();
      }

      return pi.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
    }
    // 0 when the package lookup fails.
    return 0;
  }

  @SuppressLint("HandlerLeak")
  public String startPhoneStateListening() {
    // The returned value is read before the new thread can register, so the first call returns the
    // value stored so far, initially NETWORK_TYPE_UNKNOWN; later calls see any update.
    if (this.telephonyManager != null
            && this.locationScorer.hasPhoneStatePermission()
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      new Thread(
              new Runnable() {
                @Override
                public void run() {
                  telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                  // Looper.loop blocks and nothing here quits it, so the thread each call starts
                  // keeps running after the listener has unregistered itself.
                  Looper.prepare();
                  telephonyManager.listen(
                          phoneStateListener, PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED);
                  Looper.loop();
                }
              })
              .start();
    }

    return String.valueOf(networkType);
  }

  @SuppressLint({"MissingPermission", "HardwareIds"})
  public String getDeviceImei() {
    if (this.locationScorer.hasPhoneStatePermission() && this.telephonyManager != null) {
      int phoneType = this.telephonyManager.getPhoneType();

      // Identifiers are read only below Android 10. Below O, getDeviceId serves every phone type;
      // on O and P only GSM and CDMA phones return a value, and everything else gets an empty
      // string.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
          return this.telephonyManager.getDeviceId();
        }
        if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
          return this.telephonyManager.getImei();
        }
        if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
          return this.telephonyManager.getMeid();
        }
      }
    }

    return "";
  }

  public String getEmptyUuid() {
    return "00000000-0000-0000-0000-000000000000";
  }

  public final boolean startsWithAny(String text, List<String> prefixes) {
    // A null prefix list excludes nothing; otherwise the loop stops at the first prefix that
    // matches.
    if (prefixes == null) {
      return false;
    }

    boolean isStartWith = false;
    for (int i = 0; i < prefixes.size(); i++) {
      if (text.startsWith(prefixes.get(i))) {
        isStartWith = true;
        break;
      }
    }

    return isStartWith;
  }

  /**
   * Walks every interface and address looking for addr, appending the interface's display name and
   * then its MAC for each match.
   */
  public final ArrayList<String> getMacAddresses(InetAddress addr) {
    ArrayList<String> nameAndMac = new ArrayList<String>();

    try {
      Iterator<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator();

      while (interfaces.hasNext()) {
        NetworkInterface networkInterface = interfaces.next();
        Iterator<InetAddress> addresses = Collections.list(networkInterface.getInetAddresses()).iterator();

        while (addresses.hasNext()) {
          InetAddress address = addresses.next();
          if (address.equals(addr)) {
            byte[] hardwareAddress = networkInterface.getHardwareAddress();

            if (hardwareAddress == null) {
              // Interfaces without a hardware address are skipped, so they add no entries.
              continue;
            }

            StringBuilder buffer = new StringBuilder();
            for (byte octet : hardwareAddress) {
              int intValue = octet & 0xFF;
              // Dividing by 10 pads only the values 0 to 9. Values 10 to 15 (a to f) come out as
              // one digit, e.g. 0x0b gives b, which is why the length check below exists.
              if (intValue / 10 == 0) {
                buffer.append("0").append(Integer.toHexString(intValue)).append(":");
              } else {
                buffer.append(Integer.toHexString(intValue)).append(":");
              }
            }

            if (buffer.length() > 0) {
              // Removes the trailing colon left by the loop.
              buffer.deleteCharAt(buffer.length() - 1);
            }

            nameAndMac.add(networkInterface.getDisplayName());

            String mac = buffer.toString();
            // Six two-digit octets plus five colons make 17 characters; any other length is
            // re-padded by formatMac.
            if (buffer.toString().length() != 17) {
              mac = formatMac(buffer.toString());
            }

            nameAndMac.add(mac);

            // This break leaves only the address loop, so later interfaces holding the same
            // address append more name and MAC pairs after the first.
            break;
          }
        }
      }
    } catch (Exception ignored) {
    }

    return nameAndMac;
  }

  public final String formatMac(String mac) {
    ArrayList<String> output = new ArrayList<String>();

    if (mac.split(":").length > 0) {
      for (String s : mac.split(":")) {
        // Pads each one-digit group, so b:0c:1 becomes 0b:0c:01.
        if (s.length() == 1) {
          s = "0" + s;
        }
        output.add(s);
      }
    }

    return TextUtils.join(":", output);
  }
}
