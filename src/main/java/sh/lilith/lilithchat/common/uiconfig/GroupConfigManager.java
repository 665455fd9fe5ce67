/*
 * Fetches per-group UI layout settings, caches them by group id, and hands them to React Native as
 * writable maps and arrays. fetchGroupConfig stores each successful response under its group id,
 * posts an UPDATE_GROUP_UI_CONFIG event and then calls the optional callback. getConfig and
 * getAllConfigs read that cache, and every access to the cache map takes the manager's own lock.
 */
package sh.lilith.lilithchat.common.uiconfig;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import sh.lilith.lilithchat.common.cache.ApiRequests;
import sh.lilith.lilithchat.common.events.MessageDispatcher;
import sh.lilith.lilithchat.common.events.MessageEvent;
import sh.lilith.lilithchat.lib.cache.JsonResponseCallback;
import sh.lilith.lilithchat.react.MapConvertible;
import sh.lilith.lilithchat.react.util.ReactMapFactory;

public class GroupConfigManager {
    /**
     * Four position strings plus the id of the group they belong to; toMap renders them for the
     * React bridge under keys position1 to position4.
     */
    public static class GroupConfig implements MapConvertible {
        public long targetId;
        public String firstPosition;
        public String secondPosition;
        public String thirdPosition;
        public String fourthPosition;

        @Override
        public WritableMap toMap() {
            WritableMap map = ReactMapFactory.createMap();

            // When the factory cannot create a map, callers get null.
            if (map == null) {
                return null;
            }

            // The id goes out as a double, which holds it exactly only up to 2^53.
            map.putDouble("targetId", targetId);
            map.putString("position1", firstPosition);
            map.putString("position2", secondPosition);
            map.putString("position3", thirdPosition);
            map.putString("position4", fourthPosition);

            return map;
        }
    }

    private static class GroupConfigHolder {
        private static final GroupConfigManager INSTANCE = new GroupConfigManager();
    }

    public static final GroupConfigManager getInstance() {
        return GroupConfigHolder.INSTANCE;
    }

    /**
     * Group id to latest config; written only in the fetch callback and read under the same lock.
     */
    private Map<Long, GroupConfig> configs = new HashMap<>();

    public interface GroupConfigCallback {
        void onLoaded(GroupConfig groupConfig);
    }

    public void fetchGroupConfig(final long groupId, final GroupConfigCallback configCallback) {
        ApiRequests.fetchGroupConfig(groupId, false, new JsonResponseCallback<JSONObject>() {
            @Override
            public void onResponse(JSONObject value, boolean isInitial, int operationId, int code, String message) {
                GroupConfig outConfig = null;

                // A failure leaves any earlier config for the group in place; a later success for
                // the same group replaces it.
                if (code == 0) {
                    outConfig = new GroupConfig();

                    outConfig.firstPosition = value.optString("position1");
                    outConfig.secondPosition = value.optString("position2");
                    outConfig.thirdPosition = value.optString("position3");
                    outConfig.fourthPosition = value.optString("position4");
                    outConfig.targetId = groupId;

                    // The event is posted while the lock is held, so getConfig and getAllConfigs
                    // on other threads wait until the post returns.
                    synchronized (GroupConfigManager.this) {
                        configs.put(groupId, outConfig);

                        MessageDispatcher
                                .getInstance()
                                .post(MessageEvent.MessageType.UPDATE_GROUP_UI_CONFIG, outConfig.toMap());
                    }
                }

                // Called outside the lock, with null on failure.
                if (configCallback != null) {
                    configCallback.onLoaded(outConfig);
                }
            }
        });
    }

    /**
     * Loads with no callback; results reach other code only through the cache and the event.
     */
    public void loadGroupConfig(long groupId) {
        fetchGroupConfig(groupId, null);
    }

    /**
     * Null for a group that was never fetched successfully.
     */
    public GroupConfig getConfig(long groupId) {
        synchronized (this) {
            return configs.get(groupId);
        }
    }

    /**
     * Returns null when the factory cannot create an array; order follows HashMap iteration, which
     * is unspecified, and null entries are skipped.
     */
    public WritableArray getAllConfigs() {
        WritableArray array = ReactMapFactory.createArray();

        if (array != null) {
            synchronized (this) {
                for (Long key : configs.keySet()) {
                    GroupConfig config = configs.get(key);

                    if (config != null) {
                        array.pushMap(config.toMap());
                    }
                }
            }
        }

        return array;
    }
}
