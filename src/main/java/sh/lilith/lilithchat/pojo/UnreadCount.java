/*
 * Persists one badge count for each (type, ownerId) pair as an ActiveAndroid row.
 */
package sh.lilith.lilithchat.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/** A badge counter of one kind for one owner id. */
@Table(name = "unread_count")
public class UnreadCount extends Model {
    /**
     * NEW_FRIEND_REQUEST is the only constant, so every row's type holds it.
     */
    public enum UnreadType {
        NEW_FRIEND_REQUEST
    }

    @Column(name = "type")
    public UnreadType type;
    @Column(name = "owner_id")
    public long ownerId;
    @Column(name = "count")
    public int count;

    public UnreadCount() {
        super();
    }
}
