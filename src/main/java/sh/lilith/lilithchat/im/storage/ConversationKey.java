/*
 * Value key naming one conversation by its message type and target id, so it can index maps and
 * sets. Instances come only from the of factory, equality and hash use both fields, and toString
 * gives the "type:id" form.
 */
package sh.lilith.lilithchat.im.storage;

/** Identifies a conversation: its type (1/4 group, 2 private, 3 system, 5 channel) and target id. */
public final class ConversationKey {
    public final int msgType;
    public final long targetId;

    private ConversationKey(int msgType, long targetId) {
        this.msgType = msgType;
        this.targetId = targetId;
    }

    public static ConversationKey of(int msgType, long targetId) {
        return new ConversationKey(msgType, targetId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ConversationKey)) return false;
        ConversationKey other = (ConversationKey) o;
        return msgType == other.msgType && targetId == other.targetId;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by xoring its halves, so ids that differ only above bit
        // 31 still hash apart.
        return 31 * msgType + (int) (targetId ^ (targetId >>> 32));
    }

    @Override
    public String toString() {
        return msgType + ":" + targetId;
    }
}
