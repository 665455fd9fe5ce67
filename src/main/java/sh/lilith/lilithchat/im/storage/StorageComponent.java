/*
 * Holds state shared by the storage classes; here that is only the key pool. The pool interns
 * MessageKey instances so that each distinct id, flags and offset triple maps to one object.
 */
package sh.lilith.lilithchat.im.storage;

import java.util.HashMap;
import java.util.Map;

/** What the storage managers share: the pool that hands out one MessageKey per place. */
public class StorageComponent {
    private final KeyPool keyPool = new KeyPool();

    public KeyPool keyPool() {
        return keyPool;
    }

    public static class KeyPool {
        private final Map<MessageKey, MessageKey> keys = new HashMap<MessageKey, MessageKey>();

        /**
         * Builds a probe key and returns the pooled equal one, or else stores the probe.
         * Synchronized, so two callers cannot both insert.
         */
        public synchronized MessageKey obtain(long packedId, int flags, int offset) {
            MessageKey key = new MessageKey(packedId, flags, offset);
            MessageKey pooled = keys.get(key);
            if (pooled == null) {
                keys.put(key, key);
                pooled = key;
            }
            return pooled;
        }

        public synchronized void clear() {
            keys.clear();
        }
    }
}
