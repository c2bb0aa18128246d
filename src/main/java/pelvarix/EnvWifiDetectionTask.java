package pelvarix;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a new Wi-Fi environment (the strongest networks around the device) to the ad server.
 */
public class EnvWifiDetectionTask extends AsyncTask<Void, Void, Boolean> {
    public final WeakReference<Context> contextRef;
    public final List<HashMap<String, String>> wifis;

    public EnvWifiDetectionTask(Context context, List<HashMap<String, String>> wifis) {
        // A weak reference keeps the task from holding the context alive. A context that is
        // already gone ends the task with false.
        this.contextRef = new WeakReference<>(context);
        this.wifis = wifis;
    }

    @Override
    public Boolean doInBackground(Void... params) {
        Context context = contextRef.get();
        if (context == null) {
            return false;
        }
        try {
            JSONArray list = new JSONArray();
            // The list is locked while it is copied, so writers that lock it as well cannot change
            // it during iteration.
            synchronized (wifis) {
                for (HashMap<String, String> wifi : wifis) {
                    list.put(new JSONObject(wifi));
                }
            }
            DeviceInfo deviceInfo = DeviceInfo.getInstance(context);
            String guid = GuidStore.loadGuid();
            JSONObject payload = new JSONObject()
                    .put("guid", guid == null ? "" : guid)
                    .put("advertising_id", deviceInfo.getAdTrackingId())
                    .put("package", deviceInfo.getPackageName())
                    .put("wifi", list);
            int code = HttpClientFactory.create(BaseWebView.buildUserAgent(context))
                    .post(HttpClientFactory.serverUrl() + "/api/wifi", payload.toString()).code();
            Logger.debug("EnvWifiDetectionTask", "wifi environment posted : " + code);
            // Only 200 counts as posted; any other status, 2xx included, is a failure.
            return code == 200;
        } catch (IOException | JSONException | GeneralSecurityException e) {
            Logger.warn("EnvWifiDetectionTask", "wifi environment not posted", e);
            return false;
        }
    }
}
