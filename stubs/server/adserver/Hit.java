// Stand-in ad server (the real ad server is not available): one recorded request.
package adserver;

import java.util.Collections;
import java.util.Map;

public final class Hit {
    public final String method;
    public final String path;
    /** Raw query string, or null. */
    public final String query;
    /** Decoded query parameters; the last value wins. */
    public final Map<String, String> params;
    /** The request's Cookie header, or null. */
    public final String cookie;
    /** Decoded (gunzipped) request body text, "" for none. */
    public final String body;
    public final long time;

    Hit(String method, String path, String query, Map<String, String> params, String cookie, String body, long time) {
        this.method = method;
        this.path = path;
        this.query = query;
        this.params = Collections.unmodifiableMap(params);
        this.cookie = cookie;
        this.body = body;
        this.time = time;
    }

    @Override
    public String toString() {
        return "[stand-in] " + method + " " + path + (query == null ? "" : "?" + query)
                + (body.isEmpty() ? "" : " " + body);
    }
}
