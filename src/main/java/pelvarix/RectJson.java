package pelvarix;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A view's geometry as JSON ({x, y, width, height}), and the equality the JSON tasks use.
 */
public final class RectJson {

    public static JSONObject build(int x, int y, int width, int height) {
        JSONObject json = new JSONObject();
        try {
            // The names are fixed and the values are ints, so the catch is not reached.
            json.put("x", x).put("y", y).put("width", width).put("height", height);
        } catch (JSONException ignored) {
        }
        return json;
    }

    /**
     * Two nulls are equal; otherwise the JSON texts must match.
     */
    public static boolean isEqual(JSONObject first, JSONObject second) {
        if (first == null || second == null) {
            return first == second;
        }
        // The text follows insertion order, so the same fields put in a different order compare
        // unequal.
        return first.toString().equals(second.toString());
    }
}
