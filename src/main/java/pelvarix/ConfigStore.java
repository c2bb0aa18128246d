package pelvarix;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * The helper of Wifi scanner adn Cell Info.
 */
public final class ConfigStore extends LocationProviderBase {

    /**
     * The same string names both the SharedPreferences file and the key inside it. The stored
     * value is the time in milliseconds when a scan last led to a detection task, and
     * startScanNearbyWifi uses it to limit how often scans run.
     */
    private static final String LAST_TIME_MARK_KEY = "_vpon_wifi_last_check_time";

    public static ConfigStore instance = null;

    /**
     * Get singleton instance of ConfigStore.
     *
     * @param context The context used to obtain system services.
     */
    public static ConfigStore getInstance(Context context) {
        // The lazy singleton is not synchronized. The context from the first call is kept, and
        // context arguments on later calls are ignored.
        if (instance == null) {
            instance = new ConfigStore(context);
        }
        return instance;
    }

    public static int wanType = 1;
    public static String wanLabel = "wan";
    public static String wifiLabel = "wifi";
    public static int wifiType = 0;
    public static int unknownNetworkType = -1;

    public static int cellId = -1;
    public static int lac = -1;
    public TelephonyManager telephonyManager;
    public ConnectivityManager connectivityManager;

    public WifiManager wifiManager;
    public BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        public void onReceive(Context c, Intent intent) {
            List<ScanResult> scanResults = wifiManager.getScanResults();
            int wifiCount = scanResults.size();
            Logger.verbose("VponNetwork-ScanWifi", "[wireless] scan finish Wifi Count:" + wifiCount);
            List<HashMap<String, String>> regionalEnvWiFis = Collections.synchronizedList(new ArrayList<HashMap<String, String>>());

            for(int i =0; i< wifiCount; i++){
                HashMap<String, String> aWifi = new HashMap<String, String>();
                // Networks with an empty SSID are left out, so they never count toward the
                // comparison with the previous scan.
                if (!scanResults.get(i).SSID.equals("")) {
                    aWifi.put("wifi_ssid", scanResults.get(i).SSID);
                    aWifi.put("wifi_bssid", scanResults.get(i).BSSID);
                    // With 4 levels the bucket is 0 to 3. The raw dBm value is also kept because
                    // the sort uses it.
                    aWifi.put("wifi_level", Integer.toString(WifiManager.calculateSignalLevel(scanResults.get(i).level,4)));
                    aWifi.put("wifi_raw_level", Integer.toString(scanResults.get(i).level));
                    regionalEnvWiFis.add(aWifi);
                }
            }
            // Sorts strongest first by raw level. For example, -40 and -70 give -(-40 - -70) =
            // -30, so -40 comes first. This matters because isNewWifiEnv and cacheWifiBssids look
            // only at the first maxWifiCount entries, so they always compare the strongest access
            // points.
            Collections.sort(regionalEnvWiFis, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareByLevel((HashMap<String, String>) o1, (HashMap<String, String>) o2);
                }

                public int compareByLevel(HashMap<String, String> mapA, HashMap<String, String> mapB) {
                    return -(Integer.parseInt(mapA.get("wifi_raw_level")) - Integer.parseInt(mapB.get("wifi_raw_level")));
                }
            });

            // A scan of the same environment also ends the scan, so startScanNearbyWifi can start
            // another one.
            if (!isNewWifiEnv(regionalEnvWiFis)) {
                Logger.verbose("VponNetwork-ScanWifi", "[wireless] isNewEnvWiFis(regionalEnvWiFis) return false.");
                stopWifiScan();
                return;
            }

            // The timestamp is written only when a new environment is accepted. Only then does the
            // 5-hour throttle in startScanNearbyWifi restart.
            contextRef.get().getSharedPreferences(LAST_TIME_MARK_KEY, Context.MODE_PRIVATE)
                    .edit().putLong(LAST_TIME_MARK_KEY, System.currentTimeMillis())
                    .apply();
            // Unregistering before the task starts means that one accepted scan starts exactly one
            // detection task.
            stopWifiScan();
            EnvWifiDetectionTask envWifiDetectTask = new EnvWifiDetectionTask(contextRef.get(), regionalEnvWiFis);
            envWifiDetectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    /**
     * Holds the BSSIDs of up to maxWifiCount of the strongest networks from the last handled scan.
     * An empty list means there is nothing to compare against yet.
     */
    public List<String> prevWifiBssids = Collections.synchronizedList(new ArrayList<String>());
    public static boolean scanPending = false;
    public static int maxWifiCount = 10;
    /**
     * With these values a scan counts as a new environment when fewer than 5 of its strongest 10
     * BSSIDs were seen last time.
     */
    public static int minSharedWifiCount = 5;
    public IntentFilter scanFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

    public ConfigStore(Context context) {
        contextRef = new WeakReference<>(context);
        locationScorer = new LocationScorer(contextRef.get());
        telephonyManager = (TelephonyManager) contextRef.get().getSystemService(Context.TELEPHONY_SERVICE);
        connectivityManager = (ConnectivityManager) contextRef.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager) contextRef.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Start scanning nearby Wi-Fi.
     */
    @SuppressLint("MissingPermission")
    public void startScanNearbyWifi() {
        // The default of 0 means the first scan is never held back by the throttle.
        long lastTimeMark = contextRef.get().getSharedPreferences(LAST_TIME_MARK_KEY, Context.MODE_PRIVATE)
                .getLong(LAST_TIME_MARK_KEY, 0);

        Logger.verbose("VponNetwork", "lastTimeMark : " + lastTimeMark);
        if (locationScorer.hasChangeWifiPermission() && locationScorer.hasWifiStatePermission()) {
            // Both CHANGE_WIFI_STATE and ACCESS_WIFI_STATE must be obtained!
            int permissionBits = locationScorer.getLocationPermissionBits();
            // ACCESS_COARSE_LOCATION must be obtained!
            if (permissionBits < 1) {
                Logger.verbose("VponNetwork", "startScanNearbyWifi.no permission-ACCESS_COARSE_LOCATION");
                return;
            }
            if (getSdkVersion() >= Build.VERSION_CODES.Q) {
                // ACCESS_FINE_LOCATION must be obtained!
                if (permissionBits <= 2) {
                    Logger.verbose("VponNetwork", "startScanNearbyWifi.no permission-ACCESS_FINE_LOCATION");
                    return;
                }
            }

            // 5 * 60 * 60 * 1000 = 18,000,000 ms, which is 5 hours.
            if (System.currentTimeMillis() - lastTimeMark < 5 * 60 * 60 * 1000) {
                return;
            }
            // scanPending is static, so the receiver is registered at most once for all callers.
            if (!scanPending) {
                contextRef.get().registerReceiver(scanReceiver, scanFilter);
                scanPending = true;
                wifiManager.startScan();
            }
        } else {
            Logger.verbose("VponNetwork", "no permissions-CHANGE_WIFI_STATE");
        }
    }

    public void stopWifiScan() {
        // If the context has already been collected, the flag is left set.
        if (scanPending && contextRef.get() != null) {
            try {
                contextRef.get().unregisterReceiver(scanReceiver);
            } catch (Exception e) {
                // This can happen if the Wi-Fi scanner is never
                // initiated or if the BroadcastReceiver is already
                // unregistered.
            }
            scanPending = false;
        }
    }

    /**
     * Get type of current network connection.
     */
    @SuppressLint("MissingPermission")
    public int getNetworkType() {
        // Returns -1 when there is no ConnectivityManager or no active network.
        int type = unknownNetworkType;
        ConnectivityManager cm = connectivityManager;
        if (cm != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network activeNetwork = cm.getActiveNetwork();
                NetworkCapabilities nc = (activeNetwork == null) ? null : cm.getNetworkCapabilities(activeNetwork);
                // Every transport other than Wi-Fi is reported as wanType.
                type = (nc == null) ? unknownNetworkType
                        : (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? wifiType : wanType);
            } else {
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                type = (networkInfo == null) ? unknownNetworkType
                        : (networkInfo.getType() != ConnectivityManager.TYPE_WIFI ? wanType : wifiType);
            }
        }
        return type;
    }

    /**
     * Get display string of network connection type.
     */
    public String getNetworkTypeName() {
        // An unknown type (-1) is also labelled "wan".
        return (getNetworkType() == wifiType) ? wifiLabel : wanLabel;
    }

    /**
     * Get type of current cellular network.
     */
    @SuppressLint("MissingPermission")
    public int getCellNetworkType() {
        if (locationScorer.hasPhoneStatePermission() && telephonyManager != null) {
            // Uses getNetworkType up to Q and getDataNetworkType after that. Without permission it
            // returns NETWORK_TYPE_UNKNOWN.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                return telephonyManager.getNetworkType();
            } else {
                return telephonyManager.getDataNetworkType();
            }
        } else {
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
    }

    /**
     * Get name of current mobile operator.
     */
    public String getOperatorName() {
        if (telephonyManager != null) {
            return telephonyManager.getNetworkOperatorName();
        } else {
            return "";
        }
    }

    /**
     * Get Mobile Country Code of current PLMN operator, or related to SIM.
     *
     * @param networkType Either"_vpon_operator_sim" or "_vpon_operator_network".
     */
    public String getMcc(String networkType) {
        return extractMcc(getOperatorFor(networkType));
    }

    /**
     * Get Mobile Network Code of current PLMN operator, or related to SIM.
     *
     * @param networkType Either"_vpon_operator_sim" or "_vpon_operator_network".
     */
    public String getMnc(String networkType) {
        return extractMnc(getOperatorFor(networkType));
    }

    /**
     * Get cell id of current mobile network.
     */
    @SuppressLint("MissingPermission")
    public int getCellId() {
        // Requires a permission value of at least 2. Otherwise it returns the static default of
        // -1. The first registered cell of a handled type wins, and registered cells of other
        // types are skipped. For CDMA the base station id is used as the cell id.
        if (2 <= locationScorer.getLocationPermissionBits() && telephonyManager != null) {
            int retCid = cellId;

            //get cell info from all the cell
            final List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo();
            if (cellInfoList != null) {
                for (final CellInfo info : cellInfoList) {
                    // Only the registered cell is used.
                    if (info.isRegistered()) {
                        if (info instanceof CellInfoGsm) {
                            retCid = ((CellInfoGsm) info).getCellIdentity().getCid();
                            break;
                        } else if (info instanceof CellInfoCdma) {
                            retCid = ((CellInfoCdma) info).getCellIdentity().getBasestationId();
                            break;
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && info instanceof CellInfoWcdma) {
                            retCid = ((CellInfoWcdma) info).getCellIdentity().getCid();
                            break;
                        } else if (info instanceof CellInfoLte) {
                            retCid = ((CellInfoLte) info).getCellIdentity().getCi();
                            break;
                        }
                    }
                }
            }
            return retCid;
        }
        return cellId;
    }

    /**
     * Get location area code of current mobile network.
     */
    @SuppressLint("MissingPermission")
    public int getLac() {
        // Requires a permission value of at least 2, falling back to -1 otherwise. Before O the
        // legacy cell location is used. From O the first registered cell of a handled type
        // supplies the value: LTE gives its tracking area code, CDMA gives its base station id,
        // and TD-SCDMA is read only on Q and later.
        if (2 <= locationScorer.getLocationPermissionBits() && telephonyManager != null) {
            int retLac = lac;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                CellLocation cellLocation = telephonyManager.getCellLocation();
                // A CDMA phone reports a CdmaCellLocation, which has no LAC.
                if (!(cellLocation instanceof GsmCellLocation)) return lac;
                retLac = ((GsmCellLocation) cellLocation).getLac();
                return retLac;
            } else {

                final List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo();
                if (cellInfoList == null) return lac;
                for (final CellInfo info : cellInfoList) {
                    // Only the registered cell is used.
                    if (info.isRegistered()) {
                        if (info instanceof CellInfoWcdma) {
                            Logger.verbose("VponNetwork", "cellInfo instanceof CellInfoWcdma");
                            retLac = ((CellInfoWcdma) info).getCellIdentity().getLac();
                            break;
                        } else if (info instanceof CellInfoCdma) {
                            Logger.verbose("VponNetwork", "cellInfo instanceof CellInfoCdma");
                            retLac = ((CellInfoCdma) info).getCellIdentity().getBasestationId();
                            break;
                        } else if (info instanceof CellInfoGsm) {
                            Logger.verbose("VponNetwork", "cellInfo instanceof CellInfoGsm");
                            retLac = ((CellInfoGsm) info).getCellIdentity().getLac();
                            break;
                        } else if (info instanceof CellInfoLte) {
                            Logger.verbose("VponNetwork", "cellInfo instanceof CellInfoLte");
                            retLac = ((CellInfoLte) info).getCellIdentity().getTac();
                            break;
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            if (info instanceof CellInfoTdscdma) {
                                Logger.verbose("VponNetwork", "cellInfo instanceof CellInfoTdscdma");
                                retLac = ((CellInfoTdscdma) info).getCellIdentity().getLac();
                                break;
                            }
                        }
                    }
                }
            }
            return retLac;
        }
        return lac;
    }

    /**
     * Get Wi-Fi information including BSSID and SSID,
     * which represent the router's MAC address and device name.
     */
    @SuppressLint("MissingPermission")
    public WifiInfo getWifiInfo() {
        WifiInfo wifiInfo = null;
        if (locationScorer.hasWifiStatePermission() && wifiManager != null) {
            // Returns null unless the active network is Wi-Fi.
            if (getNetworkType() == wifiType) {
                wifiInfo = wifiManager.getConnectionInfo();
            }
        }
        return wifiInfo;
    }

    /**
     * Check whether SIM card is ready for retrieving network status.
     */
    public boolean isSimReady() {
        if (telephonyManager != null) {
            return telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
        } else {
            return false;
        }
    }

    /**
     * Keeps the first maxWifiCount BSSIDs in list order, replacing the earlier cache.
     */
    public final void cacheWifiBssids(List<HashMap<String, String>> regionalEnvWiFis) {
        prevWifiBssids.clear();
        for (int i = 0; i < maxWifiCount; i++) {
            if (i >= regionalEnvWiFis.size()) {
                break;
            }
            String currentWifiBssid = regionalEnvWiFis.get(i).get("wifi_bssid");
            prevWifiBssids.add(currentWifiBssid);
        }
    }

    /**
     * When the cache is empty, this call seeds it and reports a new environment. The cache is
     * refreshed whatever the result. For example, if 4 of the current top 10 were cached before, 4
     * < 5 and the result is true. A scan with no named networks leaves the cache empty, so the
     * next call also returns true.
     */
    public final boolean isNewWifiEnv(List<HashMap<String, String>> regionalEnvWiFis) {
        if (prevWifiBssids.size() == 0) {
            cacheWifiBssids(regionalEnvWiFis);
            return true;
        }

        int hitCnt = 0;
        for (int i = 0; i < maxWifiCount; i++) {
            if (i >= regionalEnvWiFis.size()) {
                break;
            }

            String currentWifiBssid = regionalEnvWiFis.get(i).get("wifi_bssid");

            if (prevWifiBssids.contains(currentWifiBssid)) {
                hitCnt += 1;
            }
        }
        //update again.
        cacheWifiBssids(regionalEnvWiFis);

        Logger.verbose("VponNetwork", "[wireless] mPrevWifiMacBuffer:" + prevWifiBssids.toString());

        if (hitCnt < minSharedWifiCount) {
            return true;
        }
        return false;
    }

    /**
     * telephonyManager must be non-null here. Any key other than the SIM one reads the network
     * operator.
     */
    public final String getOperatorFor(String key) {
        switch (key) {
            case "_vpon_operator_sim":
                return telephonyManager.getSimOperator();
            case "_vpon_operator_network":
            default:
                return telephonyManager.getNetworkOperator();
        }
    }

    /**
     * The MCC is the first three digits, and the string must be longer than 3. For example,
     * "46692" gives "466" and "92", while "" or "466" give "" for both.
     */
    public final String extractMcc(String mccmnc) {
        return mccmnc.length() > 3 ? mccmnc.substring(0, 3) : "";
    }

    public final String extractMnc(String mccmnc) {
        return mccmnc.length() > 3 ? mccmnc.substring(3) : "";
    }


}
