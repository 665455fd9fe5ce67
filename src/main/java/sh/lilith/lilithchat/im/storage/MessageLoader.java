/*
 * Turns conversation positions into MessageKey and ConversationRecord values for
 * MessageStorage.loadMessages. Every key comes from the shared StorageComponent pool, so repeated
 * lookups of the same place return the same instance. findKeyAround resolves a server message id
 * through the DAO and falls back to a key at packed id 0 when the message is not stored.
 */
package sh.lilith.lilithchat.im.storage;

import android.util.Pair;

import sh.lilith.lilithchat.common.db.ChatMessageInternalDao;
import sh.lilith.lilithchat.common.db.TableNames;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.pojo.ChatMessageTableInfo;

/** Builds the keys and load windows that MessageStorage.loadMessages reads. */
public class MessageLoader {
    private final StorageComponent component;

    MessageLoader(StorageComponent component) {
        this.component = component;
    }

    /** A key at packedId (kind is the conversation type the id belongs to) with flags and offset. */
    public MessageKey findKey(int kind, long packedId, int flags, int offset) {
        // kind is not used here, because the pool keys only on id, flags and offset.
        return component.keyPool().obtain(packedId, flags, offset);
    }

    /**
     * A key at the stored message with server id msgId in conversation conv, with flags and offset;
     * when the message is not stored, a key counting from the newest message with that offset.
     * Reads the database on the calling thread.
     */
    public MessageKey findKeyAround(ConversationKey conv, long msgId, int flags, int offset) {
        Pair<ChatMessage, ChatMessageTableInfo> found = ChatMessageInternalDao.findMessageAndTable(conv, msgId,
                new ChatMessageInternalDao.StorageResolver() {
                    @Override
                    public MessageKey resolve(TableNames.RowLocator loc) {
                        // Rows the DAO locates get a key with flag 1 and offset 0, marking a
                        // stored row.
                        return component.keyPool().obtain(TableNames.pack(loc), 1, 0);
                    }
                });
        // Any missing link takes the fallback: no result, no message, or a message without a key.
        if (found == null || found.first == null || found.first.getKey() == null) {
            // The fallback drops the caller's flags and keeps only the offset, at packed id 0.
            return findKey(conv.msgType, 0L, 0, offset);
        }
        // The found key's own flags and offset are replaced by the caller's, which yields a
        // possibly different pooled key.
        return findKey(conv.msgType, found.first.getKey().packedId(), flags, offset);
    }

    /** A single-side window of count messages from key. */
    public ConversationRecord loadRecord(MessageKey key, int count) {
        return new ConversationRecord(key, null, count, 1);
    }

    public interface LoadCallback {
        void onMessage(ChatMessage msg);

        void onLoaded(int total, ChatMessage first, ChatMessage last, LoadState state);
    }

    public static class LoadState {
        public boolean hasPending;
        public boolean fromLocal;
        public boolean emptyLower;
        public boolean emptyUpper;
        public ChatMessage lowest;
        public ChatMessage highest;
    }
}
