/*
 * Thin subclass that adds no behaviour; size counts entries unless sizeOf is overridden.
 */
package sh.lilith.lilithchat.lib.cache;

import android.util.LruCache;

/** A memory cache that drops the least recently used entries beyond its size limit. */
public class LruMemoryCache<K, V> extends LruCache<K, V> {
    public LruMemoryCache(int maxSize) {
        super(maxSize);
    }
}
