/*
 * Records, as an ActiveAndroid row, that the logged-in user sent a friend request to uid, and when
 * it was sent.
 */
package sh.lilith.lilithchat.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/** A friend request the logged-in user sent to another user. */
@Table(name = "new_friend_req_to_others")
public class NewFriendReqToOthers extends Model {
    @Column(name = "uid")
    public long uid;
    @Column(name = "timestamp")
    public long timestamp;

    public NewFriendReqToOthers() {
        super();
    }
}
