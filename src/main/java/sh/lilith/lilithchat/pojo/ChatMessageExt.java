/*
 * Maps a stored message, identified by conversation type, target and message index, to its
 * extension kept as a JSON string; this class only holds the columns and does no parsing.
 */
package sh.lilith.lilithchat.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/** Extended data kept beside a stored message (its ext json by message index). */
@Table(name = "chat_message_ext")
public class ChatMessageExt extends Model {
    @Column(name = "msg_type")
    public int msgType;
    @Column(name = "target_id")
    public long targetId;
    @Column(name = "msg_index")
    public long msgIndex;
    @Column(name = "ext_json")
    public String extJson;

    public ChatMessageExt() {
        super();
    }
}
