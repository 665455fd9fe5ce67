package sh.lilith.lilithchat.common.db;

import com.activeandroid.Cache;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import sh.lilith.lilithchat.pojo.UnreadCount;

/**
 * Badge counters, one row per kind and owner.
 */
public class UnreadCountDao {
    private static final String COUNTER = "type=? AND owner_id=?";

    public static int getUnreadCount(UnreadCount.UnreadType type, long ownerId) {
        if (!Cache.isInitialized()) {
            return 0;
        }
        UnreadCount count = new Select().from(UnreadCount.class).where(COUNTER, type.name(), ownerId).executeSingle();
        return count == null ? 0 : count.count;
    }

    /** One more of the kind for the owner; the row is made at the first. */
    public static void increaseUnreadCount(UnreadCount.UnreadType type, long ownerId) {
        if (!Cache.isInitialized()) {
            return;
        }
        UnreadCount count = new Select().from(UnreadCount.class).where(COUNTER, type.name(), ownerId).executeSingle();
        if (count == null) {
            count = new UnreadCount();
            count.type = type;
            count.ownerId = ownerId;
        }
        count.count++;
        count.save();
    }

    public static void clearUnreadCount(UnreadCount.UnreadType type, long ownerId) {
        if (!Cache.isInitialized()) {
            return;
        }
        new Update(UnreadCount.class).set("count=?", 0).where(COUNTER, type.name(), ownerId).execute();
    }
}
