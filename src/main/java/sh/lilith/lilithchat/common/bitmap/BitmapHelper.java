/*
 * Sets up image loading in the background. init creates a small thread pool, and a task on that
 * pool picks a cache folder, builds a 300 MB disk cache and then an ImageLoader whose memory cache
 * is sized from the app's memory class. The public lock is notified once the disk cache exists, so
 * other code can wait on it. getLoader returns null until the background task has assigned loader.
 */
package sh.lilith.lilithchat.common.bitmap;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.widget.ImageView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import sh.lilith.lilithchat.lib.concurrent.PoolThreadFactory;
import sh.lilith.lilithchat.lib.cache.DiskCache;
import sh.lilith.lilithchat.lib.image.cache.ImageLoader;
import sh.lilith.lilithchat.lib.log.Logger;

public class BitmapHelper {

	private static volatile ImageLoader loader;

	private static ExecutorService executor;

	private static DiskCache diskCache;

	public static final Object lock = new Object();

	public static void init(final Context context) {
		// The pool is created only on the first call; later calls reuse it and queue another setup
		// task.
		if (executor == null)
			executor = new ThreadPoolExecutor(1, 3, 60L, TimeUnit.SECONDS,
					new LinkedBlockingQueue<Runnable>(),
					new PoolThreadFactory(1,
							"lilith-bitmaphelper-pool"));

		executor.execute(new Runnable() {
			@Override
			public void run() {
				File folder = context.getExternalFilesDir(null);
				String path;
				// External app storage is used only when its folder exists and media is mounted;
				// otherwise the internal files directory holds the cache.
				if (folder != null
						&& Environment.MEDIA_MOUNTED.equals(Environment
								.getExternalStorageState()))
					path = folder.getAbsolutePath() + "/cache/image";
				else
					path = context.getFilesDir().getAbsolutePath()
							+ "/cache/image";
				File diskCacheFolder = new File(path);
				diskCacheFolder.mkdirs();

				synchronized (lock) {
					diskCache = new DiskCache(diskCacheFolder,
							1024 * 1024 * 300);
					lock.notifyAll();
				}
				Logger.log(">>>>> DiskCacheWrapper created!");

				ActivityManager manager = (ActivityManager) context
						.getSystemService(Context.ACTIVITY_SERVICE);
				int memoryClass = manager.getMemoryClass();
				// For example, a memory class of 64 gives 0.3 × 67108864, about 20132659, for the
				// memory cache.
				int cacheSize = (int) (0.3F * (memoryClass * 1024 * 1024));

				// The loader shares the same executor, so its work runs on the threads that built
				// the caches.
				loader = new ImageLoader(executor, diskCache, cacheSize);
			}
		});
	}

	public static ImageLoader getLoader() {
		return loader;
	}

	/**
	 * Does nothing if called before init has finished on the pool thread, because loader is still null.
	 */
	public static void display(ImageView imageView, String url) {
		ImageLoader current = loader;
		if (current == null)
			return;
		current.displayImage(imageView, url, false);
	}

}
