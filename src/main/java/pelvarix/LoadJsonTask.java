/*
 * Turns the task's params JSON into text on the background thread, then on the result thread
 * passes that text and the task timestamp to the state publisher of each registered ad session
 * whose id is in tagSet. The base class's post-execute step runs after the sessions have been
 * notified.
 */
package pelvarix;

import java.util.HashSet;

import org.json.JSONObject;

public class LoadJsonTask extends ParamAsyncTask{
    public LoadJsonTask(
            JsonSource jsonSource,
            HashSet<String> tagSet,
            JSONObject params,
            long timestamp
    ) {
        super(jsonSource, tagSet, params, timestamp);
    }

    @Override
    public String doInBackground(Object... objects) {
        // This result is never null, because JSONObject.toString always returns text, so
        // onPostExecute needs no emptiness check.
        return super.params.toString();
    }

    @Override
    public void onPostExecute(String json) {
        notifyOmidSessions(json);
        super.onPostExecute(json);
    }

    public final void notifyOmidSessions(String json) {
        AdSessionRegistry registry = AdSessionRegistry.getInstance();
        if ( registry != null ) {
            for ( com.iab.omid.library.vpon.adsession.a session: registry.getAllSessions()) {
                String id = session.getAdSessionId();
                // Only sessions whose id is in tagSet get the data, together with the task
                // timestamp.
                if (tagSet.contains(id)) {
                    session.getAdSessionStatePublisher().a(json, timestamp);
                }
            }
        }
    }
}
