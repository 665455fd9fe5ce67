/*
 * Declares cacheable server requests, each with a path, an int setting read back through
 * getDuration, and the ordered names of its parameters, and indexes most of them by URL in a
 * registry. The fetch methods pass a fixed request and their arguments, in the order of its
 * parameter names, to the shared ResourceCache manager's load. The send methods act only on the
 * cache. sendByPath and sendRequest remove the entry under the built key, and the WithBody
 * variants store a given body there.
 */
package sh.lilith.lilithchat.common.cache;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import sh.lilith.lilithchat.lib.cache.CacheManager;
import sh.lilith.lilithchat.lib.cache.CacheRequest;
import sh.lilith.lilithchat.lib.cache.JsonResponseCallback;

public class ApiRequests {
   /**
    * The second constructor argument is the value getDuration later returns and the WithBody
    * methods pass to CacheManager.put. The array names the request's parameters, and callers must
    * supply arguments in that same order. For example, GROUP_MEMBER_INFO takes group_id then uid,
    * matching fetchGroupMemberInfo's {groupId, uid}.
    */
   public static final CacheRequest CONFIG_GET;
   public static final CacheRequest CHAT_LIST;
   public static final CacheRequest GROUP_MEMBER_INFO;
   public static final CacheRequest FRIEND_SETTING;
   public static final CacheRequest USER_BASIC_INFO;
   public static final CacheRequest GROUP_BASIC_INFO;
   public static final CacheRequest PA_BASIC_INFO;
   public static final CacheRequest FRIEND_LIST;
   public static final CacheRequest PUB_ACCOUNT_DETAIL;
   /**
    * MULTI_INFO's arguments are JSONArrays rather than ids, as fetchMultiInfo shows.
    */
   public static final CacheRequest MULTI_INFO;
   public static final CacheRequest PERSONAL_PAGE_BASIC_INFO;
   public static final CacheRequest PERSONAL_PAGE_ROC;
   public static final CacheRequest PERSONAL_PAGE_WGAME;
   public static final CacheRequest PERSONAL_PAGE_HGAME;
   public static final CacheRequest BLACKLIST_IS_ADDED;
   public static final CacheRequest BLACKLIST_LIST;
   public static final CacheRequest CHANNEL_MEM_LIST;
   public static final CacheRequest CHANNEL_MEM_SETTING_LIST;
   public static final CacheRequest CHANNEL_INFO;
   public static final CacheRequest GROUP_CONFIG;
   public static final CacheRequest CONFIG_INFO_UI;
   /**
    * Maps each registered request's getUrl() to that request; findRequestByPath and the ByPath
    * send methods read it.
    */
   private static final Map<String, CacheRequest> REGISTRY;

   static {
      CONFIG_GET = new CacheRequest("/whmp/config.get", 3600, new String[]{"uid"});
      CHAT_LIST = new CacheRequest("/whmp/user.getChatList", 1, new String[]{"uid"});
      GROUP_MEMBER_INFO = new CacheRequest("/whmp/group.memberInfo", 3600, new String[]{"group_id", "uid"});
      FRIEND_SETTING = new CacheRequest("/whmp/user.friendSetting", 3600, new String[]{"uid", "target_uid"});
      USER_BASIC_INFO = new CacheRequest("/whmp/user.basicInfo", 3600, new String[]{"uid"});
      GROUP_BASIC_INFO = new CacheRequest("/whmp/group.basicInfo", 3600, new String[]{"group_id"});
      PA_BASIC_INFO = new CacheRequest("/whmp/misc.paBasicInfo", 86400, new String[]{"pa_id", "uid"});
      FRIEND_LIST = new CacheRequest("/whmp/friend.list", 1800, new String[]{"uid"});
      PUB_ACCOUNT_DETAIL = new CacheRequest("/whmp/pubAccount.detail", 3600, new String[]{"pa_id", "uid"});
      MULTI_INFO = new CacheRequest("/whmp/multiinfo.basicInfo", 1800, new String[]{"member_info", "group_info", "user_basic_info"});
      PERSONAL_PAGE_BASIC_INFO = new CacheRequest("/whmp/personalPage.basicInfo", 1800, new String[]{"uid", "requester_uid"});
      PERSONAL_PAGE_ROC = new CacheRequest("/whmp/user.personalPageRoc", 1800, new String[]{"uid", "requester_uid"});
      PERSONAL_PAGE_WGAME = new CacheRequest("/whmp/user.personalPageWGame", 1800, new String[]{"uid", "requester_uid"});
      PERSONAL_PAGE_HGAME = new CacheRequest("/whmp/user.personalPageHGame", 1800, new String[]{"uid", "requester_uid"});
      BLACKLIST_IS_ADDED = new CacheRequest("/whmp/blacklist.isAdded", 60, new String[]{"uid", "black_uid"});
      BLACKLIST_LIST = new CacheRequest("/whmp/blacklist.list", 1800, new String[]{"uid"});
      CHANNEL_MEM_LIST = new CacheRequest("/whmp/channel.memList", 60, new String[]{"channelId"});
      CHANNEL_MEM_SETTING_LIST = new CacheRequest("/whmp/channel.memSettingList", 1800, new String[]{"channelId", "uid"});
      CHANNEL_INFO = new CacheRequest("/whmp/channel.info", 60, new String[]{"channelId"});
      GROUP_CONFIG = new CacheRequest("/whmp/group.config", 86400, new String[]{"group_id"});
      // CONFIG_INFO_UI takes no parameters, so its fetch passes an empty argument array.
      CONFIG_INFO_UI = new CacheRequest("/whmp/config.infoUI", 28800, new String[0]);
      // Only the requests put below can be found by path. PERSONAL_PAGE_WGAME, PERSONAL_PAGE_HGAME
      // and CONFIG_INFO_UI are declared but not registered, so lookups by their paths return null
      // unless registerRequest adds them.
      REGISTRY = new HashMap<>();
      REGISTRY.put(CONFIG_GET.getUrl(), CONFIG_GET);
      REGISTRY.put(CHAT_LIST.getUrl(), CHAT_LIST);
      REGISTRY.put(GROUP_MEMBER_INFO.getUrl(), GROUP_MEMBER_INFO);
      REGISTRY.put(FRIEND_SETTING.getUrl(), FRIEND_SETTING);
      REGISTRY.put(USER_BASIC_INFO.getUrl(), USER_BASIC_INFO);
      REGISTRY.put(GROUP_BASIC_INFO.getUrl(), GROUP_BASIC_INFO);
      REGISTRY.put(PA_BASIC_INFO.getUrl(), PA_BASIC_INFO);
      REGISTRY.put(FRIEND_LIST.getUrl(), FRIEND_LIST);
      REGISTRY.put(PUB_ACCOUNT_DETAIL.getUrl(), PUB_ACCOUNT_DETAIL);
      REGISTRY.put(MULTI_INFO.getUrl(), MULTI_INFO);
      REGISTRY.put(PERSONAL_PAGE_BASIC_INFO.getUrl(), PERSONAL_PAGE_BASIC_INFO);
      REGISTRY.put(PERSONAL_PAGE_ROC.getUrl(), PERSONAL_PAGE_ROC);
      REGISTRY.put(BLACKLIST_IS_ADDED.getUrl(), BLACKLIST_IS_ADDED);
      REGISTRY.put(BLACKLIST_LIST.getUrl(), BLACKLIST_LIST);
      REGISTRY.put(CHANNEL_MEM_LIST.getUrl(), CHANNEL_MEM_LIST);
      REGISTRY.put(CHANNEL_MEM_SETTING_LIST.getUrl(), CHANNEL_MEM_SETTING_LIST);
      REGISTRY.put(CHANNEL_INFO.getUrl(), CHANNEL_INFO);
      REGISTRY.put(GROUP_CONFIG.getUrl(), GROUP_CONFIG);
   }

   /**
    * Returns null for any path that is not in the registry.
    */
   public static CacheRequest findRequestByPath(String path) {
      return REGISTRY.get(path);
   }

   /**
    * mode becomes the request's getDuration value. Registering a URL that is already present
    * replaces the earlier request, built-in ones included.
    */
   public static void registerRequest(String path, int mode, String... paramNames) {
      CacheRequest request = new CacheRequest(path, mode, paramNames);
      REGISTRY.put(request.getUrl(), request);
   }

   /**
    * Removes the cached entry for this request and these arguments; it sends nothing. The path
    * must be registered, because an unknown path makes request null and buildKey then throws
    * NullPointerException.
    */
   public static void sendByPath(String path, Object... args) {
      CacheRequest request = REGISTRY.get(path);
      String fullPath = request.buildKey(args);
      CacheManager cache = ResourceCache.getCache();
      cache.remove(fullPath, true);
   }

   /**
    * Writes body into the cache under the built key, using the request's getDuration value. The
    * same rule holds as in sendByPath: the path must be registered.
    */
   public static void sendByPathWithBody(String path, JSONObject body, Object... args) {
      CacheRequest request = REGISTRY.get(path);
      String fullPath = request.buildKey(args);
      CacheManager cache = ResourceCache.getCache();
      int mode = request.getDuration();
      cache.put(fullPath, body, mode, true);
   }

   /**
    * Same as sendByPath, but takes the request directly, so there is no registry lookup and no
    * null request from an unregistered path.
    */
   public static void sendRequest(CacheRequest request, Object... args) {
      String fullPath = request.buildKey(args);
      CacheManager cache = ResourceCache.getCache();
      cache.remove(fullPath, true);
   }

   public static void sendRequestWithBody(CacheRequest request, JSONObject body, Object... args) {
      String fullPath = request.buildKey(args);
      CacheManager cache = ResourceCache.getCache();
      int mode = request.getDuration();
      cache.put(fullPath, body, mode, true);
   }

   /**
    * load receives the request, refresh, the flag fetchFriendList calls incremental, the flag
    * other fetches call cacheResult, the callback, and then the request's arguments.
    */
   public static void fetchConfig(long uid, boolean refresh, JsonResponseCallback<JSONObject> callback) {
      CacheManager cache = ResourceCache.getCache();
      CacheRequest request = CONFIG_GET;
      // uid is boxed to Long so it can travel in the Object argument array.
      Object[] args = new Object[]{uid};
      cache.load(request, refresh, false, true, callback, args);
   }

   public static void fetchChatList(long uid, boolean refresh, JsonResponseCallback<JSONObject> callback) {
      CacheManager cache = ResourceCache.getCache();
      CacheRequest request = CHAT_LIST;
      Object[] args = new Object[]{uid};
      cache.load(request, refresh, false, true, callback, args);
   }

   public static void fetchFriendSetting(long uid, long targetUid, boolean refresh, JsonResponseCallback<JSONObject> callback) {
      CacheManager cache = ResourceCache.getCache();
      CacheRequest request = FRIEND_SETTING;
      Object[] args = new Object[]{uid, targetUid};
      // Passes false where most fetches pass true for the cacheResult flag.
      cache.load(request, refresh, false, false, callback, args);
   }

   /**
    * Here the caller chooses the cacheResult flag, as with fetchUserBasicInfo and fetchMultiInfo.
    */
   public static void fetchGroupMemberInfo(long groupId, long uid, boolean refresh, boolean cacheResult, JsonResponseCallback<JSONObject> callback) {
      CacheManager cache = ResourceCache.getCache();
      CacheRequest request = GROUP_MEMBER_INFO;
      Object[] args = new Object[]{groupId, uid};
      cache.load(request, refresh, false, cacheResult, callback, args);
   }

   public static void fetchUserBasicInfo(long uid, boolean refresh, boolean cacheResult, JsonResponseCallback<JSONObject> callback) {
      CacheManager cache = ResourceCache.getCache();
      CacheRequest request = USER_BASIC_INFO;
      Object[] args = new Object[]{uid};
      cache.load(request, refresh, false, cacheResult, callback, args);
   }

   public static void fetchGroupBasicInfo(long groupId, boolean refresh, JsonResponseCallback<JSONObject> callback) {
      CacheManager cache = ResourceCache.getCache();
      CacheRequest request = GROUP_BASIC_INFO;
      Object[] args = new Object[]{groupId};
      cache.load(request, refresh, false, true, callback, args);
   }

   public static void fetchInfoUi(boolean refresh, JsonResponseCallback<JSONObject> callback) {
      CacheManager cache = ResourceCache.getCache();
      CacheRequest request = CONFIG_INFO_UI;
      Object[] args = new Object[0];
      cache.load(request, refresh, false, true, callback, args);
   }

   public static void fetchMultiInfo(JSONArray memberInfo, JSONArray groupInfo, JSONArray userBasicInfo, boolean refresh, boolean cacheResult, JsonResponseCallback<JSONObject> callback) {
      CacheManager cache = ResourceCache.getCache();
      CacheRequest request = MULTI_INFO;
      // The three arrays fill member_info, group_info and user_basic_info in that order.
      Object[] args = new Object[]{memberInfo, groupInfo, userBasicInfo};
      cache.load(request, refresh, false, cacheResult, callback, args);
   }

   public static void fetchPersonalPageBasicInfo(long uid, long requesterUid, boolean refresh, JsonResponseCallback<JSONObject> callback) {
      CacheManager cache = ResourceCache.getCache();
      CacheRequest request = PERSONAL_PAGE_BASIC_INFO;
      Object[] args = new Object[]{uid, requesterUid};
      cache.load(request, refresh, false, true, callback, args);
   }

   public static void fetchPersonalPageRoc(long uid, long requesterUid, boolean refresh, JsonResponseCallback<JSONObject> callback) {
      CacheManager cache = ResourceCache.getCache();
      CacheRequest request = PERSONAL_PAGE_ROC;
      Object[] args = new Object[]{uid, requesterUid};
      cache.load(request, refresh, false, true, callback, args);
   }

   public static void fetchBlacklistIsAdded(long uid, long blackUid, boolean refresh, JsonResponseCallback<JSONObject> callback) {
      CacheManager cache = ResourceCache.getCache();
      CacheRequest request = BLACKLIST_IS_ADDED;
      Object[] args = new Object[]{uid, blackUid};
      cache.load(request, refresh, false, true, callback, args);
   }

   public static void fetchFriendList(long uid, boolean refresh, boolean incremental, JsonResponseCallback<JSONObject> callback) {
      CacheManager cache = ResourceCache.getCache();
      CacheRequest request = FRIEND_LIST;
      Object[] args = new Object[]{uid};
      // The only fetch that passes incremental through to load; every other one passes false.
      cache.load(request, refresh, incremental, true, callback, args);
   }

   public static void fetchPubAccountDetail(long paId, long uid, boolean refresh, JsonResponseCallback<JSONObject> callback) {
      CacheManager cache = ResourceCache.getCache();
      CacheRequest request = PUB_ACCOUNT_DETAIL;
      Object[] args = new Object[]{paId, uid};
      cache.load(request, refresh, false, true, callback, args);
   }

   public static void fetchBlacklist(long uid, boolean refresh, JsonResponseCallback<JSONObject> callback) {
      CacheManager cache = ResourceCache.getCache();
      CacheRequest request = BLACKLIST_LIST;
      Object[] args = new Object[]{uid};
      cache.load(request, refresh, false, true, callback, args);
   }

   public static void fetchChannelMembers(long channelId, boolean refresh, JsonResponseCallback<JSONObject> callback) {
      CacheManager cache = ResourceCache.getCache();
      CacheRequest request = CHANNEL_MEM_LIST;
      Object[] args = new Object[]{channelId};
      cache.load(request, refresh, false, true, callback, args);
   }

   public static void fetchChannelMemberSettings(long channelId, long uid, boolean refresh, JsonResponseCallback<JSONObject> callback) {
      CacheManager cache = ResourceCache.getCache();
      CacheRequest request = CHANNEL_MEM_SETTING_LIST;
      Object[] args = new Object[]{channelId, uid};
      cache.load(request, refresh, false, true, callback, args);
   }

   public static void fetchChannelInfo(long channelId, boolean refresh, JsonResponseCallback<JSONObject> callback) {
      CacheManager cache = ResourceCache.getCache();
      CacheRequest request = CHANNEL_INFO;
      Object[] args = new Object[]{channelId};
      cache.load(request, refresh, false, true, callback, args);
   }

   public static void fetchGroupConfig(long groupId, boolean refresh, JsonResponseCallback<JSONObject> callback) {
      CacheManager cache = ResourceCache.getCache();
      CacheRequest request = GROUP_CONFIG;
      Object[] args = new Object[]{groupId};
      cache.load(request, refresh, false, true, callback, args);
   }
}
