/*
 * Stores one group member as an ActiveAndroid row, where groupId and uid together say which member
 * of which group the nickname and avatar belong to.
 */
package sh.lilith.lilithchat.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/** A member of a group as stored for the group's member list. */
@Table(name = "group_member_info")
public class GroupMemberInfo extends Model {
    @Column(name = "group_id")
    public long groupId;
    @Column(name = "uid")
    public long uid;
    @Column(name = "nickname")
    public String nickname;
    @Column(name = "avatar_url")
    public String avatarUrl;

    public GroupMemberInfo() {
        super();
    }
}
