/*
 * Moves the initial properties between android.os.Bundle and the bridge's maps. toBundle
 * normalises a source through JSON into a Bundle, storing nested objects as Bundles and arrays as
 * serialisable ArrayLists. toWritableMap reads that shape back: nested Bundles become maps, Lists
 * become arrays, and every other value goes to ReactMapFactory.putValue.
 */
package sh.lilith.lilithchat.react.util;

import android.os.Bundle;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Converts the initial properties of the React root view between Bundle and the bridge's maps.
 */
public class RnBundleConverter {
    public static WritableMap toWritableMap(Bundle bundle) {
        WritableMap map = ReactMapFactory.createMap();
        // A null bundle gives an empty map, never null.
        if (bundle == null) {
            return map;
        }
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof Bundle) {
                map.putMap(key, toWritableMap((Bundle) value));
            } else if (value instanceof List) {
                WritableArray array = ReactMapFactory.createArray();
                // List items are typed here: every Number, Integer included, becomes a double, and
                // items of any unknown type become their string.
                for (Object item : (List) value) {
                    if (item instanceof Bundle) {
                        array.pushMap(toWritableMap((Bundle) item));
                    } else if (item instanceof Number) {
                        array.pushDouble(((Number) item).doubleValue());
                    } else if (item instanceof Boolean) {
                        array.pushBoolean((Boolean) item);
                    } else if (item == null) {
                        array.pushNull();
                    } else {
                        array.pushString(item.toString());
                    }
                }
                map.putArray(key, array);
            } else {
                // Scalars go through putValue, so an int stays an int here, though inside a List
                // it would become a double.
                ReactMapFactory.putValue(map, key, value);
            }
        }
        return map;
    }

    /**
     * A Bundle of a JSONObject, a Map, a ReadableMap or a Bundle (null for anything else).
     */
    public static Bundle toBundle(Object source) {
        // A Bundle comes back as the same instance; null and unsupported types fall through to the
        // null at the end.
        try {
            if (source instanceof Bundle) {
                return (Bundle) source;
            } else if (source instanceof ReadableMap) {
                // A ReadableMap goes through toJsonObject, so a whole number such as 3 arrives as
                // 3L and is stored with putLong.
                return toBundle(JsonConverter.toJsonObject((ReadableMap) source));
            } else if (source instanceof Map) {
                return toBundle(new JSONObject((Map) source));
            } else if (source instanceof JSONObject) {
                JSONObject json = (JSONObject) source;
                Bundle bundle = new Bundle();
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    put(bundle, key, json.get(key));
                }
                return bundle;
            }
        } catch (JSONException e) {
            // Any JSON failure is printed and makes the result for the whole source null.
            e.printStackTrace();
        }
        return null;
    }

    private static void put(Bundle bundle, String key, Object value) throws JSONException {
        if (value instanceof JSONObject) {
            // Nested objects become nested Bundles through toBundle, which catches its own JSON
            // failures.
            bundle.putBundle(key, toBundle(value));
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList list = new ArrayList();
            for (int i = 0; i < array.length(); ++i) {
                Object item = array.get(i);
                // JSONObject items become Bundles and JSONObject.NULL becomes null; all other
                // items are added unchanged.
                list.add(item instanceof JSONObject ? toBundle(item) : item == JSONObject.NULL ? null : item);
            }
            bundle.putSerializable(key, list);
        } else if (value instanceof Boolean) {
            bundle.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            bundle.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            bundle.putLong(key, (Long) value);
        } else if (value instanceof Number) {
            bundle.putDouble(key, ((Number) value).doubleValue());
        } else if (value == JSONObject.NULL) {
            // The key is kept with a null String value, so containsKey still reports it.
            bundle.putString(key, null);
        } else {
            bundle.putString(key, value.toString());
        }
    }
}
