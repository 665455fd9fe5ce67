/*
 * Synchronous fetch that returns the response directly; params is the request body as text.
 */
package sh.lilith.lilithchat.lib.cache;

/** Fetches what the cache misses: the response to url for the given request body. */
public interface DataLoader {
    DataResult fetch(String url, String params);
}
