/*
 * Keeps the signed-in user's profile and the local conversation list in step with the server.
 * fetchChatList posts the uid and, on a worker thread, saves every returned user, group and room
 * entry through ConversationMessageDao, deletes local group and room conversations the server no
 * longer lists, hides duplicate rows, and posts a refresh event. fetchUserInfo applies any cached
 * profile at once, then requests a fresh one, applying it on success or retrying every two minutes
 * on failure. applyUserInfo copies the JSON fields onto SessionManager's current user and
 * broadcasts UPDATE_USER_INFO, so the cache path and the network path end in the same update.
 */
package sh.lilith.lilithchat.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.session.SessionManager;
import sh.lilith.lilithchat.common.cache.ApiRequests;
import sh.lilith.lilithchat.common.cache.HttpTransport;
import sh.lilith.lilithchat.common.cache.ResourceCache;
import sh.lilith.lilithchat.common.cache.ResponseCallback;
import sh.lilith.lilithchat.common.db.ConversationCleaner;
import sh.lilith.lilithchat.common.db.ConversationMessageDao;
import sh.lilith.lilithchat.common.events.MessageDispatcher;
import sh.lilith.lilithchat.common.events.MessageEvent;
import sh.lilith.lilithchat.common.notify.SdkPreferences;
import sh.lilith.lilithchat.common.uiconfig.ChatConfigManager;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.cache.JsonResponseCallback;
import sh.lilith.lilithchat.lib.thread.ThreadManager;
import sh.lilith.lilithchat.pojo.BubbleConfig;
import sh.lilith.lilithchat.pojo.BubbleConfigSet;
import sh.lilith.lilithchat.pojo.ConversationMessage;
import sh.lilith.lilithchat.pojo.GuildInfo;
import sh.lilith.lilithchat.pojo.UserInfo2;

public class UserSync {
    /**
     * Two conversations match when msgType and senderId are both equal; other fields are ignored.
     * The scan is linear, so the pruning below is quadratic in list size.
     */
    private static boolean containsConversation(ConversationMessage msg, List<ConversationMessage> messages) {
        for (ConversationMessage msg1 : messages) {
            if (msg1.msgType == msg.msgType && msg1.senderId == msg.senderId) {
                return true;
            }
        }
        return false;
    }

    public static void fetchChatList(final long userId) {
        JSONObject param = new JSONObject();
        try {
            param.put("uid", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpTransport.postPacket("/whmp/user.getChatList", param.toString(), new ResponseCallback() {
            @Override
            public void onResult(final JSONObject response, int responseCode, String responseMessage) {
                // Nothing happens unless the server returns code 0 with a body; failures are
                // neither retried nor reported.
                if (responseCode == 0 && response != null) {
                    // The work moves to a worker thread because createConversation writes each
                    // entry to the database.
                    ThreadManager.executeOnWorker(new Runnable() {
                        @Override
                        public void run() {
                            // Types 2, 1 and 4 come from user_list, group_list and room_list, and
                            // each is saved as it is parsed, so these rows exist locally before
                            // any pruning.
                            List<ConversationMessage> serverData = new ArrayList<>();
                            JSONArray userList = response.optJSONArray("user_list");
                            if (userList != null) {
                                for (int i = 0; i < userList.length(); i++) {
                                    serverData.add(createConversation(2, userList.optJSONObject(i)));
                                }
                            }
                            JSONArray groupList = response.optJSONArray("group_list");
                            if (groupList != null) {
                                for (int i = 0; i < groupList.length(); i++) {
                                    serverData.add(createConversation(1, groupList.optJSONObject(i)));
                                }
                            }
                            JSONArray roomList = response.optJSONArray("room_list");
                            if (roomList != null) {
                                for (int i = 0; i < roomList.length(); i++) {
                                    serverData.add(createConversation(4, roomList.optJSONObject(i)));
                                }
                            }
                            // round 1: delete difference data
                            if (serverData.size() > 0) {
                                // Read after the saves above, so it already includes the server's
                                // own entries.
                                List<ConversationMessage> localConversations = ConversationMessageDao.getAvailableMessages();
                                List<ConversationMessage> delConversationsList = new ArrayList<>();
                                List<ConversationMessage> hideConversationList = new ArrayList<>();
                                List<ConversationMessage> dupList = new ArrayList<>();
                                for (ConversationMessage msg : localConversations) {
                                    // Only types 1 and 4 are pruned; type 2 conversations stay
                                    // even when the server omits them.
                                    if (msg.msgType == 1 || msg.msgType == 4) {
                                        if (!containsConversation(msg, serverData)) {
                                            delConversationsList.add(msg);
                                        }
                                    }
                                    // Every local row is checked whatever its type: the first row
                                    // for a type and sender is kept and later ones are hidden.
                                    // Example: local rows (1,10), (2,5), (2,5) with no group 10 on
                                    // the server delete (1,10) and hide the second (2,5).
                                    if (!containsConversation(msg, dupList)) {
                                        dupList.add(msg);
                                    } else {
                                        hideConversationList.add(msg);
                                    }
                                }

                                // delete group and room conversations missing on the server
                                for (ConversationMessage msg : delConversationsList) {
                                    ConversationCleaner.deleteConversation(msg);
                                }
                                // hide duplicated ones
                                for (ConversationMessage msg : hideConversationList) {
                                    ConversationMessageDao.hideConversation(msg);
                                }
                            }
                            // round 2: refresh the conversation list

                            MessageDispatcher.getInstance().post(MessageEvent.MessageType.REFRESH_CONVERSATION_MESSAGE_LIST, true);
                        }
                    });
                }
            }
        });
    }

    public static void fetchUserInfo(final long uid) {
        // Cached basic info is applied first, so a profile is shown before the request returns;
        // the fresh result is applied again on arrival.
        JSONObject cache = ResourceCache.getCache().get(ApiRequests.USER_BASIC_INFO, Long.valueOf(uid));
        if (cache != null) {
            applyUserInfo(cache);
        }
        // fetch basic info from the server
        ApiRequests.fetchUserBasicInfo(uid, true, true, new JsonResponseCallback<JSONObject>() {
            @Override
            public void onResponse(final JSONObject userInfo, boolean isFromCache, int type, int err, String errMsg) {
                if (err == 0 && userInfo != null) {
                    ThreadManager.execute(new Runnable() {
                        @Override
                        public void run() {
                            applyUserInfo(userInfo);
                        }
                    });
                } else {
                    // retry after a fixed delay
                    ThreadManager.executeDelayed(120 * 1000L, new Runnable() {
                        @Override
                        public void run() {
                            // The retry reads the current session user instead of reusing uid, so
                            // it stops once no user with a positive uid is signed in; while
                            // requests keep failing it repeats every 120 seconds.
                            UserInfo2 user = SessionManager.getInstance().getCurrentUser();
                            if (user != null && user.uid > 0) {
                                fetchUserInfo(user.uid);
                            }
                        }
                    });
                }
            }
        });
        // Runs right away on every call, not after the user info arrives.
        ChatConfigManager.getInstance().refresh();
    }

    public static void applyUserInfo(JSONObject userInfo) {
        // Fields are overwritten on the live current-user object; with no user signed in the call
        // does nothing. Missing strings become "" through optString.
        UserInfo2 user = SessionManager.getInstance().getCurrentUser();
        if (user == null) {
            return;
        }
        user.nickname = userInfo.optString("nickname");
        user.avatarUrl = userInfo.optString("avatar_url");
        // The server value is in seconds and is stored in milliseconds, e.g. 1500 becomes 1500000;
        // without it the current time in seconds is used.
        user.lastFetchTime = userInfo.optLong("last_fetch_time", System.currentTimeMillis() / 1000) * 1000;
        JSONObject bubbleConfigs = userInfo.optJSONObject("bubble_configs");
        // Bubble config, guild, kingdom avatar and subtitle list change only when their block is
        // present, so an absent block keeps the previous value.
        if (bubbleConfigs != null) {
            BubbleConfigSet bubble = new BubbleConfigSet();
            bubble.leftNormal = BubbleConfig.parse(bubbleConfigs.optJSONObject("left_normal"));
            bubble.leftPressed = BubbleConfig.parse(bubbleConfigs.optJSONObject("left_pressed"));
            bubble.rightNormal = BubbleConfig.parse(bubbleConfigs.optJSONObject("right_normal"));
            bubble.rightPressed = BubbleConfig.parse(bubbleConfigs.optJSONObject("right_pressed"));
            user.bubbleConfig = bubble;
        }

        user.vipLevel = userInfo.optInt("vip_level");

        JSONObject guild = userInfo.optJSONObject("guild");
        if (guild != null) {
            user.guild = new GuildInfo(guild);
        }

        user.avatarFrameUrl = userInfo.optString("avatar_frame_url");

        JSONObject kingdom = userInfo.optJSONObject("kingdom");
        if (kingdom != null) {
            String avatarUrl = kingdom.optString("avatar_url");
            // optString never returns null, so a kingdom without avatar_url sets "".
            if (avatarUrl != null) {
                user.kingdomAvatarUrl = avatarUrl;
            }
        }

        JSONArray jsonArray = userInfo.optJSONArray("sub_title_list");
        if (jsonArray != null) {
            user.subTitleList = jsonArray.toString();
        }

        // load text size
        Context context = LilithChatInternal.getContext();
        if (context != null) {
            // Text size comes from local preferences, not the server, with 1 when unset.
            int textSize = SdkPreferences.getPreferences(context).getInt("llc_text_size", 1);
            user.textSize = textSize;
        }
        // Posted on whichever thread called: the ThreadManager task, or fetchUserInfo's caller for
        // cached data.
        MessageDispatcher.getInstance().post(
                MessageEvent.MessageType.UPDATE_USER_INFO, user);
    }

    /**
     * Fills a row with content type 1 and an active timestamp in milliseconds, then saves or
     * activates it before returning it for comparison.
     */
    private static ConversationMessage createConversation(int msgType, JSONObject json) {
        ConversationMessage msg = new ConversationMessage();
        msg.msgType = msgType;
        msg.senderId = json.optLong("id");
        msg.senderName = json.optString("name");
        msg.avatarUrl = json.optString("avatar");
        msg.contentType = 1;
        msg.content = json.optString("content");
        msg.activeTimestamp = System.currentTimeMillis();
        ConversationMessageDao.saveOrActivate(msg);
        return msg;
    }
}
