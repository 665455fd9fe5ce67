/*
 * ActiveAndroid row that tracks one share card by its message id, with its type, a state code and
 * a retry counter that last across restarts.
 */
package sh.lilith.lilithchat.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/** A game share card (gift) message and its read state. */
@Table(name = "share_message")
public class ShareMessage extends Model {
    @Column(name = "share_message_id")
    public long shareMessageId;
    @Column(name = "type")
    public int type;
    @Column(name = "state")
    public int state;
    @Column(name = "retry")
    public int retry;

    public ShareMessage() {
        super();
    }
}
