/*
 * Loads bitmaps for image views and callbacks through two caches: an LRU memory cache of decoded
 * bitmaps weighed in bytes, and a disk cache of raw image bytes keyed by MD5 of the URL. A request
 * checks memory first. On a miss, an executor task reads a local file or the disk cache, and if
 * that also misses it downloads or copies the image into the disk cache and decodes again.
 * Concurrent requests for one key share a single fetch. Results reach views and callbacks on the
 * main thread.
 */
package sh.lilith.lilithchat.lib.image.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import sh.lilith.lilithchat.common.bitmap.BitmapHelper;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.cache.DiskCache;
import sh.lilith.lilithchat.lib.cache.LruMemoryCache;
import sh.lilith.lilithchat.lib.log.Logger;
import sh.lilith.lilithchat.lib.thread.ThreadManager;
import sh.lilith.lilithchat.lib.util.BitmapUtils2;
import sh.lilith.lilithchat.lib.util.CryptoUtil;
import sh.lilith.lilithchat.lib.util.DownloadHelper;
import sh.lilith.lilithchat.lib.util.IoUtils;

public class ImageLoader {
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private int jpegQuality;

    ExecutorService executor;
    /**
     * Keyed by MD5 of the URL, or by MD5 of the URL plus ImageSize for downsampled bitmaps; its
     * capacity is counted in bitmap bytes.
     */
    LruMemoryCache<String, CacheEntry> memoryCache;
    /**
     * Holds raw bytes under MD5 of the URL only, so every decoded size of a URL shares one file;
     * loadBitmapFromSource waits while this is null.
     */
    DiskCache diskCache;

    /**
     * Added to the current epoch second to form an entry's expiry.
     */
    private int defaultCacheSeconds;
    private int downloadTimeout;

    /**
     * Maps a view's hashCode to the memory key that view asked for last; deliver compares against
     * it so a reused view keeps its newest image.
     */
    private final Map<Integer, String> viewKeys = new HashMap<Integer, String>(256);
    /**
     * Maps a memory key to the views waiting on the one fetch started for that key; the list
     * exists from the first request until that fetch's result is delivered.
     */
    private final Map<String, List<ViewRequest>> pendingViews = new HashMap<String, List<ViewRequest>>();
    /**
     * Maps a disk key to callbacks that arrived while a fetch for that key was running; the
     * callback of the caller that started the fetch is not in the list.
     */
    private final Map<String, List<BitmapCallback>> pendingCallbacks = new HashMap<String, List<BitmapCallback>>();

    public ImageLoader(ExecutorService executor, DiskCache diskCache, int poolSize) {
        // Defaults are JPEG quality 50, a cache time of 2592000 seconds (30 days) and a download
        // timeout of 1.
        this(executor, diskCache, poolSize, 50, 2592000, 1);
    }

    public ImageLoader(ExecutorService executor, DiskCache diskCache, int poolSize, int jpegQuality,
                       int defaultCacheTime, int downloadTimeout) {
        // Quality is clamped: 0 or below becomes 30, and above 100 becomes 100.
        if (jpegQuality <= 0) {
            this.jpegQuality = 30;
        } else if (jpegQuality > 100) {
            this.jpegQuality = 100;
        } else {
            this.jpegQuality = jpegQuality;
        }

        this.defaultCacheSeconds = defaultCacheTime;
        this.downloadTimeout = downloadTimeout;
        if (this.defaultCacheSeconds < 60) {
            Logger.warn("Default cache time less than 60 seconds: " + this.defaultCacheSeconds + "s");
        }

        this.executor = executor;
        this.diskCache = diskCache;
        // A byte budget under 4 MB is raised to 4 MB; for example, 1,000,000 becomes 4,194,304.
        if (poolSize < 4 * 1024 * 1024) {
            poolSize = 4 * 1024 * 1024; // at least 4 MB
        }
        createMemoryCache(poolSize);
    }

    private void createMemoryCache(int size) {
        memoryCache = new LruMemoryCache<String, CacheEntry>(size) {
            @Override
            protected int sizeOf(String key, CacheEntry value) {
                // An entry weighs its bitmap's byte size. A 100x100 RGB_565 bitmap with 200 row
                // bytes weighs 20,000, and a null bitmap weighs 0.
                return entrySize(key, value);
            }

            protected int entrySize(String key, CacheEntry value) {
                return value.getSize();
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, CacheEntry oldValue, CacheEntry newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
            }
        };
    }

    /**
     * Memory-cache value holding a bitmap and its expiry in epoch seconds. It also serves as the
     * disk read callback, and its base read never decodes and reports failure.
     */
    class CacheEntry implements DiskCache.ReadCallback {

        protected int expireTime;
        protected Bitmap bitmap;

        public CacheEntry() {
        }

        public CacheEntry(Bitmap bitmap, int expireTime) {
            this.bitmap = bitmap;
            this.expireTime = expireTime;
        }

        public int getSize() {
            if (this.bitmap == null) {
                return 0;
            }

            return bitmap.getRowBytes() * bitmap.getHeight();
        }

        @Override
        public void setExpireTime(int expire) {
            this.expireTime = expire;
        }

        @Override
        public boolean read(FileInputStream fs) {
            return false;
        }
    }

    /**
     * Pairs a view with the key it was requested for, so delivery can check whether the view still
     * wants that image.
     */
    class ViewRequest {
        ImageView view;
        String key;

        public ViewRequest(ImageView view, String key) {
            this.view = view;
            this.key = key;
        }
    }

    /**
     * Runs the callback inline when already on the main thread and otherwise posts it there, so
     * callbacks always run on the main thread.
     */
    private void deliverBitmap(final BitmapCallback callback, final Bitmap bitmap) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.onBitmapLoaded(bitmap);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onBitmapLoaded(bitmap);
                }
            });
        }
    }

    public void put(final String key, final Bitmap bitmap) {
        putWithCacheSeconds(key, bitmap, defaultCacheSeconds);
    }

    public void putWithCacheSeconds(final String key, final Bitmap bitmap, final int cacheSeconds) {
        if (key == null || key.length() == 0) {
            return;
        }

        final String diskKey = CryptoUtil.md5(key);
        // The memory entry is stored before the disk write, so a load right after put finds it;
        // its expiry is now plus cacheSeconds.
        memoryCache.put(diskKey, new CacheEntry(bitmap, (int) (System.currentTimeMillis() / 1000) + cacheSeconds));

        // The disk write runs on the executor and stores a JPEG at jpegQuality, so the disk copy
        // is lossy whatever the source format.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // 放入磁盘
                diskCache.write(diskKey, cacheSeconds, new DiskCache.WriteCallback() {
                    @Override
                    public boolean write(OutputStream os) {
                        if (os == null) {
                            Logger.warn(">>>> failed to put bitmap in disk cache: %s" + key);
                            return false;
                        }

                        return bitmap
                                .compress(Bitmap.CompressFormat.JPEG, ImageLoader.this.jpegQuality, os);
                    }
                });
            }
        });
    }

    public void remove(final String key) {
        if (key == null || key.length() == 0) {
            return;
        }

        final String diskKey = CryptoUtil.md5(key);

        // Both removals run on the executor and only touch the entry under MD5 of key;
        // size-specific memory entries stay until they are evicted or expire.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ImageLoader.this.memoryCache.remove(diskKey);
                ImageLoader.this.diskCache.remove(diskKey);
            }
        });
    }

    /** Loads url into the memory and disk caches without showing it. */
    public void prefetch(String url) {
        // The empty callback discards the bitmap; the fetch still fills the caches.
        loadBitmap(LilithChatInternal.getContext(), url, new BitmapCallback() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
            }
        });
    }

    public void loadBitmap(final Context context, String uri, final BitmapCallback callback) {
        loadBitmapAsync(context, uri, null, defaultCacheSeconds, callback);
    }

    public void loadBitmapAsync(final Context context, final String url, final ImageSize size, final int cacheSeconds,
                                final BitmapCallback callback) {
        if (url == null || url.length() == 0) {
            deliverBitmap(callback, null);
            return;
        }

        final String diskKey = CryptoUtil.md5(url);
        // Looks in memory under MD5 of the URL, then under MD5 of the URL plus size; this step
        // does not touch the disk.
        Bitmap bitmap = getBitmapFromCache(diskKey, url, size);
        if (bitmap != null) {
            deliverBitmap(callback, bitmap);
        } else {
            // 排队等待相同的请求完成
            synchronized (pendingCallbacks) {
                // The first caller for a key installs an empty list and starts the fetch, while
                // later callers append themselves and return. The key ignores size, so a waiter
                // that asked for another size receives the first request's bitmap.
                List<BitmapCallback> callbacks = pendingCallbacks.get(diskKey);
                if (callbacks != null) {
                    callbacks.add(callback);
                    return;
                }

                callbacks = new ArrayList<BitmapCallback>();
                pendingCallbacks.put(diskKey, callbacks);
            }

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = fetchBitmap(context, url, diskKey, cacheSeconds, size);
                    // The starting caller's callback is served here because it was never added to
                    // the list.
                    deliverBitmap(callback, bitmap);

                    List<BitmapCallback> callbacks;
                    synchronized (pendingCallbacks) {
                        // Removing the list under the lock ends the grouping; a request arriving
                        // after this starts its own fetch.
                        callbacks = pendingCallbacks.remove(diskKey);
                    }

                    if (callbacks != null && callbacks.size() > 0) {
                        for (int i = 0; i < callbacks.size(); ++i) {
                            deliverBitmap(callbacks.get(i), bitmap);
                        }
                    }
                }
            });
        }
    }

    public void displayImage(final ImageView view, final String url, final boolean inScrollingList) {
        displayImageSized(view, url, -1, defaultCacheSeconds, false, null, inScrollingList);
    }

    public void displayImageWithPlaceholder(final ImageView view, final String url, final int placeholderResId,
                                            final boolean inScrollingList) {
        displayImageSized(view, url, placeholderResId, defaultCacheSeconds, false, null, inScrollingList);
    }

    public void displayImageWithOptions(final ImageView view, final String url,
                                        final int placeholderResId, final boolean cacheOnly, final ImageSize size, final boolean inScrollingList) {
        displayImageSized(view, url, placeholderResId, defaultCacheSeconds, cacheOnly, size, inScrollingList);
    }

    public void displayImageSized(final ImageView view, final String url, final int placeholderResId,
                                  final int cacheSeconds, final boolean cacheOnly, final ImageSize size, final boolean inScrollingList) {

        // Views are tracked in viewKeys by their hashCode.
        int hash = view.hashCode();

        if (url == null || url.length() == 0) {
            // An empty URL clears the view's recorded key, so an older in-flight result is not
            // applied to it.
            viewKeys.remove(hash);
            if (placeholderResId != -1) {
                view.setImageResource(placeholderResId);
            }

            return;
        }

        ImageSize imgSize = size;
        // Outside scrolling lists a size is derived from the view when none is given. Inside lists
        // a missing size stays null, so the unsized key MD5 of the URL is used.
        if (!inScrollingList && imgSize == null) {
            imgSize = ImageSizeCalculator.fromView(view);
        }
        String memoryKey = null;
        if (imgSize != null) {
            memoryKey = CryptoUtil.md5(url + imgSize);
        } else {
            memoryKey = CryptoUtil.md5(url);
        }

        Bitmap bitmap = getMemoryBitmap(url, memoryKey);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            viewKeys.put(hash, memoryKey);
            return;
        }

        // The placeholder stays until loadIntoView applies a cached or fetched bitmap.
        if (placeholderResId != -1) {
            view.setImageResource(placeholderResId);
        }

        {
            final String viewKey = memoryKey;
            final ImageSize finalSize = imgSize;
            // loadIntoView runs later on the main thread, after the current message finishes, and
            // may then measure the view's layout.
            ThreadManager.post(new Runnable() {
                @Override
                public void run() {
                    loadIntoView(view, url, viewKey, placeholderResId, cacheSeconds, cacheOnly, finalSize,
                            inScrollingList);
                }
            });
        }
    }

    private void loadIntoView(final ImageView view, final String url, String memoryKey, final int placeholderResId,
                              final int cacheSeconds, final boolean cacheOnly, ImageSize size, final boolean inScrollingList) {

        // 如果不在滑动的list里面,必须要imgsize
        final ImageSize imgSize = !inScrollingList && size == null ? ImageSizeCalculator.fromLayout(view) : size;
        if (!inScrollingList && size == null) {
            memoryKey = CryptoUtil.md5(url + imgSize.toString());
        }

        final String key = memoryKey;

        Bitmap bitmap = getMemoryBitmap(url, key);
        int hash = view.hashCode();
        // A fetch starts only when memory misses and cacheOnly is false; otherwise the else branch
        // handles the request.
        if (!cacheOnly && bitmap == null) {
            ViewRequest req = new ViewRequest(view, key);

            // Recording the key before queuing lets deliver check later that the view still wants
            // this key.
            viewKeys.put(hash, key);

            List<ViewRequest> requests = pendingViews.get(key);
            if (requests == null) {
                requests = new ArrayList<ViewRequest>(3);
                pendingViews.put(key, requests);
            }
            requests.add(req);

            // 之前已经放到executor里面了
            if (requests.size() > 1) {
                Logger.debug(">>>>> There's already a task running: %d, %s", requests.size(), url);
                return;
            }

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // The size is recomputed on the worker only when it is still null outside a
                    // list; otherwise the size chosen above is used.
                    ImageSize loadSize = !inScrollingList && imgSize == null ? ImageSizeCalculator.fromLayout(view) : imgSize;
                    Bitmap bitmap = fetchBitmap(view.getContext(), url, key, cacheSeconds, loadSize);
                    deliver(bitmap);
                }

                private void deliver(final Bitmap loaded) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // This runs on the main handler, so pendingViews and viewKeys are read
                            // and changed here on the main thread, as in loadIntoView.
                            List<ViewRequest> reqs = pendingViews.remove(key);
                            for (int i = reqs.size() - 1; i >= 0; --i) {
                                ViewRequest vr = reqs.get(i);
                                String k = viewKeys.get(vr.view.hashCode());
                                // A view whose current key differs was reused for another image in
                                // the meantime and is skipped. For example, a cell that asked for
                                // A and then B finds key B when A's result arrives and keeps its
                                // image.
                                if (vr.key.equals(k)) {
                                    if (loaded != null) {
                                        vr.view.setImageBitmap(loaded);
                                    } else {
                                        if (placeholderResId != -1) {
                                            vr.view.setImageResource(placeholderResId);
                                            // The key is cleared only when a placeholder was
                                            // shown; without a placeholder the view keeps its
                                            // current image and key.
                                            viewKeys.remove(vr.view.hashCode());
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            });
        } else {
            // Reached on a memory hit or a cacheOnly request. A cacheOnly miss clears the view's
            // key so an older result is not applied, and no fetch starts.
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
                viewKeys.put(hash, key);
            } else {
                viewKeys.remove(hash);
            }
        }
    }

    private Bitmap fetchBitmap(Context context, final String url, String key, final int cacheSeconds,
                               ImageSize size) {
        // A local file or the disk cache is tried first; the source is read only on a miss.
        Bitmap bitmap = loadBitmapFromSource(url, key, cacheSeconds, size);
        if (bitmap != null) {
            return bitmap;
        }

        final Context ctx = context;
        // The disk file is keyed by the URL alone, while key may include a size, so all sizes of
        // one URL share a single download.
        final String diskKey = CryptoUtil.md5(url);
        if (diskCache.write(diskKey, cacheSeconds, new DiskCache.WriteCallback() {

            @Override
            public boolean write(OutputStream os) {
                if (os == null) {
                    return false;
                }
                // URLs starting with "http" (https included) are downloaded, and
                // "assets/icons/a.png" is copied from the app asset "icons/a.png". Any other URL
                // writes nothing, and the load returns null.
                if (url.startsWith("http")) {
                    return DownloadHelper.download(url, os, downloadTimeout);
                } else if (url.startsWith("assets/")) {
                    boolean result = false;
                    InputStream is = null;
                    try {
                        is = ctx.getAssets().open(url.substring("assets/".length()));
                        result = IoUtils.copy(is, os);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        IoUtils.closeQuietly(is);
                    }
                    return result;
                }

                return false;
            }
        })) {

            // After a successful write, the bitmap is decoded from the new disk file with the same
            // size handling as a cache hit.
            bitmap = loadBitmapFromSource(url, key, cacheSeconds, size);
        }

        return bitmap;
    }

    private Bitmap getBitmapFromCache(String diskKey, String url, ImageSize size) {
        // Expired entries are still returned here; getMemoryBitmap only queues their removal.
        Bitmap bitmap = getMemoryBitmap(url, diskKey);

        if (bitmap == null && size != null) {
            diskKey = CryptoUtil.md5(url + size.toString());
            bitmap = getMemoryBitmap(url, diskKey);
        }

        return bitmap;
    }

    private Bitmap getMemoryBitmap(final String url, final String diskKey) {
        CacheEntry entry = memoryCache.get(diskKey);
        if (entry != null) {

            // if exists but expired, then delete
            if (entry.expireTime < System.currentTimeMillis() / 1000) {
                // Removal runs on the executor and the stale bitmap is still returned this once:
                // an entry with expireTime 1000 read at second 1001 is returned, and its removal
                // is queued. The disk entry is removed under MD5 of the URL, its disk key.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        memoryCache.remove(diskKey);
                        String loadKey = CryptoUtil.md5(url);
                        diskCache.remove(loadKey);
                    }
                });
            }
            return entry.bitmap;
        }
        return null;
    }

    /**
     * key is the URL here. Paths starting with "/" are decoded straight from the file and skip the
     * disk cache. Other URLs are looked up in the disk cache under MD5 of the URL.
     */
    private Bitmap loadBitmapFromSource(final String key, final String diskKey, final int cacheSeconds, ImageSize imgSize) {
        if (key.startsWith("/")) {
            try {
                String path = key;
                // The query is stripped only for opening the file: "/sdcard/a.jpg?v=2" opens
                // "/sdcard/a.jpg", while the full string still feeds the size-specific key.
                int index = key.indexOf("?");
                if (index != -1) {
                    path = key.substring(0, index);
                }

                Pair<String, Bitmap> pair = decodeFile(key, diskKey, new FileInputStream(path), imgSize, true);
                if (pair != null) {
                    // A local file's entry expires at now plus cacheSeconds; decodeFile closes the
                    // stream because shouldClose is true.
                    CacheEntry entry = new CacheEntry(pair.second, cacheSeconds
                            + (int) (System.currentTimeMillis() / 1000));
                    memoryCache.put(pair.first, entry);
                    return pair.second;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        // Block until the disk cache has been set
        if (diskCache == null) {
            // Waits until another thread sets diskCache and notifies BitmapHelper.lock; an
            // interrupt is ignored and the wait resumes.
            synchronized (BitmapHelper.lock) {
                while (diskCache == null) {
                    try {
                        BitmapHelper.lock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }

        final String loadKey = CryptoUtil.md5(key);
        final ImageSize size = imgSize;

        // The disk cache feeds the file through read and its stored expiry through
        // setExpireTime.
        CacheEntry entry = new CacheEntry() {
            @Override
            public boolean read(FileInputStream fs) {
                if (fs != null) {
                    // The stream stays open here, since shouldClose is false. On success the entry
                    // caches itself under the key decodeFile picks, with the expiry the disk cache
                    // passed through setExpireTime.
                    Pair<String, Bitmap> p = decodeFile(key, diskKey, fs, size, false);
                    if (p != null) {
                        this.bitmap = p.second;
                        memoryCache.put(p.first, this);
                        return true;
                    }
                }

                return false;
            }

            @Override
            public void setExpireTime(int expire) {
                super.setExpireTime(expire);
                // An expired stored time only queues removal of the memory and disk entries; a
                // successful read still returns the bitmap.
                if (expire < System.currentTimeMillis() / 1000) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            memoryCache.remove(diskKey);
                            diskCache.remove(loadKey);
                        }
                    });
                }
            }
        };

        if (diskCache.get(loadKey, entry)) {
            return entry.bitmap;
        }

        return null;
    }

    private Pair<String, Bitmap> decodeFile(String key, String diskKey, FileInputStream fs, ImageSize imgSize,
                                            boolean shouldClose) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPurgeable = false;
            // RGB_565 is requested as the preferred config, 2 bytes per pixel.
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                opts.inInputShareable = true;
            } else {
                opts.inInputShareable = false;
            }

            Bitmap bitmap = null;

            boolean originSize = true;
            // 加载对应大小规格的bitmap
            if (imgSize != null) {
                bitmap = decodeSampled(fs, imgSize, opts);
                // originSize stays true when the sample size is 1 or less, meaning the image was
                // decoded at full resolution.
                originSize = opts.inSampleSize <= 1;
            } else {
                bitmap = BitmapFactory.decodeStream(fs, null, opts);
            }

            if (bitmap != null) {
                // A downsampled bitmap gets its own key
                String memoryKey = diskKey;
                // A full-resolution decode is stored under diskKey even when a size was requested,
                // so the unsized lookup finds it. With an inSampleSize of 2, the key becomes MD5
                // of key plus the size's string form.
                if (!originSize) {
                    memoryKey = CryptoUtil.md5(key + imgSize.toString());
                }
                return new Pair<String, Bitmap>(memoryKey, bitmap);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Only local-file decodes close the stream here.
            if (shouldClose) {
                try {
                    fs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    private Bitmap decodeSampled(FileInputStream fs, ImageSize imgSize, BitmapFactory.Options opts) throws IOException {
        // 只decode本地数据的边界信息
        opts.inJustDecodeBounds = true;
        // The bounds pass consumes header bytes, so the channel position is saved and restored to
        // make the real decode start at the same byte; this relies on the stream being a seekable
        // FileInputStream.
        long pos = fs.getChannel().position();
        BitmapFactory.decodeStream(fs, null, opts);

        // 重置FileInputStream的位置
        fs.getChannel().position(pos);
        // The sample size comes from the width and height that the bounds pass wrote into opts,
        // compared with the target width and height.
        opts.inSampleSize = BitmapUtils2.calculateInSampleSize(opts, imgSize.width, imgSize.height);

        // 重新将InJustDecodeBounds设定为false,然后重新加载bitmap
        opts.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeStream(fs, null, opts);

        return bitmap;
    }

}
