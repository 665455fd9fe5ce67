/*
 * Builds a fresh JSON snapshot of the SDK settings on each call, so JS gets the values as they are
 * at that moment, not a live view.
 */
package sh.lilith.lilithchat.react.common;

import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.sdk.SdkSettings;

/**
 * The SDK switches JS reads: handed in the initial properties ("config") and with UPDATE_CONFIG
 * when the server changes them.
 */
public class RNConfigWrapper {
    public static JSONObject getConfig() {
        SdkSettings settings = SdkSettings.getInstance();
        try {
            JSONObject config = new JSONObject();
            config.put("enabled", settings.enabled);
            config.put("testMode", settings.testMode);
            config.put("debugMode", settings.debugMode);
            config.put("logEnabled", settings.logEnabled);
            config.put("imConfigArray", settings.imConfigArray);
            config.put("offline", settings.offline);
            config.put("connected", settings.connected);
            config.put("shareMessageType", settings.shareMessageType);
            config.put("bizConfigArray", settings.bizConfigArray);
            config.put("autoReconnect", settings.autoReconnect);
            config.put("forceRefresh", settings.forceRefresh);
            // The SDK version comes from a static getter, and the proto version from a method
            // rather than a field.
            config.put("sdkVersion", SdkSettings.getSdkVersion());
            config.put("protoVersion", settings.getProtoVersion());
            return config;
        } catch (JSONException e) {
            // Any failing put makes the whole result null instead of a partly filled object.
            return null;
        }
    }
}
