/*
 * Holds one row per partition table: the conversation it belongs to, its partition number and
 * table name, how many messages it holds, and its lowest and highest message id.
 */
package sh.lilith.lilithchat.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/** One partition table of a conversation's messages with its message-id range and row count. */
@Table(name = "chat_message_table_info")
public class ChatMessageTableInfo extends Model {
    @Column(name = "msg_type")
    public int msgType;
    @Column(name = "target_id")
    public long targetId;
    @Column(name = "partition_id")
    public int partitionId;
    @Column(name = "table_name")
    public String tableName;
    @Column(name = "message_count")
    public int messageCount;
    /**
     * Both bounds start at -1 in a new object.
     */
    @Column(name = "min_message_id")
    public long minMessageId = -1;
    @Column(name = "max_message_id")
    public long maxMessageId = -1;

    public ChatMessageTableInfo() {
        super();
    }

    /** -1 when this partition comes before the other, 0 for the same partition, 1 after it. */
    public int compareRange(ChatMessageTableInfo other) {
        // Only partitionId is compared and the id range is ignored, e.g. partitions 2 and 3 give
        // -1 whatever their ids.
        return partitionId < other.partitionId ? -1 : (partitionId == other.partitionId ? 0 : 1);
    }
}
