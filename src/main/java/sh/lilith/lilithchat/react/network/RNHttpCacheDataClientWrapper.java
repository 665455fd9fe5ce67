/*
 * Exposes the app's cached HTTP data requests to React Native JavaScript as promise-returning
 * methods. Each method turns the JS numeric ids into longs and hands them to the matching
 * ApiRequests call. A PromiseResolver then turns the callback's code, message, cache-hit flag,
 * server time and JSON body into one map that resolves the promise. loadContactList uses its own
 * callback instead, so that fresh contact rows are also written to the local user info store on a
 * background thread before the same kind of map is resolved.
 */
package sh.lilith.lilithchat.react.network;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.common.db.UserBasicInfoDao;
import sh.lilith.lilithchat.common.cache.ApiRequests;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.cache.JsonResponseCallback;
import sh.lilith.lilithchat.lib.thread.ThreadManager;
import sh.lilith.lilithchat.pojo.UserBasicInfo;
import sh.lilith.lilithchat.react.util.JsonConverter;
import sh.lilith.lilithchat.react.util.ReactMapFactory;

public class RNHttpCacheDataClientWrapper extends ReactContextBaseJavaModule {
    public RNHttpCacheDataClientWrapper(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript looks the module up under this name, so changing it breaks every JS caller.
        return "LLCHttpCacheDataClient";
    }

    @ReactMethod
    public void loadUserConfig(double userId, boolean shouldRefresh, Promise promise){
        // JavaScript numbers arrive as doubles; the cast to long drops any fraction, so 42.9
        // becomes user id 42.
        ApiRequests.fetchConfig((long) userId, shouldRefresh, new PromiseResolver(promise));
    }

    @ReactMethod
    public void loadGroupMemberInfo(double groupId, double userId, boolean shouldRefresh, Promise promise){
        ApiRequests.fetchGroupMemberInfo((long)groupId, (long)userId, shouldRefresh, true, new PromiseResolver(promise));
    }

    @ReactMethod
    public void loadGroupInfoBasic(double groupId, boolean shouldRefresh, Promise promise){
        ApiRequests.fetchGroupBasicInfo((long)groupId, shouldRefresh, new PromiseResolver(promise));
    }

    @ReactMethod
    public void loadChatList(double ownerUserId, boolean shouldRefresh, Promise promise){
        ApiRequests.fetchChatList((long)ownerUserId, shouldRefresh, new PromiseResolver(promise));
    }

    @ReactMethod
    public void loadUserInfoBasic(double userId, boolean shouldRefresh, Promise promise){
        ApiRequests.fetchUserBasicInfo((long)userId, shouldRefresh, true, new PromiseResolver(promise));
    }

    @ReactMethod
    public void loadPersonalPageBasic(double userId, double ownerUserId, boolean shouldRefresh, Promise promise){
        ApiRequests.fetchPersonalPageBasicInfo((long)userId, (long)ownerUserId, shouldRefresh, new PromiseResolver(promise));
    }

    @ReactMethod
    public void loadUserPersonalPageRoc(double userId, double ownerUserId, boolean shouldRefresh, Promise promise){
        ApiRequests.fetchPersonalPageRoc((long)userId, (long)ownerUserId, shouldRefresh, new PromiseResolver(promise));
    }

    @ReactMethod
    public void loadUserFriendSetting(double ownwerUserId, double userId, boolean shouldRefresh, Promise promise){
        ApiRequests.fetchFriendSetting((long)ownwerUserId, (long)userId, shouldRefresh, new PromiseResolver(promise));
    }

    @ReactMethod
    public void loadContactList(double ownerUserId, boolean shouldRefresh, final Promise promise){
        // Uses an inline callback instead of PromiseResolver so that it can copy fresh server rows
        // into the local store before it resolves the promise.
        ApiRequests.fetchFriendList((long)ownerUserId, shouldRefresh, false,new JsonResponseCallback<JSONObject>() {
            @Override
            public void onResponse(JSONObject json, boolean hitCache, int serverTime, int code, String message) {

                // Fresh contact data from the server refreshes the locally stored basic user info
                if(!hitCache && json != null && code == 0) {
                    try {
                        final JSONArray array = json.optJSONArray("list");
                        // The write is skipped when the response has no list array or when no
                        // LilithChatInternal instance exists; the promise is still resolved
                        // further down.
                        if (array != null && LilithChatInternal.getInstance() != null) {
                            // The database reads and writes run on a ThreadManager worker, so the
                            // JS promise resolves without waiting for them, and the rows may be
                            // saved after JavaScript already has the data.
                            ThreadManager.execute(new Runnable() {
                                @Override
                                public void run() {
                                    for(int i = 0; i < array.length(); i++){
                                        JSONObject jsonObject = array.optJSONObject(i);
                                        // A missing "uid" makes optLong return 0, so such an entry
                                        // is looked up and stored under id 0.
                                        UserBasicInfo userBasicInfo = UserBasicInfoDao.getUserBasicInfo(jsonObject.optLong("uid"));
                                        if(userBasicInfo == null){
                                            // When a user has no stored row yet, a new one starts
                                            // with timestamp 0, so any positive server_time passes
                                            // the check below.
                                            userBasicInfo = new UserBasicInfo();
                                        }

                                        // server_time is scaled by 1000 before it is compared with
                                        // the stored timestamp; a row whose server_time is 5
                                        // compares as 5000, so a stored timestamp of 4000 is
                                        // replaced and one of 6000 is kept, which stops older data
                                        // from overwriting newer data.
                                        if(userBasicInfo.timestamp < jsonObject.optLong("server_time") * 1000L) {
                                            userBasicInfo.userId = jsonObject.optLong("uid");
                                            userBasicInfo.timestamp =  jsonObject.optLong("server_time") * 1000L;
                                            userBasicInfo.avatarUrl = jsonObject.optString("avatar_url");
                                            userBasicInfo.nickname = jsonObject.optString("nickname");
                                            userBasicInfo.avatarFrameUrl = jsonObject.optString("avatar_frame_url");
                                            // Only rows that passed the timestamp check are saved;
                                            // the others are left untouched.
                                            UserBasicInfoDao.saveUserBasicInfo(userBasicInfo);
                                        }
                                    }
                                }
                            });
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }

                // The map built here has the same keys as the one PromiseResolver builds, so JS
                // callers read both kinds of result the same way.
                WritableMap map = ReactMapFactory.createMap();
                if(map == null){
                    return  ;
                }
                map.putInt("code", code);
                map.putString("message", message);
                map.putBoolean("hitCache", hitCache);
                // The callback's serverTime is passed to JavaScript under the key "expireAt".
                map.putInt("expireAt", serverTime);
                try {
                    // If the JSON cannot be converted, the exception is only printed and the map
                    // goes out without a "data" entry.
                    map.putMap("data", JsonConverter.toWritableMap(json));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                promise.resolve(map);
            }
        });
    }

    @ReactMethod
    public void loadMutiBasicInfo(ReadableArray userIds, ReadableArray groupIds, boolean shouldRefresh, Promise promise){
        try {
            // Both id arrays are converted before the request; a conversion error skips the
            // request entirely and goes to the catch block.
            JSONArray userIdsArray = JsonConverter.toJsonArray(userIds);
            JSONArray groupIdsArray = JsonConverter.toJsonArray(groupIds);
            // The first argument is always a new empty array, and the group ids are passed before
            // the user ids.
            ApiRequests.fetchMultiInfo(new JSONArray(), groupIdsArray, userIdsArray, shouldRefresh, true, new PromiseResolver(promise));
        } catch (JSONException e) {
            e.printStackTrace();
            // On a conversion failure the promise resolves with null rather than rejecting, so
            // JavaScript has to check for null.
            promise.resolve(null);
        }

    }

    @ReactMethod
    public void loadIsAddedToBlacklist(double userId, double lilithbotId, boolean shouldRefresh, Promise promise){
        ApiRequests.fetchBlacklistIsAdded((long) userId, (long) lilithbotId, shouldRefresh, new PromiseResolver(promise));
    }

    @ReactMethod
    public void loadBlacklist(double ownerUserId, boolean shouldRefresh, Promise promise){
        ApiRequests.fetchBlacklist((long)ownerUserId, shouldRefresh, new PromiseResolver(promise));
    }

    @ReactMethod
    public void loadChannelMemSettingList(double channelId, double userId, boolean shouldRefresh, Promise promise){
        ApiRequests.fetchChannelMemberSettings((long)channelId, (long)userId, shouldRefresh, new PromiseResolver(promise));
    }

    @ReactMethod
    public void loadChannelInfo(double channelId, boolean shouldRefresh, Promise promise) {
        ApiRequests.fetchChannelInfo((long) channelId, shouldRefresh, new PromiseResolver(promise));
    }

    @ReactMethod
    public void loadGroupConfig(double groupId, boolean shouldRefresh, Promise promise) {
        ApiRequests.fetchGroupConfig((long) groupId, shouldRefresh, new PromiseResolver(promise));
    }

    @ReactMethod
    public void loadConfigInfoUI(boolean shouldRefresh, Promise promise) {
        ApiRequests.fetchInfoUi(shouldRefresh, new PromiseResolver(promise));
    }

    /**
     * Shared callback that wraps one promise. It resolves that promise with a map holding code,
     * message, hitCache, expireAt and, when conversion succeeds, data.
     */
    private class PromiseResolver implements JsonResponseCallback<JSONObject> {

        /**
         * Set once in the constructor; each request builds its own resolver, so promises are never
         * shared between calls.
         */
        private Promise promise;

        public PromiseResolver(Promise p){
            promise = p;
        }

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
    }
}
