package sh.lilith.lilithchat.common.db;

import sh.lilith.lilithchat.im.storage.ConversationKey;
import sh.lilith.lilithchat.im.storage.MessageKey;

/**
 * Names of the partition tables that hold a conversation's messages, and the packing of a row's
 * place (partition and row id) into the single long a MessageKey carries.
 */
public class TableNames {
    /** Message ids per partition: partition 0 holds ids up to 100000, partition 1 the next 100000. */
    public static final long PARTITION_SIZE = 100000;

    /** The low 40 bits of a packed id hold the row id, the bits above it the partition. */
    private static final int ROW_BITS = 40;
    private static final long ROW_MASK = (1L << ROW_BITS) - 1;

    public static class RowLocator {
        public final int partitionId;
        public final long rowId;

        public RowLocator(int partitionId, long rowId) {
            this.partitionId = partitionId;
            this.rowId = rowId;
        }
    }

    public static String indexName(String column) {
        return column + "_index";
    }

    /** Messages without a server id yet (0 or less) go to partition 0. */
    public static int partitionOf(long msgId) {
        return msgId <= 0 ? 0 : (int) ((msgId - 1) / PARTITION_SIZE);
    }

    public static long partitionMaxId(int partitionId) {
        return (partitionId + 1) * PARTITION_SIZE;
    }

    public static String tableName(ConversationKey conversationKey, long maxId) {
        return "chat_msg_" + conversationKey.msgType + "_" + conversationKey.targetId + "_" + maxId;
    }

    public static long pack(RowLocator rowLocator) {
        return ((long) rowLocator.partitionId << ROW_BITS) | (rowLocator.rowId & ROW_MASK);
    }

    public static RowLocator unpack(long packedId) {
        return new RowLocator((int) (packedId >>> ROW_BITS), packedId & ROW_MASK);
    }

    public static RowLocator locate(MessageKey key) {
        return unpack(key.packedId());
    }
}
