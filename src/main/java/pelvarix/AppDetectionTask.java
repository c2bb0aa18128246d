package pelvarix;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the encrypted list of detected packages to the ad's detection URL and records the time of
 * the last success.
 */
public class AppDetectionTask extends AsyncTask<Void, Void, Void> {
    public String userAgent;
    public String url;
    public List<String> packages;
    public long sessionId;
    public long sequence;
    public String advertisingId;
    public boolean limitAdTracking;
    public String encryptionKey;

    public WeakReference<Context> contextRef;

    public AppDetectionTask(Context context, long sessionId, long sequence, AdData adData, List<String> packages,
                            String advertisingId, boolean limitAdTracking, String encryptionKey) {
        this.url = adData.getAppDetectionUrl();
        this.userAgent = BaseWebView.buildUserAgent(context);
        this.packages = packages;
        this.sessionId = sessionId;
        this.sequence = sequence;
        this.advertisingId = advertisingId;
        this.limitAdTracking = limitAdTracking;
        this.contextRef = new WeakReference<>(context);
        this.encryptionKey = encryptionKey;
    }

    @Override
    public Void doInBackground(Void... param) {
        // Nothing is sent once the context has been collected.
        Context context = contextRef.get();
        if (context == null) {
            return null;
        }
        SharedPreferences sharedPref = context.getSharedPreferences("_vpon_app_detection", Context.MODE_PRIVATE);
        // Read here but never used in this method; only a 200 response writes a new value.
        long lastCheckedTime = sharedPref.getLong("_vpon_last_check_time", 0);

        HttpURLConnection conn = null;
        try {
            URL detectionUrl = new URL(this.url);
            conn = (HttpURLConnection) detectionUrl.openConnection();
            conn.setRequestMethod("POST");
            // 3 s limits for both connect and read keep a slow server from holding the background
            // thread for long.
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setRequestProperty("User-Agent", this.userAgent);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.connect();

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            HashMap<String, String> params = buildParams(sessionId, sequence, packages);
            writer.write(encryptPayload(params));
            writer.flush();
            writer.close();
            os.close();

            int responseCode = conn.getResponseCode();
            // Only a 200 response updates the last check time; other codes are logged, and IO
            // errors are dropped silently.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                Logger.debug("VponAppDetectionAsyncTask", "send app detection information, Success.");
                sharedPref.edit().putLong("_vpon_last_check_time", System.currentTimeMillis()).apply();
            } else {
                Logger.warn("VponAppDetectionAsyncTask", "send app detection information, Fail.");
            }
        } catch (IOException ex) {
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    /**
     * Joins with ';' and no trailing separator: ["a","b"] becomes "a;b", and an empty list gives
     * "".
     */
    public final String joinPackages(List<String> list) {
        int packagesCount = list.size();
        StringBuilder sb = new StringBuilder();
        boolean isLast = false;
        for (int i = 0; i < list.size(); i++) {
            sb.append(list.get(i));

            if (i == packagesCount - 1) {
                isLast = true;
            }

            if (!isLast) {
                sb.append(";");
            }

        }
        return sb.toString();
    }

    public final HashMap<String, String> buildParams(Long sessionId, Long sequence, List<String> packages) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("ver", "1");
        // An absent guid is sent as an empty string rather than left out of the map.
        params.put("Pelvarix-Guid", GuidStore.loadGuid() == null ? "" : GuidStore.loadGuid());
        params.put("Pelvarix-Sid", Long.toString(sessionId));
        params.put("Pelvarix-Seq", Long.toString(sequence));
        params.put("type", "inst");
        params.put("advertising_id", this.advertisingId);
        params.put("limit_ad_tracking", String.valueOf(this.limitAdTracking));
        params.put("pkg", joinPackages(packages));
        params.put("inst", "1");
        // The package id is left out when the context has already been collected.
        if (contextRef.get() != null) {
            params.put("android_package_id", DeviceInfo.getInstance(contextRef.get()).getPackageName());
        }
        return params;
    }

    /**
     * A JSON failure leaves the object partly filled; an encryption failure returns "", which is
     * then sent as the body.
     */
    public final String encryptPayload(HashMap<String, String> params) {
        JSONObject jsonObject = new JSONObject();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                jsonObject.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
        }
        Logger.verbose("VponAppDetectionAsyncTask", "jsonObject : " + jsonObject.toString());
        try {
            return AesEncryptor.encrypt(this.encryptionKey, jsonObject.toString());
        } catch (NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException
                | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException e) {
            return "";
        }
    }

}
