/*
 * Bridges the chat and group UI configuration managers to JavaScript under the LLCUIConfigManager
 * name. The load methods wait for the managers' asynchronous callbacks, while the get methods read
 * the config the managers already hold. In both cases a present config is sent as its map, and a
 * missing one resolves null rather than rejecting.
 */
package sh.lilith.lilithchat.react.common;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import sh.lilith.lilithchat.common.uiconfig.ChatConfigManager;
import sh.lilith.lilithchat.common.uiconfig.GroupConfigManager;

public class RNUIConfigManagerWrapper extends ReactContextBaseJavaModule {

    public RNUIConfigManagerWrapper(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void loadChatUIConfig(final Promise promise) {
        // The promise is resolved inside the callback, so the JS call stays pending until
        // ChatConfigManager reports a result.
        ChatConfigManager.getInstance().loadConfig(new ChatConfigManager.ChatConfigCallback() {
            @Override
            public void onLoaded(GroupConfigManager.GroupConfig config) {
                if (config != null) {
                    promise.resolve(config.toMap());
                } else {
                    promise.resolve(null);
                }
            }
        });
    }

    @ReactMethod
    public void loadGroupViewConfig(double gid, final Promise promise) {
        // The group id is narrowed from double to long, dropping any fraction, before the config
        // is fetched.
        GroupConfigManager.getInstance().fetchGroupConfig((long) gid, new GroupConfigManager.GroupConfigCallback() {
            @Override
            public void onLoaded(GroupConfigManager.GroupConfig config) {
                if (config != null) {
                    promise.resolve(config.toMap());
                } else {
                    promise.resolve(null);
                }
            }
        });
    }

    @ReactMethod
    public void getUIConfigPosition(Promise promise) {
        // Reads the chat config currently held by the manager without loading it, and a null
        // config resolves null.
        GroupConfigManager.GroupConfig config = ChatConfigManager.getInstance().getConfig();
        if (config != null) {
            promise.resolve(config.toMap());
        } else {
            promise.resolve(null);
        }
    }

    @ReactMethod
    public void getGroupPosition(double id, Promise promise) {
        GroupConfigManager.GroupConfig config = GroupConfigManager.getInstance().getConfig((long) id);
        if (config != null) {
            promise.resolve(config.toMap());
        } else {
            promise.resolve(null);
        }
    }

    @ReactMethod
    public void getAllGroupPosition(Promise promise) {
        // The collection from getAllConfigs is resolved as it is, with no null check and no
        // conversion to a map.
        promise.resolve(GroupConfigManager.getInstance().getAllConfigs());
    }

    @Override
    public String getName() {
        return "LLCUIConfigManager";
    }
}
