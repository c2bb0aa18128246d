package pelvarix;

import android.content.Context;
import android.content.SharedPreferences;

import com.evrerio.pojo.SplashAdData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The splash metadata cache: one SplashAdData kept as JSON under a key of a preferences file.
 */
public class SplashDataCache implements AdMarker {
    public final SharedPreferences preferences;
    public final String key;
    public String description;

    public SplashDataCache(Context context, String name, String key) {
        // With a null context, preferences stay null: exists() and getAdData() report nothing, and
        // save() and delete() return false.
        this.preferences = context == null ? null : context.getSharedPreferences(name, Context.MODE_PRIVATE);
        this.key = key;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean exists() {
        return preferences != null && preferences.contains(key);
    }

    public boolean save(SplashAdData data) {
        try {
            // data must not be null. commit() writes at once and returns whether the write
            // succeeded.
            return preferences != null && preferences.edit().putString(key, data.toJson().toString()).commit();
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * The cached ad, or null when there is none or it can't be read.
     */
    public SplashAdData getAdData() {
        if (!exists()) {
            return null;
        }
        try {
            // A stored value that is not valid JSON is logged and gives null. It stays stored
            // until delete().
            return new SplashAdData().fromJson(new JSONObject(preferences.getString(key, "")));
        } catch (JSONException e) {
            Logger.error("SplashDataCache", "broken splash metadata", e);
            return null;
        }
    }

    public boolean delete() {
        // Removing a key that is absent still commits and returns the commit result.
        return preferences != null && preferences.edit().remove(key).commit();
    }
}
