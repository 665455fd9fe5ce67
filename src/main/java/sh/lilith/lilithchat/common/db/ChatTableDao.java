/*
 * Static ActiveAndroid queries over ChatMessageTableInfo rows. Each row describes one partition
 * table of a conversation by partition id, table name, message id range and message count. Every
 * lookup except queryAll filters by conversation, and results are ordered by partition_id. Older
 * and newer here mean a lower or higher partition id.
 */
package sh.lilith.lilithchat.common.db;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;

import sh.lilith.lilithchat.im.storage.ConversationKey;
import sh.lilith.lilithchat.pojo.ChatMessageTableInfo;

/**
 * Rows of ChatMessageTableInfo, one per partition table of a conversation.
 */
public class ChatTableDao {
    /**
     * Its two placeholders must be bound first, msgType and then targetId, before any placeholders
     * added after it.
     */
    private static final String CONVERSATION = "msg_type=? AND target_id=?";

    /**
     * The range starts unset (-1) and the count at 0; ChatMessageInternalDao widens them as rows
     * go in.
     */
    public static ChatMessageTableInfo createTableInfo(ConversationKey ck, long maxId, int partitionId, String tableName) {
        ChatMessageTableInfo info = new ChatMessageTableInfo();
        info.msgType = ck.msgType;
        info.targetId = ck.targetId;
        info.partitionId = partitionId;
        info.tableName = tableName;
        info.minMessageId = -1;
        info.maxMessageId = -1;
        info.messageCount = 0;
        // Saved at once. The returned object is the stored row.
        info.save();
        return info;
    }

    public static List<ChatMessageTableInfo> queryAll() {
        // Rows of every conversation together, ordered only by partition id.
        return new Select().from(ChatMessageTableInfo.class).orderBy("partition_id ASC").execute();
    }

    public static ChatMessageTableInfo queryPartition(ConversationKey ck, int partitionId) {
        // Returns null when the conversation has no partition with that id.
        return new Select().from(ChatMessageTableInfo.class)
                .where(CONVERSATION + " AND partition_id=?", ck.msgType, ck.targetId, partitionId)
                .executeSingle();
    }

    public static List<ChatMessageTableInfo> queryByConversation(ConversationKey ck) {
        return getOrderedTableInfos(ck, true);
    }

    public static void deleteTableInfos(ConversationKey ck) {
        // Removes only the info rows. The partition tables themselves are not touched here.
        new Delete().from(ChatMessageTableInfo.class).where(CONVERSATION, ck.msgType, ck.targetId).execute();
    }

    /**
     * Ascending (oldest partition first) when dirByCreatedDate is set, else descending.
     */
    public static List<ChatMessageTableInfo> getOrderedTableInfos(ConversationKey ck, boolean dirByCreatedDate) {
        return new Select().from(ChatMessageTableInfo.class)
                .where(CONVERSATION, ck.msgType, ck.targetId)
                .orderBy(dirByCreatedDate ? "partition_id ASC" : "partition_id DESC")
                .execute();
    }

    /**
     * The partitions whose stored id range covers msgId.
     */
    public static List<ChatMessageTableInfo> getTableInfosForMsgId(ConversationKey ck, long msgId) {
        // A partition with the range 100–200 matches msgId 150. A fresh partition still at -1/-1
        // matches no id of 0 or more.
        return new Select().from(ChatMessageTableInfo.class)
                .where(CONVERSATION + " AND min_message_id<=? AND max_message_id>=?", ck.msgType, ck.targetId, msgId, msgId)
                .orderBy("partition_id ASC")
                .execute();
    }

    /**
     * The partitions past partitionId on one side, nearest first: older ones when older is set.
     */
    public static List<ChatMessageTableInfo> getTableInfosBeyond(ConversationKey ck, int partitionId, boolean older) {
        // With partitions 1 to 5 and partitionId 3, older gives 2 then 1, and newer gives 4 then
        // 5. partitionId itself is never included.
        return new Select().from(ChatMessageTableInfo.class)
                .where(CONVERSATION + (older ? " AND partition_id<?" : " AND partition_id>?"), ck.msgType, ck.targetId, partitionId)
                .orderBy(older ? "partition_id DESC" : "partition_id ASC")
                .execute();
    }

    /**
     * The partitions strictly between the two, oldest first.
     */
    public static List<ChatMessageTableInfo> getTableInfosBetween(ConversationKey ck, int fromPartitionId, int toPartitionId) {
        // Both bounds are exclusive. From 2 to 5 gives 3 and 4, and adjacent or equal ids give an
        // empty list.
        return new Select().from(ChatMessageTableInfo.class)
                .where(CONVERSATION + " AND partition_id>? AND partition_id<?", ck.msgType, ck.targetId, fromPartitionId, toPartitionId)
                .orderBy("partition_id ASC")
                .execute();
    }
}
