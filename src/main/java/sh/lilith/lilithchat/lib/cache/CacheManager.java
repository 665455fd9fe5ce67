/*
 * Caches JSON responses under request keys in two tiers: an in-memory LRU weighted by each entry's
 * UTF-8 byte length, and a disk cache that a background executor task creates. Reads try memory,
 * then disk through getOrLoad, and load() can hand back cached data at once and then fetch fresh
 * data from the DataLoader when the entry's expire time has passed. Concurrent fetches of one key
 * are merged in pendingLoaders, so a single network call answers every waiting callback;
 * loadingKeys merges concurrent disk reads the same way. Any disk access first waits on diskLock
 * until the disk cache exists.
 */
package sh.lilith.lilithchat.lib.cache;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import sh.lilith.lilithchat.lib.cache.DiskCache;
import sh.lilith.lilithchat.lib.cache.LruMemoryCache;
import sh.lilith.lilithchat.lib.log.Logger;
import sh.lilith.lilithchat.lib.util.ByteArrayStream;
import sh.lilith.lilithchat.lib.util.IoUtils;

public class CacheManager {
	/**
	 * Weighted by CacheEntry.getSize, so the limit counts bytes of serialized JSON, not entries.
	 */
	private LruMemoryCache<String, CacheEntry> memoryCache;
	private DiskCache diskCache;
	private DataLoader loader;
	private ExecutorService executor;
	/**
	 * Bound to the main looper; notifyCallback posts through it to reach the UI thread.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Prepended to each request URL in fetchAndNotify; when null the URL is used as is.
	 */
	private String keyPrefix;
	
	/**
	 * Maps a key with a fetch in flight to the callbacks waiting for it; the key's presence alone
	 * marks the fetch as started, and notifyListeners removes it.
	 */
	private final Map<String, List<JsonResponseCallback<?>>> pendingLoaders = new HashMap<String, List<JsonResponseCallback<?>>>();
	/**
	 * Only the presence of a key matters: it marks a disk read running for that key.
	 */
	private final Map<String, Boolean> loadingKeys = new HashMap<String, Boolean>();
	/**
	 * Guards creation of diskCache; waiters loop until it is non-null.
	 */
	private final Object diskLock = new Object();
	
	/**
	 * Limits below the minimum are raised: memory to 1 MiB and disk to 2 MiB, so a memory limit of
	 * 500000 becomes 1048576.
	 */
	public CacheManager(File diskCacheDir, DataLoader loader, int memoryCacheLimit, int diskCacheLimit, int poolSize, int maxPoolSize) {
		this.loader = loader;
		// Pool threads above the core count are let go after 60 seconds idle.
		this.executor = new ThreadPoolExecutor(poolSize, maxPoolSize, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), Executors.defaultThreadFactory());
		
		if (memoryCacheLimit < 1024*1024) {
			memoryCacheLimit = 1024*1024;
		}
		if (diskCacheLimit < 2*1024*1024) {
			diskCacheLimit = 2*1024*1024;
		}
		initCaches(diskCacheDir, memoryCacheLimit, diskCacheLimit);
	}
	
	public CacheManager(File diskCacheDir, DataLoader loader, int memoryCacheLimit, int diskCacheLimit) {
		this(diskCacheDir, loader, memoryCacheLimit, diskCacheLimit, 2, 4);
	}
	
	/**
	 * The memory cache exists as soon as this returns; diskCache stays null until the executor
	 * task runs.
	 */
	private void initCaches(final File diskCacheDir, final int memoryCacheLimit, final int diskCacheLimit) {
		memoryCache = new LruMemoryCache<String, CacheManager.CacheEntry>(memoryCacheLimit) {
			@Override
			protected int sizeOf(String key, CacheManager.CacheEntry value) {
				return entrySize(key, value);
			}

			@Override
			protected void entryRemoved(boolean evicted, String key, CacheManager.CacheEntry oldValue, CacheManager.CacheEntry newValue) {
				super.entryRemoved(evicted, key, oldValue, newValue);
				Logger.info(">>>>> memory entry removed: " + key + ", " + evicted + ", " + this.size());
			}
			
			protected int entrySize(String key, CacheEntry value) {
				return value.getSize();
			}
		};
		
		// the disk cache is created in the background; users wait on diskLock until it exists
		executor.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (diskLock) {
					diskCache = new DiskCache(diskCacheDir, diskCacheLimit);
					diskLock.notifyAll();
				}
				Logger.info(">>>>> DiskCacheWrapper created!");
			}
		});
	}
	
	public void setKeyPrefix(String keyPrefix) {
		this.keyPrefix = keyPrefix;
	}
	
	/** Get data from cache, or null if the data is not cached. */
	public JSONObject get(CacheRequest request, Object... vars) {
		Logger.info(">>>>> HTTP request: %s", request.getUrl());
		// A memory miss falls back to getOrLoad, which reads disk; an expired entry found in
		// memory is still returned and no fetch starts here.
		String key = request.buildKey(vars);
		CacheEntry entry = getCached(key, false);
		if (entry == null || isExpired(entry)) {
			if (entry == null) {
				entry = getOrLoad(key, false);
			}
		}
		return entry != null ? entry.data : null;
	}
	
	public long getCacheTimeStamp(CacheRequest request, Object... vars)
	{
		Logger.info(">>>>> loadCacheActiveTimeStamp: %s", request.getUrl());
		String key = request.buildKey(vars);
		CacheEntry entry = getCached(key, false);
		if (entry == null || isExpired(entry)) {
			if (entry == null) {
				entry = getOrLoad(key, false);
			}
		}
		// Gives the store time in seconds: stored at 1000 with a 300 s duration, expireTime is
		// 1300 and this returns 1000 if the request's duration is unchanged; -1 when nothing is
		// cached.
		return entry != null ? entry.expireTime - request.getDuration() : -1;
	}
	
	public void load(final CacheRequest request, final boolean forceNetwork, final boolean notifyOnFetch, final boolean async, final JsonResponseCallback<JSONObject> callback, final Object... vars) {
		Logger.info(">>>>> HTTP request: %s", request.getUrl());
		final String key = request.buildKey(vars);
		// Fast path: memory only, on the calling thread.
		if (!forceNetwork) {
			CacheEntry entry = getCached(key, false);
			if (entry != null) {
				// Cached data is delivered first; when expired a refetch follows, and
				// notifyOnFetch decides whether the same callback also hears the fresh result.
				notifyCallback(entry.data, true, entry.expireTime, 0, null, callback, async);
				if (isExpired(entry)) {
					runOn(async, new Runnable() {
						@Override
						public void run() {
							fetchAndNotify(key, request, async, notifyOnFetch ? callback : null, vars);
						}
					});
				}
				return;
			}
		}
		
		// Slow path, on the executor when async: try disk, then the network.
		runOn(async, new Runnable() {
			@Override
			public void run() {
				if (!forceNetwork) {
					CacheEntry entry = getOrLoad(key, false);
					if (entry != null) {
						notifyCallback(entry.data, true, entry.expireTime, 0, null, callback, async);
						if (isExpired(entry)) {
							fetchAndNotify(key, request, async, notifyOnFetch ? callback : null, vars);
						}
						return;
					}
				}
				// Reached with forceNetwork or when neither memory nor disk has the key.
				fetchAndNotify(key, request, async, callback, vars);
			}
		});
	}
	
	@SuppressWarnings("unchecked")
	private void fetchAndNotify(String key, CacheRequest request, boolean async, JsonResponseCallback<?> callback, Object... vars) {
		// With an empty key the callback is answered directly with code 551, without touching
		// pendingLoaders.
		if (key == null || "".equals(key)) {
			if (callback != null) {
				callback.onResponse(null, false, 0, 551, "key is empty");
			}
			return;
		}
		
		// The first caller for a key registers the list and goes on to fetch; later callers only
		// append and return, and are served by the first caller's notifyListeners. A null callback
		// still registers the key, which makes getOrLoad return null meanwhile.
		synchronized (pendingLoaders) {
			List<JsonResponseCallback<?>> list = pendingLoaders.get(key);
			if (list != null) {
				if (callback != null) {
					list.add(callback);
				}
				return;
			} else {
				list = new ArrayList<JsonResponseCallback<?>>();
				if (callback != null) {
					list.add(callback);
				}
				pendingLoaders.put(key, list);
			}
		}
		
		// With no loader, every waiter gets code 551 and the key is cleared from pendingLoaders.
		if (loader == null) {
			notifyListeners(key, null, false, 0, 551, "NetworkDataLoader not set.", async);
			return;
		}
		
		DataResult result;
		final String url = keyPrefix != null ? keyPrefix + request.getUrl() : request.getUrl();
		
		try {
			result = loader.fetch(url, request.getParams(vars).toString());
		} catch (Throwable t) {
			notifyListeners(key, null, false, 0, 551, "requesting data failed.", async);
			throw t;
		}
		
		if (result == null) {
			notifyListeners(key, null, false, 0, 551, "requesting data failed.", async);
		} else {
			// Only code 0 is cached and carries a real expire time; other codes pass the data on
			// with expire time 0 and nothing stored.
			if (result.code == 0) {
				CacheEntry entry = put(key, result.data, request.getDuration(), async);
				notifyListeners(key, result.data, false, entry.expireTime, result.code, result.message, async);
			} else {
				notifyListeners(key, result.data, false, 0, result.code, result.message, async);
			}
		}
	}
	
	/**
	 * The list is removed under the lock but called outside it, so a callback that starts a new
	 * fetch for the same key registers a fresh list.
	 */
	private void notifyListeners(String key, Object data, boolean fromCache, int expiredTime, int errCode, String errMsg, boolean async) {
		List<?> listeners;
		synchronized (pendingLoaders) {
			listeners = pendingLoaders.remove(key);
		}
		if (listeners != null && listeners.size() > 0) {
			for (int i=0; i<listeners.size(); i++) {
				notifyCallback(data, fromCache, expiredTime, errCode, errMsg, (JsonResponseCallback) listeners.get(i), async);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public <T> void notifyCallback(final T data, final boolean fromCache, final int expiredTime, final int errCode, final String errMsg, final JsonResponseCallback<T> callback, boolean async) {
		if (callback == null) {
			return;
		}
		// Posts only when async and off the main thread; otherwise the callback runs on the
		// calling thread.
		if (async && Looper.getMainLooper() != Looper.myLooper()) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					callback.onResponse(data, fromCache, expiredTime, errCode, errMsg);
				}
			});
		} else {
			callback.onResponse(data, fromCache, expiredTime, errCode, errMsg);
		}
	}
	
	/**
	 * Expire time is now in seconds plus the duration: now 1000 and 60 gives 1060. Memory is
	 * updated at once, the disk write may run on the executor; an empty key returns null.
	 */
	public CacheEntry put(final String key, final JSONObject data, final int durationInSecond, boolean async) {
		if (key == null || "".equals(key)) {
			return null;
		}
		final CacheEntry entry = new CacheEntry(data, (int) (System.currentTimeMillis() / 1000) + durationInSecond);
		memoryCache.put(key, entry);
		runOn(async, new Runnable() {
			@Override
			public void run() {
				if (diskCache == null) {
					synchronized (diskLock) {
						while (diskCache == null) {
							try {
								diskLock.wait();
							} catch (InterruptedException e) {
								;
							}
						}
					}
				}
				// The entry writes its stored bytes and then drops them, so a second write of the
				// same entry returns false.
				diskCache.write(key, durationInSecond, entry);
			}
		});
		return entry;
	}
	
	/**
	 * Memory only. With removeIfExpired an expired entry is dropped from both tiers, yet still
	 * returned to this caller.
	 */
	public CacheEntry getCached(String key, boolean removeIfExpired) {
		CacheEntry entry = memoryCache.get(key);
		if (entry != null) {
			if (removeIfExpired && isExpired(entry)) {
				memoryCache.remove(key);
				diskCache.remove(key);
			}
			return entry;
		} else {
			return null;
		}
	}
	
	public CacheEntry getOrLoad(final String key, final boolean clearIfExpired) {
		synchronized (pendingLoaders) {
			// 用户调用过fetch后,内存和磁盘里就不用读取了
			if (pendingLoaders.get(key) != null) {
				return null;
			}
		}
		
		// The first thread marks the key and reads disk; others poll every 5 ms until the mark is
		// gone, then take what the read placed in memory.
		Boolean b;
		synchronized (loadingKeys) {
			b = loadingKeys.get(key);
			if (b == null) {
				loadingKeys.put(key, true);
			}
		}
		if (b == null) {
			CacheEntry entry = readDisk(key, clearIfExpired);
			synchronized (loadingKeys) {
				loadingKeys.remove(key);
			}
			return entry;
		} else {
			while (isLoading(key)) {
				SystemClock.sleep(5);
			}
			return memoryCache.get(key);
		}
	}
	
	private boolean isLoading(String key) {
		synchronized (loadingKeys) {
			return loadingKeys.get(key) != null;
		}
	}
	
	private CacheEntry readDisk(final String key, final boolean clearIfExpired) {
		if (diskCache == null) {
			synchronized (diskLock) {
				while (diskCache == null) {
					try {
						diskLock.wait();
					} catch (InterruptedException e) {
						;
					}
				}
			}
		}
		
		// A successful read also fills memory; setting an expire time in the past removes both
		// copies when clearIfExpired is set.
		CacheEntry entry = new CacheEntry() {
			@Override
			public boolean read(FileInputStream stream) {
				if (stream == null) {
					return false;
				}
				boolean ret = super.read(stream);
				if (ret) {
					memoryCache.put(key, this);
				}
				return ret;
			}

			@Override
			public void setExpireTime(int expireTime) {
				super.setExpireTime(expireTime);
				
				if (clearIfExpired && isExpired(this)) {
					memoryCache.remove(key);
					diskCache.remove(key);
				}
			}
		};
		
		boolean ret = diskCache.get(key, entry);
		// The entry is returned only when diskCache.get reports success.
		return ret ? entry : null;
	}
	
	private boolean isExpired(CacheEntry entry) {
		// Both sides are in seconds; an entry whose expire time equals now is not yet expired.
		return entry.expireTime < System.currentTimeMillis() / 1000;
	}
	
	public void remove(final String key, boolean async) {
		// Memory is cleared at once; the disk removal may run later on the executor.
		memoryCache.remove(key);
		runOn(async, new Runnable() {
			@Override
			public void run() {
				if (diskCache == null) {
					synchronized (diskLock) {
						while (diskCache == null) {
							try {
								diskLock.wait();
							} catch (InterruptedException e) {
								;
							}
						}
					}
				}
				diskCache.remove(key);
			}
		});
	}
	
	private void runOn(boolean async, Runnable task) {
		if (async) {
			executor.execute(task);
		} else {
			task.run();
		}
	}
	
	/**
	 * Holds the JSON, its expire time in epoch seconds, and the serialized bytes waiting to be
	 * written; size comes from those bytes or from the length read back.
	 */
	public static class CacheEntry implements DiskCache.ReadCallback, DiskCache.WriteCallback {
		protected JSONObject data;
		protected int expireTime;
		private byte[] bytes;
		private int size;
		
		public CacheEntry() {
		}
		
		public CacheEntry(JSONObject data, int expireTime) {
			this.data = data;
			this.expireTime = expireTime;
			
			try {
				// If encoding fails, bytes stay null and size 0, so write returns false.
				bytes = data.toString().getBytes("utf-8");
				size = bytes.length;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public int getSize() {
			return size;
		}
		
		@Override
		public boolean read(FileInputStream stream) {
			if (stream == null) {
				return false;
			}
			
			ByteArrayStream bas = new ByteArrayStream(1024);
			IoUtils.copy(stream, bas);
			// Size is the raw file length, counted before trimming.
			size = bas.size();
			
			try {
				String body = new String(bas.getBuffer(), 0, bas.size(), "utf-8").trim();
				// Only a body starting with "{" is parsed; anything else leaves data null and the
				// read fails.
				if (body.startsWith("{")) {
					data = new JSONObject(body);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return data != null;
		}

		@Override
		public boolean write(OutputStream stream) {
			if (stream == null || bytes == null) {
				return false;
			}
			try {
				stream.write(bytes);
				bytes = null;
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		
		@Override
		public void setExpireTime(int expireTime) {
			this.expireTime = expireTime;
		}
	}
}
