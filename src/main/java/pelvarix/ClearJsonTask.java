package pelvarix;

/**
 * Drops the stored JSON, in its turn on the serial executor.
 */
public class ClearJsonTask extends JsonAsyncTask {

    public ClearJsonTask(JsonSource jsonSource) {
        super(jsonSource);
    }

    @Override
    public String doInBackground(Object... objects) {
        // Setting null drops the stored JSON; the task has no result.
        jsonSource.setJson(null);
        return null;
    }
}
