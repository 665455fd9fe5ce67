/*
 * Gives JavaScript one generic method that posts a request body to any path through HttpTransport
 * and resolves a promise with the result code, message and converted JSON data. The body is
 * converted from the React map to JSON first, with one path-specific fix for the request id field.
 */
package sh.lilith.lilithchat.react.network;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.common.cache.HttpTransport;
import sh.lilith.lilithchat.common.cache.ResponseCallback;
import sh.lilith.lilithchat.react.util.JsonConverter;
import sh.lilith.lilithchat.react.util.ReactMapFactory;

public class RNHttpDataClientWrapper extends ReactContextBaseJavaModule {
    public RNHttpDataClientWrapper(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "LLCHttpDataClient";
    }

    @ReactMethod
    public void sendRequest(String type, ReadableMap paramsJson, final Promise promise){
        JSONObject params = null;
        try {
            params = JsonConverter.toJsonObject(paramsJson);
            // For this one path, the "request_id" string is replaced by its Long value; the string
            // "123" becomes the number 123.
            if(type.equals("/whmp/friend.acceptRequest")){
                // If "request_id" is missing, getString throws a JSONException that is caught
                // below; params is already set by then, so the request is still sent with the body
                // unchanged.
                params.put("request_id", Long.valueOf(params.getString("request_id")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // params stays null only when the map conversion itself throws; in that case no request is
        // sent.
        if(params != null) {
            HttpTransport.postPacket(type, params.toString(), new ResponseCallback() {
                @Override
                public void onResult(JSONObject jsonResult, int msgId, String errmsg) {
                    WritableMap map = ReactMapFactory.createMap();
                    if (map == null) {
                        return;
                    }
                    // Here the transport's msgId is passed to JavaScript as "code", and this map
                    // has no hitCache or expireAt keys.
                    map.putInt("code", msgId);
                    map.putString("message", errmsg);
                    try {
                        map.putMap("data", JsonConverter.toWritableMap(jsonResult));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    promise.resolve(map);
                }
            });
        }

    }
}
