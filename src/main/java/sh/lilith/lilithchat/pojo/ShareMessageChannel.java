/*
 * Works like ShareMessage but for a card posted in a channel: besides the message id, type, state
 * and retry counter, it stores msgType and channelId, which name the conversation the card was
 * posted in.
 */
package sh.lilith.lilithchat.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/** A share card message posted in a channel conversation. */
@Table(name = "share_message_channel")
public class ShareMessageChannel extends Model {
    @Column(name = "share_message_id")
    public long shareMessageId;
    @Column(name = "msg_type")
    public int msgType;
    @Column(name = "channel_id")
    public long channelId;
    @Column(name = "type")
    public int type;
    @Column(name = "state")
    public int state;
    @Column(name = "retry")
    public int retry;

    public ShareMessageChannel() {
        super();
    }
}
