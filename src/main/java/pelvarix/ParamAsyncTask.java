package pelvarix;

import java.util.HashSet;

import org.json.JSONObject;

/**
 * A JSON task that also carries request parameters, a set of tags and a timestamp.
 */
public abstract class ParamAsyncTask extends JsonAsyncTask {
    public final JSONObject params;
    public final long timestamp;
    public final HashSet<String> tagSet;

    public ParamAsyncTask(final JsonSource jsonSource, final HashSet<String> tags, final JSONObject params, final long timestamp){
        super(jsonSource);

        // The tags are copied, so later changes to the caller's set do not reach this task; a null
        // tags argument throws.
        tagSet = new HashSet<>(tags);
        this.params = params;
        this.timestamp = timestamp;
    }
}
