/*
 * Keeps, per user id, the id of the latest common message seen, in the MultiUserConfig table.
 * Every method first checks that ActiveAndroid's Cache is initialized; if it is not, reads return
 * -1 and writes do nothing. Reads run on the caller's thread. insertConfig writes later on a
 * worker thread, while updateLastCommonMsgId writes at once under a class-wide lock.
 */
package sh.lilith.lilithchat.common.db;

import com.activeandroid.Cache;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import java.util.List;

import sh.lilith.lilithchat.lib.thread.ThreadManager;
import sh.lilith.lilithchat.pojo.MultiUserConfig;

public class MultiUserConfigDao {
    /**
     * 获取最近一条公共消息的id
     *
     * @param userId 用户id
     * @return 最近一条公共消息的id
     */
    public static long getLastCommonMsgId(long userId) {
        // -1 is the sentinel for "no row". Duplicate rows left by older versions give their
        // largest id (the ids only grow), so a stored id is never lost.
        if (!Cache.isInitialized()) {
            return -1;
        }
        List<MultiUserConfig> configs = new Select().from(MultiUserConfig.class)
                .where("userid=?", userId).execute();
        long last = -1;
        if (configs != null) {
            for (MultiUserConfig config : configs) {
                last = Math.max(last, config.lastCommonMsgId);
            }
        }
        return last;
    }

    /**
     * 插入新的用户配置
     *
     * @param userId          用户id
     * @param lastCommonMsgId 最近一条公共消息的id
     */
    public static void insertConfig(final long userId, final long lastCommonMsgId) {
        // Adds a new row without looking for an existing one. The Cache check happens now, but
        // save runs later on the worker, so the caller cannot tell when, or whether, the write
        // finished.
        if (!Cache.isInitialized()) {
            return;
        }
        ThreadManager.executeOnWorker(new Runnable() {
            @Override
            public void run() {
                MultiUserConfig config = new MultiUserConfig();
                config.userId = userId;
                config.lastCommonMsgId = lastCommonMsgId;
                config.save();
            }
        });
    }

    /**
     * 更新最近一条公共消息的id
     *
     * @param userId          用户id
     * @param lastCommonMsgId 最近一条公共消息的id
     */
    public static void updateLastCommonMsgId(final long userId, final long lastCommonMsgId) {
        if (!Cache.isInitialized()) {
            return;
        }
        // The lock makes the select-then-insert step atomic against other calls of this method, so
        // two concurrent first calls cannot both insert. The Update sets the value on every row of
        // that user, however many there are. Exceptions are printed and dropped.
        try {
            // 记录不存在时插入，否则更新
            synchronized (MultiUserConfigDao.class) {
                List<MultiUserConfig> configs = new Select().from(MultiUserConfig.class)
                        .where("userid=?", userId).execute();
                if (configs == null || configs.isEmpty()) {
                    MultiUserConfig config = new MultiUserConfig();
                    config.userId = userId;
                    config.lastCommonMsgId = lastCommonMsgId;
                    config.save();
                } else {
                    new Update(MultiUserConfig.class).set("last_common_msg_id=?", lastCommonMsgId).where("userid=?", userId).execute();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
