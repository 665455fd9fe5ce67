/*
 * LogItem is an immutable value for one stored row: its id, type code, time and text. Builder
 * gathers a batch of items, reports their ids through getIds, and turns them into one JSON
 * payload. buildObject writes the device fields first, then the caller's extra entries, then the
 * logs array. Any extra entry whose key matches a device field replaces that field.
 */
package com.galnotra.sdk.logger;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One queued row of the log table (a log line, crash or report; its text is a JSON object).
 */
public class LogItem {
    private final long id;
    private final int type;
    private final long timeStamp;
    private final String text;

    public LogItem(long id, int type, long timeStamp, String text) {
        this.id = id;
        this.type = type;
        this.timeStamp = timeStamp;
        this.text = text;
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public String getText() {
        return text;
    }

    /**
     * The upload payload for a batch of rows: the extra arguments and the device's facts at the top level,
     * the rows (their JSON with "type" added) under "logs".
     */
    public static class Builder {
        private final Application application;
        /**
         * Keeps insertion order and duplicates. appendAll can be called several times to grow the
         * batch.
         */
        private final List<LogItem> items = new ArrayList<>();

        public Builder(Application application) {
            this.application = application;
        }

        public Builder appendAll(List<LogItem> list) {
            if (list != null) {
                items.addAll(list);
            }
            return this;
        }

        public Set<Long> getIds() {
            // LinkedHashSet drops repeated ids while keeping the order in which the items were
            // added.
            Set<Long> ids = new LinkedHashSet<>();
            for (LogItem item : items) {
                ids.add(item.getId());
            }
            return ids;
        }

        public JSONObject buildObject(Map<String, String> extra) {
            JSONObject object = new JSONObject();
            try {
                // Without an Application the payload has no device fields, only the extra entries
                // and logs.
                if (application != null) {
                    object.put("app_version", Info.getVersionName(application));
                    object.put("os_version", Info.getOSVersion());
                    object.put("device_model", Info.getDeviceModel());
                    object.put("net_type", Info.getNetworkType(application));
                }
                if (extra != null) {
                    for (Map.Entry<String, String> e : extra.entrySet()) {
                        // JSONObject.put replaces an existing key, so an extra entry named like a
                        // device field, such as "net_type", wins.
                        object.put(e.getKey(), e.getValue());
                    }
                }
                JSONArray logs = new JSONArray();
                for (LogItem item : items) {
                    JSONObject log;
                    try {
                        // Text that does not parse as a JSON object is kept whole as {"text":
                        // text}.
                        log = new JSONObject(item.getText());
                    } catch (JSONException e) {
                        log = new JSONObject().put("text", item.getText());
                    }
                    // An event row keeps its own type (the event's name).
                    logs.put(log.has("type") ? log : log.put("type", item.getType()));
                }
                // For example, two rows of type 1 with texts {"tag":"A","msg":"x"} and "plain"
                // become logs [{"tag":"A","msg":"x","type":1},{"text":"plain","type":1}].
                object.put("logs", logs);
            } catch (JSONException e) {
                // Any JSONException, for example from a null key in extra, turns the whole payload
                // into null rather than a partial one.
                return null;
            }
            return object;
        }

        public String buildString(Map<String, String> extra) {
            JSONObject object = buildObject(extra);
            // A failed build gives null here as well, instead of an exception.
            return object == null ? null : object.toString();
        }
    }
}
