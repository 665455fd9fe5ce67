/*
 * Loads chat UI layout settings through ApiRequests.fetchInfoUi and keeps the last successful
 * result. It announces each success through MessageDispatcher and reports every outcome to an
 * optional callback.
 */
package sh.lilith.lilithchat.common.uiconfig;

import org.json.JSONObject;

import sh.lilith.lilithchat.common.cache.ApiRequests;
import sh.lilith.lilithchat.common.events.MessageDispatcher;
import sh.lilith.lilithchat.common.events.MessageEvent;
import sh.lilith.lilithchat.lib.cache.JsonResponseCallback;

public class ChatConfigManager {

    /**
     * Null until the first response with code 0, and left unchanged when a later load fails.
     */
    private GroupConfigManager.GroupConfig config;

    private static class ChatConfigHolder {
        private static final ChatConfigManager INSTANCE = new ChatConfigManager();
    }

    public static final ChatConfigManager getInstance() {
        return ChatConfigHolder.INSTANCE;
    }

    public interface ChatConfigCallback {
        void onLoaded(GroupConfigManager.GroupConfig config);
    }

    public void loadConfig(final ChatConfigCallback callback) {
        ApiRequests.fetchInfoUi(false, new JsonResponseCallback<JSONObject>() {
            @Override
            public void onResponse(JSONObject value, boolean isInitial, int operationId, int code, String message) {
                GroupConfigManager.GroupConfig outConfig = null;

                // Only code 0 builds a config; missing position keys become empty strings through
                // optString, and targetId stays 0 because this config belongs to no group.
                if (code == 0) {
                    outConfig = new GroupConfigManager.GroupConfig();

                    outConfig.firstPosition = value.optString("position1");
                    outConfig.secondPosition = value.optString("position2");
                    outConfig.thirdPosition = value.optString("position3");
                    outConfig.fourthPosition = value.optString("position4");

                    config = outConfig;

                    MessageDispatcher
                            .getInstance()
                            .post(MessageEvent.MessageType.UPDATE_CHAT_UI_CONFIG, outConfig.toMap());
                }

                // Runs on success and failure alike and receives null on failure, so callers must
                // handle a null config.
                if (callback != null) {
                    callback.onLoaded(outConfig);
                }
            }
        });
    }

    /**
     * Reloads with no callback; the result reaches other code only through the stored config and
     * the UPDATE_CHAT_UI_CONFIG event.
     */
    public void refresh() {
        loadConfig(null);
    }

    public GroupConfigManager.GroupConfig getConfig() {
        return config;
    }
}
