/*
 * Contract of a conversation message store, implemented by ChatMessageDbStorageManager. It covers
 * counting, windowed and id-based loading, single and batch writes, and per-conversation clearing.
 * Every method returns void, so any result reaches the caller only through a callback or cell
 * argument.
 */
package sh.lilith.lilithchat.im.storage;

import android.content.Context;

import java.util.List;

import sh.lilith.lilithchat.im.BaseMessageCell;
import sh.lilith.lilithchat.pojo.ChatMessage;

/** A message store: counts, loads and writes the messages of conversations. */
public interface MessageStorage2 {
    void countMessages(ConversationKey conv, BaseMessageCell cell);

    void loadMessages(ConversationKey conv, ConversationRecord record, MessageLoader.LoadCallback callback);

    void loadMessagesAround(ConversationKey conv, ChatMessage anchor, int count, boolean reversed, MessageLoader.LoadCallback callback);

    void loadMessageById(ConversationKey conv, long msgId, MessageLoader.LoadCallback callback);

    void insertMessage(ChatMessage msg, MessageWriter.SingleCallback callback);

    /**
     * Batch results arrive grouped by conversation, as BatchCallback's map shows.
     */
    void insertMessages(List<ChatMessage> messages, MessageWriter.BatchCallback callback);

    void updateMessage(ChatMessage message, MessageWriter.SingleCallback callback);

    void replaceMessage(ChatMessage message);

    void deleteMessage(ChatMessage message);

    void clearTable(ConversationKey conv);

    void flushTable(ConversationKey conv);

    void updateMessageContent(ConversationKey conv, MessageKey key, String ext, long version);

    /**
     * MessageStorage.init calls this right after clearing the key pool.
     */
    void reloadTableInfos(Context context, long uid);
}
