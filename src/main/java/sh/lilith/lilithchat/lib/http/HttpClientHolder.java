/*
 * Lazily creates one OkHttpClient on first use and returns that same instance to every caller.
 */
package sh.lilith.lilithchat.lib.http;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/** The chat's shared HTTP client (10 s to connect, 20 s to read and write). */
public final class HttpClientHolder {
    private static volatile OkHttpClient client;

    private HttpClientHolder() {
    }

    public static OkHttpClient getClient() {
        // Double-checked locking: volatile makes the built client visible to other threads, and
        // the second check keeps two threads from both building one.
        if (client == null) {
            synchronized (HttpClientHolder.class) {
                if (client == null) {
                    client = new OkHttpClient.Builder()
                            .connectTimeout(10, TimeUnit.SECONDS)
                            .readTimeout(20, TimeUnit.SECONDS)
                            .writeTimeout(20, TimeUnit.SECONDS)
                            .build();
                }
            }
        }
        return client;
    }
}
