/*
 * Keeps, for each user id, the id of the last common message pulled, as an ActiveAndroid row, so
 * each user on the device has its own sync point.
 */
package sh.lilith.lilithchat.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/** Per-user settings: the id of the last common (sync) message pulled. */
@Table(name = "multi_user_config")
public class MultiUserConfig extends Model {
    @Column(name = "userid")
    public long userId;
    @Column(name = "last_common_msg_id")
    public long lastCommonMsgId;

    public MultiUserConfig() {
        super();
    }
}
