/*
 * ActiveAndroid row for one incoming friend request: who sent it (uid, nickname, avatar), its
 * request id and source code, when it arrived, and a status code that the writing code sets and
 * reads back.
 */
package sh.lilith.lilithchat.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/** A friend request another user sent to the logged-in user. */
@Table(name = "new_friend_req")
public class NewFriendReq extends Model {
    @Column(name = "uid")
    public long uid;
    @Column(name = "request_id")
    public long requestId;
    @Column(name = "nickname")
    public String nickname;
    @Column(name = "avatar_url")
    public String avatarUrl;
    @Column(name = "request_source")
    public int requestSource;
    /** Milliseconds. */
    @Column(name = "timestamp")
    public long timestamp;
    @Column(name = "status")
    public int status;

    public NewFriendReq() {
        super();
    }
}
