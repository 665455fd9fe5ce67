/*
 * Loads bitmaps by URL for screens such as ImageBrowseActivity. download first looks in a memory
 * cache keyed by URL. On a miss, one of two pooled worker threads fetches and decodes the image,
 * caches it on success, and posts the outcome to the main looper. One shared instance is created
 * on the first getInstance call.
 */
package com.teldevo.support.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.teldevo.support.service.ThreadFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Downloads remote images on a background thread and keeps them in a small memory cache; the
 * listener is called on the main thread.
 */
public class ImageDownloader {

    private static ImageDownloader instance;

    /**
     * LruCache counts entries here, not bytes, so it holds at most 20 bitmaps whatever their size.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<>(20);
    /**
     * With two threads, at most two downloads run at once and the rest wait in the queue.
     */
    private final Executor executor = Executors.newFixedThreadPool(2, new ThreadFactory());
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface OnImageLoadedListener {
        void imageLoadedSuccess(Bitmap bitmap);

        void imageLoadedFailed();
    }

    public static synchronized ImageDownloader getInstance() {
        if (instance == null) {
            instance = new ImageDownloader();
        }
        return instance;
    }

    public void download(Context context, final String url, final OnImageLoadedListener listener) {
        // A null url skips the cache lookup. The worker then can't open it, and the listener gets
        // imageLoadedFailed.
        final Bitmap cached = url != null ? cache.get(url) : null;
        if (cached != null) {
            // A hit calls the listener at once on the caller's thread, before download returns.
            listener.imageLoadedSuccess(cached);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        InputStream in = connection.getInputStream();
                        bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final Bitmap result = bitmap;
                if (result != null) {
                    // Only successes are cached, so a URL that failed is fetched again next time.
                    cache.put(url, result);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            listener.imageLoadedSuccess(result);
                        } else {
                            listener.imageLoadedFailed();
                        }
                    }
                });
            }
        });
    }
}
