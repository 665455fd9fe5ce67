/*
 * Groups the two write-result callbacks: one message for single writes, and a map from
 * conversation to its messages for batches.
 */
package sh.lilith.lilithchat.im.storage;

import java.util.List;
import java.util.Map;

import sh.lilith.lilithchat.pojo.ChatMessage;

/** Callbacks of the storage's writes. */
public interface MessageWriter {
    interface SingleCallback {
        void onResult(ChatMessage message);
    }

    interface BatchCallback {
        void onResult(Map<ConversationKey, List<ChatMessage>> messages);
    }
}
