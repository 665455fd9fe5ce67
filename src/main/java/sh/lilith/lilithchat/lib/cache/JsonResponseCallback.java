/*
 * Single-method receiver used for both cache hits and fresh fetches, which fromCache tells apart.
 */
package sh.lilith.lilithchat.lib.cache;

/** Receives a cached or fetched response: data, whether it came from the cache, its expiry
 * (epoch seconds), the error code (0 = success) and message. */
public interface JsonResponseCallback<T> {
    void onResponse(T data, boolean fromCache, int expireTime, int errCode, String errMsg);
}
