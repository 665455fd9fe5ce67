/*
 * Persists one conversation-list row through ActiveAndroid, identified by the pair (msgType,
 * senderId), which are the only fields equals and hashCode compare. Two rows for the same
 * conversation therefore count as equal even when their content, counts or draft differ.
 * MessageStorage's loader turns the stored unread and mention indexes into message keys.
 * recvMsgSetting decides whether unread messages reach the badge.
 */
package sh.lilith.lilithchat.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import sh.lilith.lilithchat.im.storage.MessageKey;
import sh.lilith.lilithchat.im.storage.MessageStorage;

/**
 * One row of the conversation list: the conversation (msgType, senderId) with its last message,
 * unread state and local settings.
 */
@Table(name = "conversation_message")
public class ConversationMessage extends Model {
    @Column(name = "msg_type")
    public int msgType;
    @Column(name = "sender_id")
    public long senderId;
    @Column(name = "sender_name")
    public String senderName;
    @Column(name = "avatar_url")
    public String avatarUrl;
    @Column(name = "content")
    public String content;
    @Column(name = "content_type")
    public int contentType;
    @Column(name = "recv_msg_setting")
    public int recvMsgSetting;
    @Column(name = "ext_setting")
    public int extSetting;
    @Column(name = "unread_count")
    public int unreadCount;
    @Column(name = "unread_index")
    public long unreadIndex;
    @Column(name = "timestamp")
    public long timestamp;
    @Column(name = "active_timestamp")
    public long activeTimestamp;
    @Column(name = "is_sticky")
    public boolean isSticky;
    @Column(name = "draft")
    public String draft;
    @Column(name = "uid")
    public long uid;
    @Column(name = "notify_me")
    public boolean notifyMe;
    /**
     * Starts at -1 until a mention index is stored; toNotifyMessageKey hands the value to the
     * loader unchanged, -1 included.
     */
    @Column(name = "notify_me_msg_index")
    public long notifyMeMsgIndex = -1L;
    @Column(name = "notify_me_content")
    public String notifyMeContent;
    @Column(name = "last_msg_id")
    public long lastMsgId;
    @Column(name = "last_read_msg_id")
    public long lastReadMsgId;
    @Column(name = "available")
    public boolean available = true;
    @Column(name = "notify_msg_index_list")
    public String notifyMsgIndexList;

    public ConversationMessage() {
        super();
    }

    /** Unread messages count towards the badge unless the conversation is muted (recvMsgSetting > 0). */
    public boolean isUnreadCounted() {
        // Zero or negative counts; for example, recvMsgSetting 1 returns false, so the row's
        // unread messages stay off the badge.
        return recvMsgSetting <= 0;
    }

    /** Key of the first unread message, the anchor the chat screen opens at. */
    public MessageKey toMessageKey() {
        // Looks the key up through the shared MessageStorage loader on every call, so the result
        // follows what storage holds at that moment rather than anything cached in the row.
        return MessageStorage.getInstance().getLoader().findKey(msgType, unreadIndex, 1, 0);
    }

    /** Key of the message that mentioned the user. */
    public MessageKey toNotifyMessageKey() {
        return MessageStorage.getInstance().getLoader().findKey(msgType, notifyMeMsgIndex, 1, 0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ConversationMessage)) return false;
        ConversationMessage other = (ConversationMessage) o;
        // Only the conversation identity is compared, so a set or list lookup finds a row even
        // when its last message, unread count or draft differ.
        return msgType == other.msgType && senderId == other.senderId;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit senderId into 32 bits the way Long.hashCode does and mixes in msgType,
        // matching equals; for example, msgType 2 and senderId 5 give 31*2+5 = 67.
        return 31 * msgType + (int) (senderId ^ (senderId >>> 32));
    }
}
