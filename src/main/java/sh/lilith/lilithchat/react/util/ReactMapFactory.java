/*
 * Creates the bridge maps and arrays that the converters fill, and puts arbitrary Java values into
 * a map with the typed setter that fits them. The fallback flag is static and shared by createMap
 * and createArray. The first Throwable from either one sets it, and from then on both skip the
 * native attempt for the rest of the process.
 */
package sh.lilith.lilithchat.react.util;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.react.MapConvertible;

/**
 * Makes the maps and arrays handed to JS. They are native maps where React Native's native library
 * is loaded; without it (no JS runtime) plain Java maps are made, so the callers still work.
 */
public class ReactMapFactory {
    /**
     * Starts false, is set only in the catch blocks below, and is never cleared.
     */
    private static boolean nativeUnavailable;

    public static WritableMap createMap() {
        if (!nativeUnavailable) {
            try {
                return Arguments.createMap();
            } catch (Throwable e) {
                // Catching Throwable lets Errors, not only Exceptions, switch both factories to
                // Java-only containers.
                nativeUnavailable = true;
            }
        }
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        if (!nativeUnavailable) {
            try {
                return Arguments.createArray();
            } catch (Throwable e) {
                nativeUnavailable = true;
            }
        }
        return new JavaOnlyArray();
    }

    /**
     * Puts value under key with the map type that fits it; JSON values become maps and arrays, and
     * any other object its string.
     */
    public static void putValue(WritableMap map, String key, Object value) {
        // The order of the checks matters: Integer is tested before Number so ints stay ints,
        // while Long, Float and Double all become doubles (5L is put as 5.0).
        if (value == null) {
            map.putNull(key);
        } else if (value instanceof Boolean) {
            map.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            map.putInt(key, (Integer) value);
        } else if (value instanceof Number) {
            map.putDouble(key, ((Number) value).doubleValue());
        } else if (value instanceof String) {
            map.putString(key, (String) value);
        } else if (value instanceof WritableMap) {
            map.putMap(key, (WritableMap) value);
        } else if (value instanceof WritableArray) {
            map.putArray(key, (WritableArray) value);
        } else if (value instanceof MapConvertible) {
            // A MapConvertible value is put as the map its own toMap returns.
            map.putMap(key, ((MapConvertible) value).toMap());
        } else if (value instanceof JSONObject || value instanceof JSONArray) {
            try {
                if (value instanceof JSONObject) {
                    map.putMap(key, JsonConverter.toWritableMap((JSONObject) value));
                } else {
                    map.putArray(key, JsonConverter.toWritableArray((JSONArray) value));
                }
            } catch (JSONException e) {
                // A JSON value that fails to convert leaves the key present with a null value
                // rather than dropping it.
                map.putNull(key);
            }
        } else {
            map.putString(key, value.toString());
        }
    }
}
