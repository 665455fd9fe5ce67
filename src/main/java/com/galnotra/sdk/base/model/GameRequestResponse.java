/*
 * Parses one page of a request list into plain string maps. parse is the only place where fields
 * get set, and otherwise the instance is read only through its getters.
 */
package com.galnotra.sdk.base.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One page of the game requests a user received (/api/sdk/relation/get_requests): each request's fields as
 * strings, the page index and whether another page follows.
 */
public class GameRequestResponse implements Serializable {
    private final ArrayList<HashMap<String, String>> requests = new ArrayList<>();
    private int page;
    private boolean hasNext;

    /** Null for a null object; requests without fields are skipped. */
    public static GameRequestResponse parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        GameRequestResponse response = new GameRequestResponse();
        // Missing keys fall back to page 0 and hasNext false, so a bare {} parses to an empty
        // first page with no next page.
        response.page = json.optInt("page");
        response.hasNext = json.optBoolean("has_next");
        JSONArray array = json.optJSONArray("requests");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // Entries that are not objects, and empty objects, are skipped, so the list can be
            // shorter than the JSON array.
            if (item == null || item.length() == 0) {
                continue;
            }
            HashMap<String, String> request = new HashMap<>();
            for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Every value is stored as text: the number 3 becomes "3", and a nested object
                // becomes its JSON text.
                request.put(key, item.optString(key));
            }
            response.requests.add(request);
        }
        return response;
    }

    public List<? extends Map<String, String>> getRequests() {
        return requests;
    }

    public int getPage() {
        return page;
    }

    public boolean hasNext() {
        return hasNext;
    }
}
