/*
 * Describes one cacheable endpoint and turns a call's positional arguments into a JSON body and a
 * cache key. Names and values pair up by index, so the order of the values must match the
 * constructor's names.
 */
package sh.lilith.lilithchat.lib.cache;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A cacheable API request: its path, how many seconds a response stays fresh and the names of
 * its parameters, which take the values a call passes in the same order.
 */
public class CacheRequest {
    private final String url;
    private final int duration;
    private final String[] paramNames;

    public CacheRequest(String url, int duration, String... paramNames) {
        this.url = url;
        this.duration = duration;
        this.paramNames = paramNames == null ? new String[0] : paramNames;
    }

    public String getUrl() {
        return url;
    }

    public int getDuration() {
        return duration;
    }

    /** The request body: each parameter name with its value. */
    public JSONObject getParams(Object... values) {
        JSONObject params = new JSONObject();
        // Stops at the shorter of names and values, so extra values are ignored and missing ones
        // leave their names out. Null values give an empty body, as does a null name array, which
        // the constructor turns into an empty one.
        for (int i = 0; i < paramNames.length && values != null && i < values.length; i++) {
            try {
                params.put(paramNames[i], values[i]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return params;
    }

    /** The cache key of one call: the path with its parameters. */
    public String buildKey(Object... values) {
        // For example, url "a" with the one name "id" and the value 5 gives the key a?{"id":5}.
        return url + "?" + getParams(values).toString();
    }
}
