/*
 * Copies the task's params JSON into jsonSource only when RectJson reports it differs from what
 * jsonSource already holds. When it does, the new JSON text and the task timestamp go to the state
 * publisher of each registered ad session whose id is in tagSet. An unchanged value makes
 * doInBackground return null, so no session is notified, but the base post-execute step still
 * runs.
 */
package pelvarix;

import android.text.TextUtils;

import java.util.HashSet;

import org.json.JSONObject;

public class SaveJsonTask extends ParamAsyncTask{

    public SaveJsonTask(
            JsonSource jsonSource,
            HashSet<String> tagSet,
            JSONObject params,
            long timestamp
    ) {
        super(jsonSource, tagSet, params, timestamp);
    }

    @Override
    public String doInBackground(Object... objects) {

        JSONObject json = super.params;

        if (!RectJson.isEqual(json, jsonSource.getJson())) {
            jsonSource.setJson(json);
            return json.toString();
        }
        return null;
    }

    @Override
    public void onPostExecute(String data) {

        if (!TextUtils.isEmpty(data)){
            notifyOmidSessions(data);
        }

        super.onPostExecute(data);
    }

    public final void notifyOmidSessions(String data) {
        AdSessionRegistry registry = AdSessionRegistry.getInstance();
        if ( registry != null ) {
            for ( com.iab.omid.library.vpon.adsession.a session: registry.getAllSessions()) {
                String id = session.getAdSessionId();
                if (tagSet.contains(id)) {
                    // Save results go to the publisher's b method, while LoadJsonTask calls a with
                    // the same arguments.
                    session.getAdSessionStatePublisher().b(data, timestamp);
                }
            }
        }
    }
}
