/*
 * Static ActiveAndroid reads and writes of conversation list rows, keyed by msg_type and
 * sender_id. Every method first checks Cache.isInitialized. When the database is not ready it does
 * nothing, or returns an empty list, null or false. The per-field setters go through obtain, which
 * loads or creates the row, and then save the whole row. The UPDATE-based methods change only rows
 * that already exist and leave missing conversations absent.
 */
package sh.lilith.lilithchat.common.db;

import com.activeandroid.Cache;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import java.util.ArrayList;
import java.util.List;

import sh.lilith.lilithchat.im.storage.ConversationKey;
import sh.lilith.lilithchat.pojo.ConversationMessage;

/**
 * The conversation list: one ConversationMessage row per conversation (msg_type, sender_id).
 * The setters that take a conversation key create the row when it is not there yet.
 */
public class ConversationMessageDao {
    private static final String CONVERSATION = "msg_type=? AND sender_id=?";

    /**
     * Conversations not hidden, sticky ones first, then the most recent.
     */
    public static List<ConversationMessage> getAvailableMessages() {
        if (!Cache.isInitialized()) {
            return new ArrayList<>();
        }
        // Visible rows are stored with available 1. hideConversation sets it to 0.
        return new Select().from(ConversationMessage.class).where("available=?", 1)
                .orderBy("is_sticky DESC, timestamp DESC").execute();
    }

    public static ConversationMessage getConversationMessage(int msgType, long senderId) {
        if (!Cache.isInitialized()) {
            return null;
        }
        // Returns null when there is no such row.
        return new Select().from(ConversationMessage.class).where(CONVERSATION, msgType, senderId).executeSingle();
    }

    /**
     * A new row is not saved here. The caller's save inserts it with only the key and the one
     * changed field set.
     */
    private static ConversationMessage obtain(int msgType, long senderId) {
        ConversationMessage message = getConversationMessage(msgType, senderId);
        if (message == null) {
            message = new ConversationMessage();
            message.msgType = msgType;
            message.senderId = senderId;
        }
        return message;
    }

    public static void setSenderName(int msgType, long senderId, String senderName) {
        if (!Cache.isInitialized()) {
            return;
        }
        ConversationMessage message = obtain(msgType, senderId);
        message.senderName = senderName;
        message.save();
    }

    public static void setAvatarUrl(int msgType, long senderId, String avatarUrl) {
        if (!Cache.isInitialized()) {
            return;
        }
        ConversationMessage message = obtain(msgType, senderId);
        message.avatarUrl = avatarUrl;
        message.save();
    }

    public static void setSenderNameAndAvatar(int msgType, long senderId, String senderName, String avatarUrl) {
        if (!Cache.isInitialized()) {
            return;
        }
        ConversationMessage message = obtain(msgType, senderId);
        message.senderName = senderName;
        message.avatarUrl = avatarUrl;
        message.save();
    }

    /**
     * A muted conversation (recvMsgSetting 1) no longer counts towards the unread badge.
     */
    public static void setRecvMsgSetting(int msgType, long senderId, boolean muted) {
        if (!Cache.isInitialized()) {
            return;
        }
        ConversationMessage message = obtain(msgType, senderId);
        // Stored as 1 when muted and 0 otherwise.
        message.recvMsgSetting = muted ? 1 : 0;
        message.save();
    }

    public static void setSticky(int msgType, long senderId, boolean sticky) {
        if (!Cache.isInitialized()) {
            return;
        }
        ConversationMessage message = obtain(msgType, senderId);
        message.isSticky = sticky;
        message.save();
    }

    public static void setTimestamp(int msgType, long senderId, long timestamp) {
        if (!Cache.isInitialized()) {
            return;
        }
        ConversationMessage message = obtain(msgType, senderId);
        message.timestamp = timestamp;
        message.save();
    }

    /**
     * Stores the sticky flag and the timestamp the list sorted it by.
     */
    public static void updateSticky(ConversationMessage conversation) {
        if (!Cache.isInitialized()) {
            return;
        }
        // The boolean is bound as 1 or 0. Only these two columns are written, so the other fields
        // of the passed object are not saved.
        new Update(ConversationMessage.class).set("is_sticky=?, timestamp=?", conversation.isSticky ? 1 : 0, conversation.timestamp)
                .where(CONVERSATION, conversation.msgType, conversation.senderId).execute();
    }

    public static void clearUnread(ConversationMessage conversation) {
        if (!Cache.isInitialized()) {
            return;
        }
        // The unread count, unread index and notify_me are reset together.
        new Update(ConversationMessage.class).set("unread_count=?, unread_index=?, notify_me=?", 0, 0, 0)
                .where(CONVERSATION, conversation.msgType, conversation.senderId).execute();
    }

    /**
     * Drops the conversation's stored messages and empties its last message and unread state;
     * the conversation itself stays in the list.
     */
    public static void clearMessages(int msgType, long senderId) {
        if (!Cache.isInitialized()) {
            return;
        }
        ChatMessageInternalDao.dropTables(ConversationKey.of(msgType, senderId));
        // content, the last message shown, is emptied along with the unread count and notify_me.
        new Update(ConversationMessage.class).set("content=?, unread_count=?, notify_me=?", "", 0, 0)
                .where(CONVERSATION, msgType, senderId).execute();
    }

    /**
     * Returns whether the conversation was new and has been stored.
     */
    public static boolean saveIfAbsent(ConversationMessage conversation) {
        // Returns false both when the database is not ready and when the row already exists. In
        // either case the passed object is not saved.
        if (!Cache.isInitialized() || getConversationMessage(conversation.msgType, conversation.senderId) != null) {
            return false;
        }
        conversation.save();
        return true;
    }

    /**
     * Stores a conversation the server lists: a known one gets the server's name, avatar and
     * activity time and is shown again; an unknown one is added.
     */
    public static void saveOrActivate(ConversationMessage conversation) {
        if (!Cache.isInitialized()) {
            return;
        }
        ConversationMessage stored = getConversationMessage(conversation.msgType, conversation.senderId);
        if (stored == null) {
            conversation.available = true;
            conversation.save();
        } else {
            // Only the name, avatar and active timestamp come from the server. Stored fields such
            // as unread state and the sticky flag are kept.
            stored.senderName = conversation.senderName;
            stored.avatarUrl = conversation.avatarUrl;
            stored.activeTimestamp = conversation.activeTimestamp;
            stored.available = true;
            stored.save();
        }
    }

    /**
     * Hides this one row, e.g. a duplicate of a conversation listed twice.
     */
    public static void hideConversation(ConversationMessage conversation) {
        if (!Cache.isInitialized()) {
            return;
        }
        // Matches by row Id, so other rows with the same conversation key stay visible.
        new Update(ConversationMessage.class).set("available=?", 0).where("Id=?", conversation.getId()).execute();
    }
}
