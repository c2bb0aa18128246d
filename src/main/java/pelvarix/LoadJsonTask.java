package pelvarix;

import java.util.HashSet;

import org.json.JSONObject;

/**
 * Sends the given JSON every time, unlike SaveJsonTask, which only sends a changed value.
 */
public class LoadJsonTask extends ParamAsyncTask{
    public LoadJsonTask(
            JsonSource jsonSource,
            HashSet<String> tagSet,
            JSONObject params,
            long timeout
    ) {
        super(jsonSource, tagSet, params, timeout);
    }

    @Override
    public String doInBackground(Object... objects) {
        JSONObject json = super.params;

        return json.toString();
    }

    @Override
    public void onPostExecute(String sjson) {
        // Ad sessions are notified before the base class post-execute handling runs.
        notifyOmidSessions(sjson);
        super.onPostExecute(sjson);
    }

    public final void notifyOmidSessions(String sjson) {
        AdSessionRegistry reg = AdSessionRegistry.getInstance();
        if ( reg != null ) {
            for ( com.iab.omid.library.vpon.adsession.a ses: reg.getAllSessions()) {
                String id = ses.getAdSessionId();
                // Only sessions whose id is in tagSet get the data, together with the task
                // timeout.
                if (tagSet.contains(id)) {
                    ses.getAdSessionStatePublisher().a(sjson, timeout);
                }
            }
        }
    }
}
