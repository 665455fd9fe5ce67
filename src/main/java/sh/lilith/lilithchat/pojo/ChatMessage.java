/*
 * Models one chat message and packs its content type, status and boolean marks into a single long
 * flags word. A message is built either by create, for a new local message, or by fromMap, from a
 * React Native map. Ordering goes through compareOrder, which also backs compareTo for sorting.
 * The storage key and conversation key sit beside the public fields, and the sender's name and
 * avatar fall back to UserInfoCache.
 */
package sh.lilith.lilithchat.pojo;

import com.facebook.react.bridge.ReadableMap;

import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.common.db.UserInfoCache;
import sh.lilith.lilithchat.im.storage.ConversationKey;
import sh.lilith.lilithchat.im.storage.MessageKey;
import sh.lilith.lilithchat.session.SessionManager;

/**
 * One chat message of a conversation (msgType, targetId). The flags word holds the content type
 * (bits 0-7), the status (bits 8-11: 256 sending, 512 sent, 768 failed, 1024 unplayed, 1280 read,
 * 1536 error) and the boolean marks above them.
 */
public class ChatMessage implements Comparable<ChatMessage> {
    /**
     * Bits 0-7; the setters cut a content type above 255 to its low byte.
     */
    private static final long CONTENT_TYPE_MASK = 0xFFL;
    private static final long STATUS_MASK = 0xF00L;
    private static final long FLAG_READ = 0x1000L;
    private static final long FLAG_DELETED = 0x2000L;
    private static final long FLAG_UPPER_BOUND = 0x4000L;
    private static final long FLAG_LOWER_BOUND = 0x8000L;
    private static final long FLAG_PENDING = 0x10000L;
    /**
     * getFlags also derives the two ext bits from the fields, so they read as set whenever
     * extContent or extJson is present.
     */
    private static final long FLAG_EXT_CONTENT = 0x20000L;
    private static final long FLAG_EXT_JSON = 0x40000L;
    private static final long FLAG_UNIQUE_INDEXED = 0x80000L;

    /** Server message id; 0 or less until the server has assigned one. */
    public long msgId;
    /** Conversation type (1/4 group, 2 private, 3 system, 5 channel). */
    public int msgType;
    public long targetId;
    /** Sender uid. */
    public long uid;
    /** Sender name. */
    public String nickname;
    public String title;
    public String content;
    /** The content's extension sent with the message (duration, card fields, mentions, ...). */
    public JSONObject extContent;
    /** Local extension of the message (translation state and the like). */
    public JSONObject extJson;
    /** Milliseconds. */
    public long timestamp;
    public long seq;
    public String url;
    public boolean showOrigin;
    /** Rendered content, cached by the row that shows it. */
    public CharSequence styledContent;

    /**
     * The raw stored word; setFlags replaces it whole, so a caller restoring a message must pass
     * every bit, the status included.
     */
    private long flags;
    /**
     * Storage key; compareOrder uses it only when both messages have one.
     */
    private MessageKey key;
    private ConversationKey conversationKey;

    public ChatMessage() {
    }

    public static ChatMessage create(ConversationKey key, long uid, int contentType, String content, JSONObject ext) {
        ChatMessage msg = new ChatMessage();
        msg.msgType = key.msgType;
        msg.targetId = key.targetId;
        msg.conversationKey = key;
        msg.uid = uid;
        msg.content = content;
        msg.extContent = ext;
        msg.timestamp = System.currentTimeMillis();
        // Example: contentType 1 gives 1 | 256 | 0x1000 = 0x1101, which is status 256 with the
        // read mark set.
        msg.flags = (contentType & CONTENT_TYPE_MASK) | 256 | FLAG_READ;
        // Only the presence of the key counts; its value is not read here.
        if (ext != null && ext.has("chat_ext_unique_index")) {
            msg.flags |= FLAG_UNIQUE_INDEXED;
        }
        return msg;
    }

    public static long getTargetId(ChatMessage msg) {
        // A null message gives 0 instead of throwing.
        return msg == null ? 0 : msg.targetId;
    }

    /** Fills the message from the map React Native hands over (keys as in the native message list). */
    public void fromMap(ReadableMap map) {
        // Numbers arrive as doubles and are cast, so absent or null keys become 0 and fractional
        // values are truncated.
        msgId = (long) optDouble(map, "msg_id");
        msgType = (int) optDouble(map, "msg_type");
        targetId = (long) optDouble(map, "target_id");
        uid = (long) optDouble(map, "uid");
        timestamp = (long) optDouble(map, "timestamp");
        nickname = optString(map, "name");
        content = optString(map, "content");
        url = optString(map, "url");
        // A missing content_type sets type 0, which isTypeSupported rejects.
        setContentType((int) optDouble(map, "content_type"));
        // Without a status key the status bits keep their current value instead of being cleared.
        if (map.hasKey("status") && !map.isNull("status")) {
            setStatus(map.getInt("status"));
        }
        String ext = optString(map, "ext_content");
        // Malformed ext_content sets extContent to null, while an empty or missing string leaves
        // the earlier value untouched.
        if (ext != null && ext.length() > 0) {
            try {
                extContent = new JSONObject(ext);
            } catch (JSONException e) {
                extContent = null;
            }
        }
    }

    private static double optDouble(ReadableMap map, String name) {
        return map.hasKey(name) && !map.isNull(name) ? map.getDouble(name) : 0;
    }

    private static String optString(ReadableMap map, String name) {
        return map.hasKey(name) && !map.isNull(name) ? map.getString(name) : null;
    }

    /** The stored flags, with the ext bits also set for ext fields the message holds. */
    public long getFlags() {
        // Example: a stored 0x1101 with extContent set reads as 0x21101, and the stored word
        // itself is unchanged.
        return flags | (extContent != null ? FLAG_EXT_CONTENT : 0) | (extJson != null ? FLAG_EXT_JSON : 0);
    }

    public void setFlags(long flags) {
        this.flags = flags;
    }

    private void setFlag(long flag, boolean on) {
        flags = on ? flags | flag : flags & ~flag;
    }

    public int getContentType() {
        return (int) (flags & CONTENT_TYPE_MASK);
    }

    public void setContentType(int contentType) {
        // Only the low byte changes, e.g. 0x1101 with setContentType(3) becomes 0x1103.
        flags = (flags & ~CONTENT_TYPE_MASK) | (contentType & CONTENT_TYPE_MASK);
    }

    public int getStatus() {
        // Returns the status in place as a multiple of 256, not shifted down.
        return (int) (flags & STATUS_MASK);
    }

    public void setStatus(int status) {
        // Example: setStatus(512) on 0x1101 gives 0x1201; a status with no bits inside 0xF00, such
        // as 5, clears the status to 0.
        flags = (flags & ~STATUS_MASK) | (status & STATUS_MASK);
    }

    public boolean isRead() {
        return (flags & FLAG_READ) != 0;
    }

    public void setRead(boolean read) {
        setFlag(FLAG_READ, read);
    }

    public boolean isDeleted() {
        return (flags & FLAG_DELETED) != 0;
    }

    public void setDeleted(boolean deleted) {
        setFlag(FLAG_DELETED, deleted);
    }

    /** The newest message of a continuous run loaded from the server. */
    public boolean isUpperBound() {
        return (flags & FLAG_UPPER_BOUND) != 0;
    }

    /** The oldest message of a continuous run loaded from the server. */
    public boolean isLowerBound() {
        return (flags & FLAG_LOWER_BOUND) != 0;
    }

    /** Older messages before this lower bound are still on the server. */
    public boolean hasPending() {
        return (flags & FLAG_PENDING) != 0;
    }

    public boolean hasExtContent() {
        // Goes through getFlags, so it is true when extContent is set or when a stored word
        // carried the bit.
        return (getFlags() & FLAG_EXT_CONTENT) != 0;
    }

    public boolean hasExtJson() {
        return (getFlags() & FLAG_EXT_JSON) != 0;
    }

    /** Messages carrying chat_ext_unique_index replace the stored message with the same index. */
    public boolean isUniqueIndexed() {
        return (flags & FLAG_UNIQUE_INDEXED) != 0;
    }

    public boolean isOutgoing() {
        UserInfo2 user = SessionManager.getInstance().getCurrentUser();
        // False when there is no current user.
        return user != null && user.uid == uid;
    }

    /** Content types the chat can show: 1 text to 11 extended emotion. */
    public boolean isTypeSupported() {
        int type = getContentType();
        // Type 0, the default for a message built without one, counts as unsupported.
        return type >= 1 && type <= 11;
    }

    /** The extension a card message needs is present. */
    public boolean isValid() {
        return extContent != null && extContent.length() > 0;
    }

    public long getMessageId() {
        return msgId;
    }

    public String getSenderName() {
        if (nickname == null || nickname.length() == 0) {
            // Only a null or empty nickname triggers the cache lookup; on a cache miss that null
            // or empty nickname is returned.
            UserBasicInfo info = UserInfoCache.getInstance().getUserInfo(uid);
            if (info != null) {
                return info.nickname;
            }
        }
        return nickname;
    }

    public String getSenderAvatarUrl() {
        // The url field is not used here, and a cache miss gives null.
        UserBasicInfo info = UserInfoCache.getInstance().getUserInfo(uid);
        return info == null ? null : info.avatarUrl;
    }

    public MessageKey getKey() {
        return key;
    }

    public void setKey(MessageKey key) {
        this.key = key;
    }

    public ConversationKey getConversationKey() {
        if (conversationKey == null) {
            // Built once from the current msgType and targetId and then cached; changing those
            // fields later does not rebuild it, whereas setConversationKey updates both.
            conversationKey = ConversationKey.of(msgType, targetId);
        }
        return conversationKey;
    }

    public void setConversationKey(ConversationKey conversationKey) {
        this.conversationKey = conversationKey;
        // A null key clears the cached key, so the next getConversationKey rebuilds it, but
        // msgType and targetId stay as they were.
        if (conversationKey != null) {
            msgType = conversationKey.msgType;
            targetId = conversationKey.targetId;
        }
    }

    /** Order in the conversation: timestamp, then server id, then storage key; -1, 0 or 1. */
    public int compareOrder(ChatMessage other) {
        if (timestamp != other.timestamp) {
            // Example: equal timestamps of 1000 with msgIds 7 and 9 give -1; when the ids are
            // equal too, the keys decide if both exist, otherwise the result is 0.
            return timestamp < other.timestamp ? -1 : 1;
        }
        if (msgId != other.msgId) {
            return msgId < other.msgId ? -1 : 1;
        }
        if (key != null && other.key != null) {
            int c = key.compareTo(other.key);
            // Normalises whatever compareTo returns to -1, 0 or 1.
            return c < 0 ? -1 : (c > 0 ? 1 : 0);
        }
        return 0;
    }

    @Override
    public int compareTo(ChatMessage other) {
        return compareOrder(other);
    }
}
