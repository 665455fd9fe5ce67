/*
 * Process-wide singleton that wires one StorageComponent into a MessageLoader and a
 * ChatMessageDbStorageManager, then forwards conversation calls to that store. Run init for a user
 * before loading. It clears the key pool first, so keys from the previous user's database are not
 * reused.
 */
package sh.lilith.lilithchat.im.storage;

import android.content.Context;

import sh.lilith.lilithchat.im.BaseMessageCell;
import sh.lilith.lilithchat.pojo.ChatMessage;

/** The logged-in user's message store: the partitioned database behind one facade. */
public class MessageStorage {
    private static final MessageStorage INSTANCE = new MessageStorage();

    /**
     * Field initialisers run in order, so this must stay above loader and store; both take it at
     * construction, and moving it down would hand them null.
     */
    private final StorageComponent component = new StorageComponent();
    private final MessageLoader loader = new MessageLoader(component);
    private final MessageStorage2 store = new ChatMessageDbStorageManager(component);

    public static MessageStorage getInstance() {
        return INSTANCE;
    }

    /** Switches to the user's database (opened by DbSchemaUpdater) and reloads its table infos. */
    public void init(Context context, long uid) {
        component.keyPool().clear();
        store.reloadTableInfos(context, uid);
    }

    public MessageLoader getLoader() {
        return loader;
    }

    public MessageStorage2 getStore() {
        return store;
    }

    public void loadMessageCount(ConversationKey conv, BaseMessageCell cell) {
        store.countMessages(conv, cell);
    }

    public void loadMessages(ConversationKey conv, ConversationRecord record, MessageLoader.LoadCallback callback) {
        store.loadMessages(conv, record, callback);
    }

    public void update(ChatMessage message) {
        // Passes no callback, so the caller learns nothing of the write's result.
        store.updateMessage(message, null);
    }

    /** Drops the conversation's stored messages. */
    public void clearCache(ConversationKey conv) {
        store.clearTable(conv);
    }

    /** Drops the local extensions cached with the conversation's messages. */
    public void refreshConversation(ConversationKey conv) {
        store.flushTable(conv);
    }
}
