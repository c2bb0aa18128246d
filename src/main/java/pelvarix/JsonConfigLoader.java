/*
 * Queues save, load and clear jobs on a serial executor, handing each task this loader so the task
 * can read or replace the shared JSON object through getJson and setJson. The loader itself does
 * no work on the JSON; it only enqueues tasks and holds the current object for them.
 */
package pelvarix;

import androidx.annotation.VisibleForTesting;

import java.util.HashSet;

import org.json.JSONObject;

public class JsonConfigLoader implements JsonAsyncTask.JsonSource {
	public final SerialTaskExecutor executor;
	public JSONObject json;

	public JsonConfigLoader(final SerialTaskExecutor executor) {
		super();
		this.executor = executor;
	}

	public void scheduleSave(final JSONObject jsonObj,
			final HashSet<String> zones, final long timestamp) {
		executor.enqueue(new SaveJsonTask(this, zones, jsonObj, timestamp));
	}

	public void scheduleLoad(final JSONObject jsonObj,
			final HashSet<String> zones, final long timestamp) {
		executor.enqueue(new LoadJsonTask(this, zones, jsonObj, timestamp));
	}

	public void scheduleClear() {
		executor.enqueue(new ClearJsonTask(this));
	}

	@Override
	@VisibleForTesting
	public JSONObject getJson() {
		return this.json;
	}

	@Override
	@VisibleForTesting
	public void setJson(JSONObject json) {
		this.json = json;
	}

}
