package pelvarix;

import android.text.TextUtils;

import java.util.HashSet;

import org.json.JSONObject;

public class SaveJsonTask extends ParamAsyncTask{

    public SaveJsonTask(
            JsonSource jsonSource,
            HashSet<String> tagSet,
            JSONObject params,
            long timeout
    ) {
        super(jsonSource, tagSet, params, timeout);
    }

    /**
     * Stores params in jsonSource and returns its text only when RectJson.isEqual reports a
     * difference. A null result means nothing changed.
     */
    @Override
    public String doInBackground(Object... objects) {

        JSONObject json = super.params;
        boolean same = RectJson.isEqual(json, jsonSource.getJson());

        if (!same) {
            jsonSource.setJson(json);
            return json.toString();
        }
        return null;
    }

    @Override
    public void onPostExecute(String data) {

        // An unchanged value notifies no sessions, but the base post-execute still runs, with
        // null.
        if (!TextUtils.isEmpty(data)){
            notifyOmidSessions(data);
        }

        super.onPostExecute(data);
    }

    public final void notifyOmidSessions(String data) {
        AdSessionRegistry reg = AdSessionRegistry.getInstance();
        if ( reg != null ) {
            for ( com.iab.omid.library.vpon.adsession.a ses: reg.getAllSessions()) {
                String id = ses.getAdSessionId();
                // Uses the same session filter as LoadJsonTask, but calls b instead of a.
                if (tagSet.contains(id)) {
                    ses.getAdSessionStatePublisher().b(data, timeout);
                }
            }
        }
    }
}
