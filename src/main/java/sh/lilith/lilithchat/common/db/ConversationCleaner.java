/*
 * Deletes a conversation's list row, its partition tables and its image records inside one
 * ActiveAndroid transaction. Nothing happens while the database cache is not initialized.
 */
package sh.lilith.lilithchat.common.db;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.query.Delete;

import sh.lilith.lilithchat.im.storage.ConversationKey;
import sh.lilith.lilithchat.pojo.ConversationMessage;

/**
 * Removes a conversation from the list together with its stored messages and images.
 */
public class ConversationCleaner {
    public static void deleteConversation(ConversationMessage conversation) {
        // The conversation's senderId serves as the target id.
        deleteConversation(conversation.msgType, conversation.senderId);
    }

    public static void deleteConversation(int msgType, long targetId) {
        if (!Cache.isInitialized()) {
            return;
        }
        // If setTransactionSuccessful is not reached, endTransaction rolls back. An exception in
        // any step therefore leaves all three stores as they were.
        ActiveAndroid.beginTransaction();
        try {
            new Delete().from(ConversationMessage.class).where("msg_type=? AND sender_id=?", msgType, targetId).execute();
            ChatMessageInternalDao.dropTables(ConversationKey.of(msgType, targetId));
            ChatImageDao.deleteByTypeAndTarget(msgType, targetId);
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }
}
