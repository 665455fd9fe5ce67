/*
 * Lets JavaScript manage the response cache directly: it can register a cache config for a request
 * path, write or delete cached data, read the cache alone, or load through the cache with an
 * optional refresh. A request path is the key throughout; the read methods look up the
 * CacheRequest registered for it and reject with code "1001" when none exists. Because of that, a
 * path has to be registered through addCacheConfig, or found by ApiRequests by other means, before
 * it can be read.
 */
package sh.lilith.lilithchat.react.network;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

import sh.lilith.lilithchat.common.cache.ApiRequests;
import sh.lilith.lilithchat.common.cache.ResourceCache;
import sh.lilith.lilithchat.lib.cache.CacheRequest;
import sh.lilith.lilithchat.lib.cache.JsonResponseCallback;
import sh.lilith.lilithchat.react.util.JsonConverter;
import sh.lilith.lilithchat.react.util.ReactMapFactory;

public class RNHttpDataManagerWrapper extends ReactContextBaseJavaModule {
    public RNHttpDataManagerWrapper(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "LLCHttpDataManager";
    }

    @ReactMethod
    public void addCacheConfig(String type, int timeout, ReadableArray params, Promise promise){
        // Arrays.copyOf into String[] throws ArrayStoreException if any parameter is not a String,
        // so the parameter names sent from JavaScript have to be strings.
        Object[] names = JsonConverter.toObjectArray(params);
        // timeout is passed to the registration as given, with no check.
        ApiRequests.registerRequest(type, timeout, Arrays.copyOf(names, names.length, String[].class));
        promise.resolve(true);
    }

    @ReactMethod
    public void setCacheData(String type, ReadableMap json, ReadableArray params, Promise promise){
        try {
            // Hands the JSON body and parameters for this path to ApiRequests.sendByPathWithBody.
            ApiRequests.sendByPathWithBody(type, JsonConverter.toJsonObject(json), JsonConverter.toObjectArray(params));
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Runs in finally, so the promise resolves with false whether or not the conversion
            // threw; JavaScript cannot tell from the value whether the call succeeded.
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void deleteCacheData(String type, ReadableArray params, Promise promise){
        // Passes only the path and parameters to ApiRequests.sendByPath, and always resolves true
        // afterwards.
        ApiRequests.sendByPath(type, JsonConverter.toObjectArray(params));
        promise.resolve(true);
    }

    @ReactMethod
    public void loadFromCacheOnly(String type, ReadableArray params, Promise promise){
        Object[] paramsObj = JsonConverter.toObjectArray(params);
        // A null result means nothing is registered for this path, which sends the call to the
        // reject branch.
        CacheRequest ca = ApiRequests.findRequestByPath(type);
        if(ca != null){
            // Reads the cache synchronously and never starts a network request; a conversion error
            // resolves null instead of rejecting.
            JSONObject json = ResourceCache.getCache().get(ca, paramsObj);
            try {
                promise.resolve(JsonConverter.toWritableMap(json));
            } catch (JSONException e) {
                promise.resolve(null);
            }
        } else {
            // JavaScript gets error code "1001" when no cache config is registered for the path.
            promise.reject("1001", "CacheConfig can not be found", new Throwable("CacheConfig can not be found"));
        }
    }

    @ReactMethod
    public void loadCache(String type, boolean shouldRefresh, ReadableArray params, final Promise promise){
        Object[] paramsObj = JsonConverter.toObjectArray(params);
        CacheRequest ca = ApiRequests.findRequestByPath(type);
        if(ca != null){
            // The parameters go in as the last argument, after the callback; the result map has
            // the same keys that the cache client module uses.
            ResourceCache.getCache().load(ca, shouldRefresh, false, true, new JsonResponseCallback<JSONObject>() {
                @Override
                public void onResponse(JSONObject json, boolean hitCache, int serverTime, int code, String message) {
                    WritableMap map = ReactMapFactory.createMap();
                    if(map == null){
                        return  ;
                    }
                    map.putInt("code", code);
                    map.putString("message", message);
                    map.putBoolean("hitCache", hitCache);
                    map.putInt("expireAt", serverTime);
                    try {
                        map.putMap("data", JsonConverter.toWritableMap(json));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    promise.resolve(map);
                }
            }, paramsObj);
        } else {
            promise.reject("1001", "CacheConfig can not be found", new Throwable("CacheConfig can not be found"));
        }
    }
}
