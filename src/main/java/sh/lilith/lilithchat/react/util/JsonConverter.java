/*
 * Converts data in both directions between org.json values and React Native bridge collections,
 * walking each level and recursing into nested objects and arrays. Going from JSON to the bridge,
 * containers come from ReactMapFactory, so this also works without the native runtime. Object
 * entries are typed by ReactMapFactory.putValue, which calls back into this class for nested JSON.
 * Going from the bridge to JSON, each entry's reported type picks the getter, and every number
 * passes through toNumber.
 */
package sh.lilith.lilithchat.react.util;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Converts between JSON and the maps and arrays of the React Native bridge.
 */
public class JsonConverter {
    public static WritableMap toWritableMap(JSONObject json) throws JSONException {
        WritableMap map = ReactMapFactory.createMap();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            // JSONObject.NULL is turned into null first, so it lands as a bridge null rather than
            // as its string form.
            ReactMapFactory.putValue(map, key, value == JSONObject.NULL ? null : value);
        }
        return map;
    }

    /**
     * Array items are typed here, not by putValue: Integer stays an int, any other Number becomes
     * a double, and strings and unknown objects become their string, so [1, 2L, 2.5, "a"] gives
     * int 1, double 2.0, double 2.5 and "a".
     */
    public static WritableArray toWritableArray(JSONArray json) throws JSONException {
        WritableArray array = ReactMapFactory.createArray();
        for (int i = 0; i < json.length(); ++i) {
            Object value = json.get(i);
            if (value == null || value == JSONObject.NULL) {
                array.pushNull();
            } else if (value instanceof Boolean) {
                array.pushBoolean((Boolean) value);
            } else if (value instanceof Integer) {
                array.pushInt((Integer) value);
            } else if (value instanceof Number) {
                array.pushDouble(((Number) value).doubleValue());
            } else if (value instanceof JSONObject) {
                array.pushMap(toWritableMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                array.pushArray(toWritableArray((JSONArray) value));
            } else {
                array.pushString(value.toString());
            }
        }
        return array;
    }

    public static JSONObject toJsonObject(ReadableMap map) throws JSONException {
        JSONObject json = new JSONObject();
        ReadableMapKeySetIterator it = map.keySetIterator();
        while (it.hasNextKey()) {
            String key = it.nextKey();
            switch (map.getType(key)) {
                case Null:
                    json.put(key, JSONObject.NULL);
                    break;
                case Boolean:
                    json.put(key, map.getBoolean(key));
                    break;
                case Number:
                    // Because numbers go through toNumber, {n: 3, f: 2.5} becomes {"n": 3L, "f":
                    // 2.5}.
                    json.put(key, toNumber(map.getDouble(key)));
                    break;
                case String:
                    json.put(key, map.getString(key));
                    break;
                case Map:
                    json.put(key, toJsonObject(map.getMap(key)));
                    break;
                case Array:
                    json.put(key, toJsonArray(map.getArray(key)));
                    break;
            }
        }
        return json;
    }

    public static JSONArray toJsonArray(ReadableArray array) throws JSONException {
        JSONArray json = new JSONArray();
        for (int i = 0; i < array.size(); ++i) {
            // Uses the same typing as toJsonObject, index by index, so item order is kept.
            switch (array.getType(i)) {
                case Null:
                    json.put(JSONObject.NULL);
                    break;
                case Boolean:
                    json.put(array.getBoolean(i));
                    break;
                case Number:
                    json.put(toNumber(array.getDouble(i)));
                    break;
                case String:
                    json.put(array.getString(i));
                    break;
                case Map:
                    json.put(toJsonObject(array.getMap(i)));
                    break;
                case Array:
                    json.put(toJsonArray(array.getArray(i)));
                    break;
            }
        }
        return json;
    }

    /**
     * The plain values of the array (numbers as Long when whole, maps and arrays as JSON).
     */
    public static Object[] toObjectArray(ReadableArray array) {
        if (array == null) {
            return null;
        }
        JSONArray json;
        try {
            json = toJsonArray(array);
        } catch (JSONException e) {
            // A failed conversion also yields null, so callers get null both for no array and for
            // data that could not be converted.
            return null;
        }
        Object[] values = new Object[json.length()];
        for (int i = 0; i < values.length; ++i) {
            // JSONObject.NULL is mapped back to Java null; for example [1, 2.5, null, "a"] yields
            // 1L, 2.5, null and "a".
            values[i] = json.opt(i) == JSONObject.NULL ? null : json.opt(i);
        }
        return values;
    }

    // JS has only doubles: whole numbers go back as Long so ids keep their form
    private static Object toNumber(double d) {
        // Math.rint(d) equals d only for whole values, and 9.007199254740992E15 is 2^53, below
        // which every whole double fits a long exactly: 42.0 becomes 42L and 42.5 stays a double.
        // NaN fails the equality and infinities fail the bound, so both stay doubles.
        if (d == Math.rint(d) && Math.abs(d) < 9.007199254740992E15) {
            return (long) d;
        }
        return d;
    }
}
