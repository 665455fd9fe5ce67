package sh.lilith.lilithchat.im;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.common.action.Action;
import sh.lilith.lilithchat.common.action.ActionManager;
import sh.lilith.lilithchat.common.db.ConversationMessageDao;
import sh.lilith.lilithchat.common.db.MultiUserConfigDao;
import sh.lilith.lilithchat.common.db.NewFriendReqDao;
import sh.lilith.lilithchat.common.db.UnreadCountDao;
import sh.lilith.lilithchat.common.events.MessageDispatcher;
import sh.lilith.lilithchat.common.events.MessageEvent;
import sh.lilith.lilithchat.im.storage.ConversationKey;
import sh.lilith.lilithchat.im.storage.MessageStorage;
import sh.lilith.lilithchat.im.storage.MessageWriter;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.log.Logger;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.pojo.ConversationMessage;
import sh.lilith.lilithchat.pojo.NewFriendReq;
import sh.lilith.lilithchat.pojo.UnreadCount;
import sh.lilith.lilithchat.pojo.UserInfo2;
import sh.lilith.lilithchat.sdk.NativeNotifier;
import sh.lilith.lilithchat.sdk.SdkStrings;
import sh.lilith.lilithchat.session.SessionManager;

/**
 * The chat's message pipeline over the native IM connection: sends messages (stored first, status
 * sending, then sent or failed), stores received and pulled messages, keeps the conversation list
 * and unread counts and tells the UI (MessageDispatcher) and the game (NativeNotifier).
 * Actions: 1 send, 2 pull last message ids, 3 pull chat messages, 4 pull common messages.
 */
public class ChatMessageBroker {
    private static final int ACTION_SEND = 1;
    private static final int ACTION_PULL_LAST_IDS = 2;
    private static final int ACTION_PULL_CHAT = 3;
    private static final int ACTION_PULL_COMMON = 4;
    private static final int TIMEOUT = 15000;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static ChatMessageBroker instance;

    private long lastCommonMsgId = -1;

    public static synchronized ChatMessageBroker getInstance() {
        if (instance == null) {
            instance = new ChatMessageBroker();
        }
        return instance;
    }

    /** Drops the broker of the previous user session. */
    public static synchronized void resetInstance() {
        instance = null;
    }

    /** Stores the message as sending, updates its conversation and sends it over the IM connection. */
    public void sendMessage(final ChatMessage msg, final String name, final String avatarUrl) {
        msg.setStatus(256);
        MessageStorage.getInstance().getStore().insertMessage(msg, new MessageWriter.SingleCallback() {
            @Override
            public void onResult(ChatMessage stored) {
                updateConversation(msg, name, avatarUrl, false);
                MessageDispatcher.getInstance().post(MessageEvent.MessageType.RECEIVE_NEW_MESSAGE, msg);
                submitSend(msg);
            }
        });
    }

    /** Sends a stored message that failed again, in its own row: sending, then sent or failed. */
    public void resendMessage(ChatMessage msg) {
        msg.setStatus(256);
        MessageStorage.getInstance().getStore().replaceMessage(msg);
        MessageDispatcher.getInstance().post(MessageEvent.MessageType.SEND_CHAT_MSG_START_RESENDING, msg);
        submitSend(msg);
    }

    private void submitSend(final ChatMessage msg) {
        ActionManager.getInstance().submit(new Action(ACTION_SEND, toJson(msg), TIMEOUT) {
            @Override
            public void send() {
                LilithChatInternal.sendChatMessage(seq, params.toString().getBytes(UTF8));
            }

            @Override
            public void onSuccess(JSONObject data) {
                if (data != null) {
                    msg.msgId = data.optLong("msg_id", msg.msgId);
                    msg.timestamp = data.optLong("timestamp", msg.timestamp);
                }
                finishSend(msg, 512, MessageEvent.MessageType.SEND_CHAT_MSG_SUCCEED);
            }

            @Override
            public void onError(int code, String message) {
                finishSend(msg, 768, MessageEvent.MessageType.SEND_CHAT_MSG_FAILED);
            }

            @Override
            public void onException(Exception e) {
                finishSend(msg, 768, MessageEvent.MessageType.SEND_CHAT_MSG_FAILED);
            }

            @Override
            public void onTimeout() {
                finishSend(msg, 768, MessageEvent.MessageType.SEND_CHAT_MSG_FAILED);
            }
        });
    }

    private void finishSend(ChatMessage msg, int status, MessageEvent.MessageType event) {
        msg.setStatus(status);
        MessageStorage.getInstance().getStore().replaceMessage(msg);
        MessageDispatcher.getInstance().post(event, msg);
    }

    /** Tells the game the total unread count of the conversations that count towards the badge. */
    public void showUnreadNotification() {
        int total = 0;
        for (ConversationMessage cm : ConversationMessageDao.getAvailableMessages()) {
            if (cm.isUnreadCounted()) {
                total += cm.unreadCount;
            }
        }
        NativeNotifier.sendUnreadSummary(total);
    }

    /** Restores the id of the last common message pulled by the current user. */
    public void restoreLastCommonMsgId() {
        lastCommonMsgId = MultiUserConfigDao.getLastCommonMsgId(currentUid());
    }

    /** Asks for the last message id of each conversation and pulls what is newer than stored. */
    public void pullLastMsgIds() {
        ActionManager.getInstance().submit(new Action(ACTION_PULL_LAST_IDS, new JSONObject(), TIMEOUT) {
            @Override
            public void send() {
                LilithChatInternal.pullLastMsgId(seq);
            }

            @Override
            public void onSuccess(JSONObject data) {
                JSONArray ids = data == null ? null : data.optJSONArray("last_msg_ids");
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    JSONObject o = ids.optJSONObject(i);
                    if (o == null) {
                        continue;
                    }
                    int msgType = o.optInt("msg_type");
                    long targetId = o.optLong("target_id");
                    ConversationMessage cm = ConversationMessageDao.getConversationMessage(msgType, targetId);
                    long stored = cm == null ? 0 : cm.lastMsgId;
                    if (o.optLong("last_msg_id") > stored) {
                        pullChatMessages(msgType, targetId, stored);
                    }
                }
            }
        });
    }

    private void pullChatMessages(int msgType, long targetId, long fromMsgId) {
        JSONObject params = new JSONObject();
        try {
            params.put("msg_type", msgType).put("target_id", targetId).put("from_msg_id", fromMsgId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ActionManager.getInstance().submit(new Action(ACTION_PULL_CHAT, params, TIMEOUT) {
            @Override
            public void send() {
                LilithChatInternal.pullChatMessage(seq, params.toString().getBytes(UTF8));
            }

            @Override
            public void onSuccess(JSONObject data) {
                JSONArray msgs = data == null ? null : data.optJSONArray("msgs");
                if (msgs != null) {
                    handleMessageArray(msgs);
                }
            }
        });
    }

    /** A server push (seq 0): chat messages, common-message notices and friend requests. */
    public void handlePush(int actionId, JSONObject data) {
        if (data == null) {
            return;
        }
        JSONArray msgs = data.optJSONArray("chat_msg_push_m");
        if (msgs != null) {
            handleMessageArray(msgs);
        }
        JSONObject common = data.optJSONObject("common_msg_push");
        if (common != null) {
            handleSyncNotify(common);
        }
        JSONObject request = data.optJSONObject("friend_req_push");
        if (request != null) {
            handleFriendRequest(request);
        }
    }

    /** A friend request another player sent: kept (one per player) for the new-friends page, counted and announced. */
    private void handleFriendRequest(JSONObject o) {
        NewFriendReq req = NewFriendReqDao.getByUid(o.optLong("uid"));
        if (req == null) {
            req = new NewFriendReq();
            req.uid = o.optLong("uid");
        }
        req.requestId = o.optLong("request_id");
        req.nickname = o.optString("nickname", null);
        req.avatarUrl = o.optString("avatar_url", null);
        req.requestSource = o.optInt("request_source");
        req.timestamp = o.optLong("timestamp", System.currentTimeMillis());
        req.status = 0;
        NewFriendReqDao.save(req);
        UnreadCountDao.increaseUnreadCount(UnreadCount.UnreadType.NEW_FRIEND_REQUEST, 0L);
        MessageDispatcher.getInstance().post(MessageEvent.MessageType.RECEIVED_NEW_FRIEND_REQUEST, o);
    }

    /** A notice of new common (sync) messages: pulls those after the last one pulled. */
    public void handleSyncNotify(JSONObject notify) {
        long newest = notify.optLong("last_common_msg_id", notify.optLong("msg_id"));
        if (newest <= lastCommonMsgId) {
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("from_msg_id", Math.max(lastCommonMsgId, 0));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ActionManager.getInstance().submit(new Action(ACTION_PULL_COMMON, params, TIMEOUT) {
            @Override
            public void send() {
                LilithChatInternal.pullCommonMessage(seq, params.toString().getBytes(UTF8));
            }

            @Override
            public void onSuccess(JSONObject data) {
                JSONArray msgs = data == null ? null : data.optJSONArray("msgs");
                long last = lastCommonMsgId;
                for (int i = 0; msgs != null && i < msgs.length(); i++) {
                    last = Math.max(last, msgs.optJSONObject(i) == null ? last : msgs.optJSONObject(i).optLong("msg_id"));
                }
                if (msgs != null) {
                    handleMessageArray(msgs);
                }
                if (last > lastCommonMsgId) {
                    lastCommonMsgId = last;
                    MultiUserConfigDao.updateLastCommonMsgId(currentUid(), last);
                }
            }
        });
    }

    /** Stores received messages, counts the unread ones and tells the UI and the game. */
    public void handleMessageArray(JSONArray array) {
        List<ChatMessage> messages = new ArrayList<ChatMessage>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null) {
                messages.add(parse(o));
            }
        }
        if (messages.isEmpty()) {
            return;
        }
        MessageStorage.getInstance().getStore().insertMessages(messages, new MessageWriter.BatchCallback() {
            @Override
            public void onResult(Map<ConversationKey, List<ChatMessage>> stored) {
                for (List<ChatMessage> list : stored.values()) {
                    for (ChatMessage msg : list) {
                        boolean incoming = !msg.isOutgoing();
                        // a private conversation is named after the other user, who sent it
                        String name = incoming && msg.msgType == 2 ? msg.nickname : null;
                        ConversationMessage cm = updateConversation(msg, name, null, incoming);
                        if (incoming) {
                            NativeNotifier.sendConversationMessage(msg, cm.senderName, cm.avatarUrl, isMentioned(msg));
                        }
                    }
                }
                MessageDispatcher.getInstance().post(MessageEvent.MessageType.RECEIVE_NEW_MESSAGE_LIST, stored);
                showUnreadNotification();
            }
        });
    }

    private static boolean isMentioned(ChatMessage msg) {
        JSONArray uids = msg.extContent == null ? null : msg.extContent.optJSONArray("at_sign_notify_uid_list");
        for (int i = 0; uids != null && i < uids.length(); i++) {
            if (uids.optLong(i) == currentUid()) {
                return true;
            }
        }
        return false;
    }

    private ConversationMessage updateConversation(ChatMessage msg, String name, String avatarUrl, boolean unread) {
        ConversationMessage cm = ConversationMessageDao.getConversationMessage(msg.msgType, msg.targetId);
        if (cm == null) {
            cm = new ConversationMessage();
            cm.msgType = msg.msgType;
            cm.senderId = msg.targetId;
        }
        if (name != null) {
            cm.senderName = name;
        }
        if (avatarUrl != null) {
            cm.avatarUrl = avatarUrl;
        }
        cm.uid = msg.uid;
        cm.content = summary(msg);
        cm.contentType = msg.getContentType();
        cm.timestamp = msg.timestamp;
        cm.activeTimestamp = msg.timestamp;
        cm.available = true;
        cm.lastMsgId = Math.max(cm.lastMsgId, msg.msgId);
        if (unread) {
            if (cm.unreadCount++ == 0) {
                cm.unreadIndex = msg.getKey() == null ? 0L : msg.getKey().getIndex();
            }
            if (isMentioned(msg)) {
                cm.notifyMe = true;
                cm.notifyMeContent = msg.content;
                cm.notifyMeMsgIndex = msg.getKey() == null ? -1L : msg.getKey().getIndex();
            }
        }
        cm.save();
        MessageDispatcher.getInstance().post(MessageEvent.MessageType.RECEIVED_NEW_CONVERSATION_MESSAGE, cm);
        return cm;
    }

    /** The conversation's preview of its last message: a word for pictures and voices, as the game is told. */
    private static String summary(ChatMessage msg) {
        switch (msg.getContentType()) {
            case 2:
                return SdkStrings.getString(R.string.lilithchat_sdk_voice);
            case 3:
                return SdkStrings.getString(R.string.lilithchat_sdk_photo);
            default:
                return msg.content;
        }
    }

    private static long currentUid() {
        UserInfo2 user = SessionManager.getInstance().getCurrentUser();
        return user == null ? 0 : user.uid;
    }

    private static ChatMessage parse(JSONObject o) {
        ChatMessage msg = new ChatMessage();
        msg.msgId = o.optLong("msg_id");
        msg.msgType = o.optInt("msg_type");
        msg.targetId = o.optLong("target_id");
        msg.uid = o.optLong("uid");
        msg.nickname = o.optString("nickname", null);
        msg.content = o.optString("content", null);
        msg.timestamp = o.optLong("timestamp", System.currentTimeMillis());
        msg.seq = o.optLong("seq");
        msg.url = o.optString("url", null);
        msg.setContentType(o.optInt("content_type", 1));
        msg.setStatus(msg.getContentType() == 2 ? 1024 : 512);
        Object ext = o.opt("ext_content");
        try {
            msg.extContent = ext instanceof JSONObject ? (JSONObject) ext
                    : ext instanceof String && ((String) ext).startsWith("{") ? new JSONObject((String) ext) : null;
        } catch (JSONException e) {
            Logger.warn("bad ext_content of message " + msg.msgId);
        }
        // A private message's conversation is the other user's.
        if (msg.msgType == 2 && msg.targetId == currentUid()) {
            msg.targetId = msg.uid;
        }
        return msg;
    }

    private static JSONObject toJson(ChatMessage msg) {
        JSONObject o = new JSONObject();
        try {
            o.put("msg_type", msg.msgType);
            o.put("target_id", msg.targetId);
            o.put("uid", msg.uid);
            o.put("content", msg.content);
            o.put("content_type", msg.getContentType());
            o.put("timestamp", msg.timestamp);
            if (msg.url != null) {
                o.put("url", msg.url);
            }
            if (msg.extContent != null) {
                o.put("ext_content", msg.extContent.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o;
    }
}
