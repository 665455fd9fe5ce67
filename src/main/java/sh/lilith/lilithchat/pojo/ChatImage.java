/*
 * Stores one row per image, holding its conversation (msgType, targetId), the stored message
 * index, a time, the url and an int show-origin value.
 */
package sh.lilith.lilithchat.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import sh.lilith.lilithchat.im.storage.MessageKey;

/** An image message of a conversation, kept for the image gallery of the chat. */
@Table(name = "chat_image")
public class ChatImage extends Model {
    @Column(name = "msg_type")
    public int msgType;
    @Column(name = "target_id")
    public long targetId;
    @Column(name = "msg_index")
    public long msgIndex;
    @Column(name = "timestamp")
    public long timestamp;
    @Column(name = "url")
    public String url;
    @Column(name = "show_origin")
    public int showOrigin;

    public ChatImage() {
        super();
    }

    public void setMessageKey(MessageKey key) {
        // A null key stores -1 as the index, so rows without a key hold -1.
        msgIndex = key == null ? -1L : key.getIndex();
    }
}
