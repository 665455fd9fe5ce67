/*
 * Serves basic user profiles from three tiers and refreshes them from the server. getUserInfo
 * looks in a weak in-memory map, then the UserBasicInfoDao table, then the JSON response cache,
 * and copies any hit into the faster tiers. refreshMembersAndUsers and fetchUserInfos choose uids
 * on a background thread, send one batch through ApiRequests.fetchMultiInfo and pass the reply to
 * cacheUserInfoArray, which parses the entries for updateUserInfos. saveIfNewer keeps a record
 * only when its timestamp is later than the stored one. Accepted updates post
 * USER_BASIC_INFO_UPDATED or USER_BASIC_INFO_LIST_UPDATED through MessageDispatcher. One lock
 * guards the map during lookups and saves.
 */
package sh.lilith.lilithchat.common.db;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.common.cache.ApiRequests;
import sh.lilith.lilithchat.common.cache.ResourceCache;
import sh.lilith.lilithchat.common.events.MessageDispatcher;
import sh.lilith.lilithchat.common.events.MessageEvent;
import sh.lilith.lilithchat.lib.cache.JsonResponseCallback;
import sh.lilith.lilithchat.lib.thread.ThreadManager;
import sh.lilith.lilithchat.pojo.BubbleConfigSet;
import sh.lilith.lilithchat.pojo.GroupMemberInfo;
import sh.lilith.lilithchat.pojo.GuildInfo;
import sh.lilith.lilithchat.pojo.UserBasicInfo;

/**
 * 用户基本信息缓存
 * 先从内存中获取，没有就查询本地数据库和缓存，然后存到内存中
 */
public class UserInfoCache {

    public interface CompletionCallback {
        void onComplete();
    }

    public interface UserInfoCallback {
        void onResult(UserBasicInfo userBasicInfo);
    }

    /**
     * Compared with UserBasicInfo.timestamp in milliseconds: 30*60*1000 = 1,800,000, so a record
     * fetched 31 minutes ago counts as stale.
     */
    private static long staleMillis = 30L * 60L * 1000L; // 默认半小时
    /**
     * Caps the uids in one fetchMultiInfo request; uids over the cap are dropped from that pass,
     * not queued.
     */
    private static int maxBatchSize = 50; // 每次批量查询最多50个
    private static String keySeparator = "_";
    /**
     * Weak keys let the collector drop an entry once its Long key has no other strong reference,
     * so a missing entry only means falling back to the database.
     */
    private WeakHashMap<Long, UserBasicInfo> userInfoMap; // 弱引用
    private final Lock lock;

    /**
     * Lazy singleton: the holder class is loaded, and the instance built, on the first call, and
     * class initialization makes that thread-safe.
     */
    public static final UserInfoCache getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private UserInfoCache() {
        userInfoMap = new WeakHashMap<>();
        lock = new ReentrantLock();
    }

    private static class InstanceHolder {
        private static final UserInfoCache INSTANCE = new UserInfoCache();
    }

    /**
     * Empties only the memory tier; database rows and the response cache remain, so later lookups
     * refill the map from them.
     */
    public void clearCache() {
        if (userInfoMap != null) {
            userInfoMap.clear();
        }
    }

    /**
     * 刷新聊天成员数据
     */
    public void refreshMemberAndUser(GroupMemberInfo groupMemberInfo, UserBasicInfo userBasicInfo, boolean checkStale) {
        // A null user leaves the user list empty, so refreshMembersAndUsers returns at once and
        // nothing is fetched even when a member is given.
        List<GroupMemberInfo> members = new ArrayList<>();
        if (groupMemberInfo != null) {
            members.add(groupMemberInfo);
        }
        List<UserBasicInfo> users = new ArrayList<>();
        if (userBasicInfo != null) {
            users.add(userBasicInfo);
        }
        refreshMembersAndUsers(members, users, checkStale);

    }

    /**
     * 刷新成员以及用户列表
     */
    public void refreshMembersAndUsers(List<GroupMemberInfo> memberInfos, List<UserBasicInfo> userInfos, boolean checkStale) {
        // An empty user list stops here before any background work; userInfos must not be null.
        if (userInfos.size() == 0) {
            return;
        }
        ThreadManager.execute(new Runnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                JSONArray uidArray = new JSONArray();

                // Loads every stored profile once, so the filters below are in-memory scans.
                List<UserBasicInfo> allUsers = UserBasicInfoDao.getAllUserBasicInfo();

                // First pass, uids not stored yet. Example: 60 distinct new uids give a batch of
                // the first 50 in list order, and the other 10 wait for a later call.
                for (UserBasicInfo userBasicInfo : userInfos) {
                    if (userBasicInfo.userId != 0 // 过滤掉userid为0的
                            && !containsUserIdInArray(uidArray, userBasicInfo.userId) // 还有就是过滤掉重复的uid
                            && !containsUser(allUsers, userBasicInfo.userId) // 过滤掉本地已存在的用户
                            && uidArray.length() < maxBatchSize) { // 不能超过最大数量
                        uidArray.put(userBasicInfo.userId);
                    }
                }

                // Second pass, only with checkStale: stored users the caller listed whose record
                // is at least staleMillis old, while room remains after the new ones. They cannot
                // repeat a first-pass uid, because the first pass skipped stored users.
                if (checkStale) // 还需要刷新本地数据
                {
                    for (UserBasicInfo staleUserInfo : allUsers) {
                        if (now - staleUserInfo.timestamp >= staleMillis // 需要刷新超时用户
                                && staleUserInfo.userId != 0 // 不能是userId为0的
                                && containsUser(userInfos, staleUserInfo.userId) // 在集合中存在
                                && uidArray.length() < maxBatchSize) { // 不能超过最大数量
                            uidArray.put(staleUserInfo.userId);
                        }
                    }
                }

                // Nothing new or stale, so no request is sent.
                if (uidArray.length() == 0) {
                    return;
                }

                // Empty group arrays mean only user profiles are requested.
                JSONArray guidArray = new JSONArray();
                JSONArray groupnameArray = new JSONArray();
                ApiRequests.fetchMultiInfo(guidArray, groupnameArray, uidArray, true, true, new JsonResponseCallback<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject object, boolean isFromCache, int errorCode, int statusCode, String errMsg) {
                        // Success is statusCode 0; parsing and storing run in a separate
                        // background task.
                        if (statusCode == 0) {
                            ThreadManager.execute(new Runnable() {
                                @Override
                                public void run() {
                                    cacheUserInfoArray(object);
                                }
                            });
                        } else {
                            // Any other status retries the same batch once after a delay of 10.
                            // fetchUserInfoRemote does not retry again, so a second failure drops
                            // the batch.
                            ThreadManager.executeDelayed(10L, new Runnable() {
                                @Override
                                public void run() {
                                    fetchUserInfoRemote(guidArray, groupnameArray, uidArray);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * 拉取用户信息
     */
    public void fetchUserInfos(List<UserBasicInfo> userInfos, boolean checkStale, final CompletionCallback callback) {
        // The callback goes through ThreadManager.post on every path: empty input, nothing to
        // request, or any response, whether it succeeded or not.
        if (userInfos.size() == 0) {
            ThreadManager.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onComplete();
                    }
                }
            });
            return;
        }
        ThreadManager.execute(new Runnable() {
            @Override
            public void run() {
                JSONArray uidArray = new JSONArray();
                List<UserBasicInfo> allUsers = UserBasicInfoDao.getAllUserBasicInfo();
                for (UserBasicInfo userInfo : userInfos) {
                    // With checkStale, it skips users already stored, removes repeats and applies
                    // the 50 cap, but compares no timestamps. Without it, every uid is sent,
                    // repeats included, with no cap.
                    if (checkStale) {
                        if (!containsUserIdInArray(uidArray, userInfo.userId)
                                && !containsUser(allUsers, userInfo.userId)
                                && uidArray.length() < maxBatchSize) {
                            uidArray.put(userInfo.userId);
                        }
                    } else {
                        uidArray.put(userInfo.userId);
                    }
                }
                if (uidArray.length() == 0) {
                    ThreadManager.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onComplete();
                            }
                        }
                    });
                    return;
                }
                JSONArray guidArray = new JSONArray();
                JSONArray groupnameArray = new JSONArray();
                ApiRequests.fetchMultiInfo(guidArray, groupnameArray, uidArray, true, true, new JsonResponseCallback<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject object, boolean isFromCache, int errorCode, int statusCode, String errMsg) {
                        if (statusCode == 0) {
                            ThreadManager.execute(new Runnable() {
                                @Override
                                public void run() {
                                    cacheUserInfoArray(object);
                                }
                            });
                        }
                        // This post is not ordered after the caching task, so the callback may run
                        // before the new profiles reach the map and the database.
                        ThreadManager.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onComplete();
                                }
                            }
                        });
                    }
                });
            }
        });
    }


    /**
     * 重新拉取多id的用户信息，成功后批量缓存
     */
    private void fetchUserInfoRemote(JSONArray guidArray, JSONArray groupnameArray, final JSONArray uidArray) {
        // The single retry used by refreshMembersAndUsers; a failure here is ignored.
        ApiRequests.fetchMultiInfo(guidArray, groupnameArray, uidArray, true, true, new JsonResponseCallback<JSONObject>() {
            @Override
            public void onResponse(final JSONObject object, boolean isFromCache, int errorCode, int statusCode, String errMsg) {
                if (statusCode == 0) {
                    ThreadManager.execute(new Runnable() {
                        @Override
                        public void run() {
                            cacheUserInfoArray(object);
                        }
                    });
                }
            }
        });
    }


    /**
     * 获取用户信息
     */
    public UserBasicInfo getUserInfo(long uid) {
        UserBasicInfo userInfo = null;
        // The whole lookup, including database reads and the write-back, holds the lock. A second
        // caller for the same uid waits and then finds it in the map. Returns null when no tier
        // has the uid; it never starts a network fetch.
        lock.lock();
        try {
            // 从内存中查询
            if (userInfoMap.containsKey(uid)) {
                userInfo = userInfoMap.get(uid);
                return userInfo;
            }
            // 从本地中查询
            userInfo = UserBasicInfoDao.getUserBasicInfo(uid);
            if (userInfo != null) {
                userInfoMap.put(uid, userInfo);
                return userInfo;
            }

            // 从缓存中取
            JSONObject userJson = ResourceCache.getCache().get(ApiRequests.USER_BASIC_INFO, uid);
            if (userJson != null) {
                // A response-cache hit is parsed and also saved to the database, so later memory
                // misses are served from there.
                userInfo = parseUserInfo(userJson);
                if (userInfo != null) {
                    userInfoMap.put(uid, userInfo);
                    // 存到本地数据
                    UserBasicInfoDao.saveUserBasicInfo(userInfo);
                }
                return userInfo;
            }
        } finally {
            lock.unlock();
        }

        return userInfo;
    }

    public static UserBasicInfo parseChatExtUser(final long uid, JSONObject chatExt, long timestamp) {
        // Builds a profile from a message's chat_ext fields and needs both the nickname and the
        // avatar keys. Any exception in the try stops parsing but still returns the partly filled
        // object: bubble configs lacking right_pressed throw in getJSONObject, so vipLevel and
        // timestamp stay unset.
        if (chatExt == null || !chatExt.has("chat_ext_user_nickname") || !chatExt.has("chat_ext_user_avatar")) {
            return null;
        }
        UserBasicInfo userInfo = new UserBasicInfo();
        userInfo.userId = uid;
        try {
            userInfo.nickname = chatExt.getString("chat_ext_user_nickname");
            userInfo.avatarUrl = chatExt.getString("chat_ext_user_avatar");
            userInfo.avatarFrameUrl = chatExt.optString("chat_ext_user_avatar_frame");
            userInfo.badgeUrl = chatExt.optString("chat_ext_user_badge_url");
            JSONObject guild = chatExt.optJSONObject("chat_ext_user_guild");
            if (guild != null) {
                userInfo.guildJSON = guild.toString();
                userInfo.guildInfo = new GuildInfo(guild);
            }
            JSONObject bubbleConfigs = chatExt.optJSONObject("chat_ext_bubble_configs");

            if (bubbleConfigs != null) {
                userInfo.bubbleConfigsJSON = bubbleConfigs.toString();
                userInfo.bubbleConfigs = new BubbleConfigSet();
                userInfo.bubbleConfigs.leftNormal = BubbleConfigSet.parseBubble(bubbleConfigs.getJSONObject("left_normal"));
                userInfo.bubbleConfigs.rightNormal = BubbleConfigSet.parseBubble(bubbleConfigs.getJSONObject("right_normal"));
                userInfo.bubbleConfigs.leftPressed = BubbleConfigSet.parseBubble(bubbleConfigs.getJSONObject("left_pressed"));
                userInfo.bubbleConfigs.rightPressed = BubbleConfigSet.parseBubble(bubbleConfigs.getJSONObject("right_pressed"));
            }

            // optString yields an empty string, not null, for a missing key. That text then fails
            // to parse as an array, the inner catch ignores it, and subTitleList stays empty with
            // no map set.
            String subTitle = chatExt.optString("chat_ext_user_subtitle");
            if (subTitle != null) {
                userInfo.subTitleList = subTitle;
                try {
                    JSONArray subTitleArray = new JSONArray(subTitle);

                    Map<String, UserBasicInfo.RoleEntry> roles = new HashMap<>();
                    for (int i = 0; i < subTitleArray.length(); i++) {
                        JSONObject roleObject = subTitleArray.getJSONObject(i);

                        UserBasicInfo.RoleEntry roleEntry = new UserBasicInfo.RoleEntry();
                        roleEntry.key = roleObject.getString("key");
                        roleEntry.content = roleObject.getString("content");
                        roleEntry.bgUrl = roleObject.getString("bg_url");

                        // Entries are keyed by key, so a repeated key keeps the later entry.
                        roles.put(roleEntry.key, roleEntry);
                    }

                    userInfo.setSubTitleMap(roles);
                } catch (JSONException ignore) {

                }
            }

            userInfo.vipLevel = chatExt.optInt("chat_ext_vip_level");
            // Stored as given, so the caller must pass milliseconds for saveIfNewer and the
            // staleness check to compare it with parseUserInfo's timestamps.
            userInfo.timestamp = timestamp;
        } catch (Exception e) {
            // 解析失败
        }
        return userInfo;
    }

    /**
     * 解析用户基本信息
     */
    public static UserBasicInfo parseUserInfo(JSONObject userObject) {
        if (userObject == null) return null;

        UserBasicInfo info = new UserBasicInfo();
        // The opt getters turn missing fields into 0 or empty strings instead of failing, so any
        // non-null object yields a profile, even one with userId 0.
        info.userId = userObject.optLong("uid");
        info.avatarUrl = userObject.optString("avatar_url");
        info.nickname = userObject.optString("nickname");
        info.vipLevel = userObject.optInt("vip_level");
        info.avatarFrameUrl = userObject.optString("avatar_frame_url");
        // The server value is in seconds and is scaled to milliseconds; a missing value uses the
        // current time. Example: last_fetch_time 1000 gives timestamp 1,000,000.
        info.timestamp = userObject.optLong("last_fetch_time", System.currentTimeMillis() / 1000) * 1000;

        JSONObject guildObject = userObject.optJSONObject("guild");
        if (guildObject != null) {
            // The guild name becomes the title, and below the kingdom avatar becomes the badge.
            info.title = guildObject.optString("name");
            info.guildJSON = guildObject.toString();
        }

        JSONObject kingdomObject = userObject.optJSONObject("kingdom");
        if (kingdomObject != null) {
            info.badgeUrl = kingdomObject.optString("avatar_url");
        }

        JSONArray array = userObject.optJSONArray("sub_title_list");
        if (array != null) {
            info.subTitleList = array.toString();
        }

        JSONObject jsonObject = userObject.optJSONObject("bubble_configs");
        if (jsonObject != null) {
            info.bubbleConfigsJSON = jsonObject.toString();
        }
        // Called last, after every JSON string field above is filled.
        info.parseJsonFields();

        return info;
    }

    /**
     * 保存到内存中
     *
     * @param userBasicInfo 新的用户信息
     * @return 是否更新了
     */
    private boolean saveIfNewer(UserBasicInfo userBasicInfo) {
        // 保存到内存中
        if (userBasicInfo == null) return false;
        // Callers must hold lock, since this reads and writes the map. A database copy found on a
        // memory miss goes into the map even when the incoming record is then rejected.
        UserBasicInfo oldUserInfo;

        if (userInfoMap.containsKey(userBasicInfo.userId)) // 先更新内存中的数据
        {
            oldUserInfo = userInfoMap.get(userBasicInfo.userId);
        } else // 内存中没有，到本地中查询
        {
            oldUserInfo = UserBasicInfoDao.getUserBasicInfo(userBasicInfo.userId);
            if (oldUserInfo != null) {
                userInfoMap.put(userBasicInfo.userId, oldUserInfo);
            }
        }
        // Only a strictly later timestamp wins: with 5000 stored and 5000 incoming it returns
        // false, keeps the stored record and sends no event.
        if (oldUserInfo != null && oldUserInfo.timestamp >= userBasicInfo.timestamp) {
            return false;
        }
        userInfoMap.put(userBasicInfo.userId, userBasicInfo);

        // 更新到本地数据库
        UserBasicInfoDao.saveUserBasicInfo(userBasicInfo);
        return true;
    }

    /**
     * 更新到内存与本地数据库中
     *
     * @param userBasicInfo 新的用户信息
     */
    public void updateUserInfo(UserBasicInfo userBasicInfo) {
        boolean updated;
        // The event is posted after the lock is released, so dispatching does not hold up other
        // lookups.
        lock.lock();
        try {
            updated = saveIfNewer(userBasicInfo);
        } finally {
            lock.unlock();
        }
        // 通知用户数据刷新了
        if (updated) {
            MessageDispatcher.getInstance().post(MessageEvent.MessageType.USER_BASIC_INFO_UPDATED, userBasicInfo);
        }
    }

    /**
     * 批量更新到内存与本地数据库中
     *
     * @param userBasicInfoList 新的用户信息
     */
    private void updateUserInfos(List<UserBasicInfo> userBasicInfoList) {
        // Saves the whole batch under one lock acquisition and posts a single list event holding
        // only the records that were actually newer.
        List<UserBasicInfo> updatedUserInfoList = new LinkedList<>();
        lock.lock();
        try {
            for (UserBasicInfo userInfo : userBasicInfoList) {
                if (saveIfNewer(userInfo)) {
                    updatedUserInfoList.add(userInfo);
                }
            }

        } finally {
            lock.unlock();
        }
        if (updatedUserInfoList.size() > 0) {
            // 通知用户数据刷新了
            MessageDispatcher.getInstance().post(MessageEvent.MessageType.USER_BASIC_INFO_LIST_UPDATED, updatedUserInfoList);
        }
    }

    /**
     * 获取用户基本信息
     */
    public void fetchUserInfo(final long userId, final UserInfoCallback callback) {
        // Always asks the server and ignores the local tiers. The callback gets null for an error
        // status, a null body, or a reply without nickname or avatar, and none of these is stored.
        // On success it runs on the background task after the save, so its thread depends on the
        // outcome.
        ApiRequests.fetchUserBasicInfo(userId, false, true, new JsonResponseCallback<JSONObject>() {
            @Override
            public void onResponse(final JSONObject jsonObject, boolean cancel, int errorCode, int statusCode, String errMsg) {
                if (statusCode != 0 || jsonObject == null) {
                    if (callback != null) {
                        callback.onResult(null);
                    }
                    return;
                }
                String avatarUrl = jsonObject.optString("avatar_url");
                String nickname = jsonObject.optString("nickname");
                if (TextUtils.isEmpty(nickname) || TextUtils.isEmpty(avatarUrl)) // 是非法数据
                {
                    if (callback != null) {
                        callback.onResult(null);
                    }
                    return;
                }
                ThreadManager.execute(new Runnable() {
                    @Override
                    public void run() {
                        UserBasicInfo userInfo = parseUserInfo(jsonObject);
                        UserInfoCache.getInstance().updateUserInfo(userInfo);
                        if (callback != null) {
                            callback.onResult(userInfo);
                        }
                    }
                });
            }
        });
    }

    public void prefetchUserInfo(long userId) {
        // Same request with no callback: the result only reaches memory, the database and the
        // update event.
        fetchUserInfo(userId, null);
    }

    /**
     * 拉取完多id信息后的批量缓存
     */
    private void cacheUserInfoArray(JSONObject jsonObject) {
        // A reply without a user_basic_info array is ignored. Each object entry is parsed and also
        // passed to sendRequestWithBody under USER_BASIC_INFO with its uid, the same key
        // getUserInfo reads from ResourceCache; entries that are not objects are skipped.
        if (!jsonObject.has("user_basic_info")) {
            return;
        }
        JSONArray usersArray = jsonObject.optJSONArray("user_basic_info");
        if (usersArray == null) {
            return;
        }
        List<UserBasicInfo> userBasicInfoList = new ArrayList<>();
        for (int i = 0; i < usersArray.length(); i++) {
            JSONObject userObject = usersArray.optJSONObject(i);
            if (userObject != null) {
                UserBasicInfo userInfo = parseUserInfo(userObject);
                userBasicInfoList.add(userInfo);
                ApiRequests.sendRequestWithBody(ApiRequests.USER_BASIC_INFO, userObject, new Object[]{userInfo.userId});
            }
        }
        if (userBasicInfoList.size() > 0) {
            updateUserInfos(userBasicInfoList);
        }

    }

    // uidArray中是否包含该uid
    private static boolean containsUserIdInArray(JSONArray uidArray, long uid) {
        // Linear scan in which optLong gives 0 for a non-numeric entry; the 50 cap keeps these
        // repeated scans short.
        for (int i = 0; i < uidArray.length(); i++) {
            long arrayUid = uidArray.optLong(i);
            if (arrayUid == uid) {
                return true;
            }
        }
        return false;
    }

    // 列表中是否包含该uid的用户
    public static boolean containsUser(List<UserBasicInfo> list, long uid) {
        // Linear scan over a list that may hold every stored profile.
        for (UserBasicInfo userBasicInfo : list) {
            if (userBasicInfo.userId == uid) {
                return true;
            }
        }
        return false;
    }

    public GroupMemberInfo getGroupMember(long gid, long uid) {
        return null;
    }
}
