/*
 * Keeps, for each conversation, the time of its last recorded action and reports how many whole
 * seconds of a shared cooldown remain. Callers store a millisecond timestamp with recordTimestamp
 * and later call getRemainingCooldown, which compares that timestamp with the current clock.
 */
package sh.lilith.lilithchat.common.cooldown;

import java.util.HashMap;
import java.util.Map;

import sh.lilith.lilithchat.im.storage.ConversationKey;

/**
 * Cooldown timestamp cache.
 * This cache contains all cooldown timestamp.
 */
public class CooldownCache {
    private Map<ConversationKey, Long> timestamps = new HashMap<>();
    /**
     * Cooldown length in seconds, shared by every conversation. It is read at query time, so
     * changing it also changes the result for timestamps already recorded.
     */
    public static long cooldownSeconds;

    private static class Holder {
        private static final CooldownCache instance = new CooldownCache();
    }

    public static final CooldownCache getInstance() {
        return Holder.instance;
    }

    /**
     * Finds the entry whose type and id both match, then counts elapsed whole seconds by integer
     * division. For example, with cooldownSeconds 30 and a record 12.9 s old, elapsed is 12 and 18
     * is returned. A conversation with no record returns 0.
     */
    public long getRemainingCooldown(long convId, int convType) {
        for (Map.Entry<ConversationKey, Long> entry : timestamps.entrySet()) {
            if (entry.getKey().msgType == convType && entry.getKey().targetId == convId) {
                long recordTimestamp = entry.getValue();
                long second = (System.currentTimeMillis() - recordTimestamp) / 1000;
                if (second >= cooldownSeconds) {
                    return 0;
                } else {
                    return cooldownSeconds - second;
                }

            }
        }
        return 0;
    }

    public void recordTimestamp(long timestamp, long convId, int convType) {
        ConversationKey key = ConversationKey.of(convType, convId);
        timestamps.put(key, timestamp);
    }
}
