/*
 * Compares two JSONObjects by their top-level keys, treating two values as equal when their
 * getString texts match.
 */
package com.teldevo.support.utils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

    private JSONUtils() {
    }

    /**
     * Equal when both sizes match and every lhs key exists in rhs with the same string value;
     * nested values compare by their text, and any JSONException makes the result false.
     */
    public static boolean isEqual(JSONObject lhs, JSONObject rhs) {
        if (lhs == rhs) {
            return true;
        }

        if (lhs == null || rhs == null) {
            return false;
        }

        if (lhs.length() != rhs.length()) {
            return false;
        }

        Iterator<String> keys = lhs.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                if (!rhs.has(key)
                        || !lhs.getString(key).equals(rhs.getString(key))) {
                    return false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }
}
