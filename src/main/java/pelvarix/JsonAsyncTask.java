/*
 * AsyncTask base that holds a JsonSource and, once it finishes on the main thread, reports itself
 * to a TaskListener; SerialTaskExecutor uses that callback to start the next task. The string
 * result is not passed on to the listener.
 */
package pelvarix;

import android.os.AsyncTask;

import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

public abstract class JsonAsyncTask extends AsyncTask<Object, Void, String>{

    public interface TaskListener{
        void onTaskFinished(JsonAsyncTask task);
    }
    public interface JsonSource {
        JSONObject getJson();
        void setJson(JSONObject json);
    }

    public final JsonSource jsonSource;
    public TaskListener listener;

    public JsonAsyncTask(final JsonSource jsonSource){
        super();
        this.jsonSource = jsonSource;
    }

    public void setListener(final TaskListener listener){
        this.listener = listener;
    }

    public void executeOn(final ThreadPoolExecutor executor){
        // Runs with no parameters on the given executor; an AsyncTask can be executed only once.
        executeOnExecutor(executor);
    }

    @Override
    public void onPostExecute(String result){
        if(listener != null){
            listener.onTaskFinished(this);
        }
    }
}
