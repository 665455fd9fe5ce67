/*
 * Runs a multi-threaded ranged downloader as a process-wide singleton. Download threads take a
 * range (task block) from the task at the head of the queue, fetch it into a pooled fixed-size
 * byte buffer, and output threads hand filled buffers to that task's writer. Only the head task
 * hands out ranges, so tasks are served one at a time in queue order. Buffer states change under
 * blockLock and task progress under taskLock; where this class needs both, blockLock is taken
 * first. After an app upgrade, download threads wait until the old version's leftover temp files
 * are deleted, and enqueue records download paths in SharedPreferences so the next upgrade can
 * find them.
 */
package sh.lilith.lilithchat.lib.downloader;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import sh.lilith.lilithchat.lib.log.Logger;

public class DownloadManager implements DownloadManagerApi
{
  /**
   * Set once by getInstance; volatile so the double-checked locking there publishes a fully
   * constructed object.
   */
  private static volatile DownloadManager instance;
  private WeakReference<Context> contextRef;
  /**
   * FIFO of pending tasks; nextTaskBlock serves only the head and removes it once its state
   * reaches 2 or 3.
   */
  private Queue<DownloadTask> tasks;
  /**
   * Pool of reusable download buffers, bounded by maxWritingBufferCount, grown lazily by findBlock
   * and emptied when the task queue drains.
   */
  private Queue<Block> blocks;
  private Fetcher fetcher;
  private DownloadThread[] downloadThreads;
  private OutputThread[] outputThreads;
  private Config config;
  private HandlerThread operationThread;
  private Handler operationHandler;
  private HandlerThread unzipThread;
  private Handler unzipHandler;
  private int versionCode = 0;
  private volatile boolean initialized = false;
  /**
   * False while the post-upgrade cleanup thread is deleting old temp files; nextTaskBlock waits on
   * tempCleanedCondition until it turns true.
   */
  private volatile boolean tempCleared = false;

  /**
   * Guards buffer state changes; blockAvailable wakes threads waiting for a free buffer, and
   * blockWritable wakes output threads waiting for a filled one.
   */
  private final Lock blockLock = new ReentrantLock();
  private final Condition blockAvailable = this.blockLock.newCondition();
  private final Condition blockWritable = this.blockLock.newCondition();

  /**
   * Guards task progress; enqueue signals taskAvailable, and blockReleased is signalled when a
   * block fails or a task ends, so waiting download threads check again.
   */
  private final Lock taskLock = new ReentrantLock();
  private final Condition tempCleanedCondition = this.taskLock.newCondition();
  private final Condition taskAvailable = this.taskLock.newCondition();
  private final Condition blockReleased = this.taskLock.newCondition();

  /**
   * Serializes scans and growth of the buffer queue in findBlock, which is only reached with
   * blockLock already held.
   */
  private final Lock queueLock = new ReentrantLock();

  /**
   * The constructor does nothing, so enqueue returns false until init or initWithConfig has run.
   */
  public static final DownloadManager getInstance() {
    if (instance == null) {
      synchronized (DownloadManager.class) {
        if (instance == null) {
          instance = new DownloadManager();
        }
      }
    }
    return instance;
  }

  private DownloadManager()
  {
  }

  @Override
  public void init(Context context)
  {
    // Uses a default Config.
    initWithConfig(context, null);
  }

  public void initWithConfig(Context context, Config config)
  {
    if (this.initialized) {
      Logger.log("DownloadManager already init, re init should call uninit() first.");
      return;
    }
    // Reset so download threads wait until the code below decides whether old temp files must be
    // deleted first.
    this.tempCleared = false;
    // The config is copied field by field, so later changes to the caller's object do not reach
    // the running manager.
    if (config != null)
      this.config = config.copy();
    else
      this.config = new Config();
    Logger.log("DownloadManager creating, config is %s", new Object[] { this.config.toString() });

    this.contextRef = new WeakReference(context);
    this.tasks = new LinkedBlockingQueue();
    // The capacity equals the pool limit that findBlock checks before offering a new buffer.
    this.blocks = new LinkedBlockingQueue(this.config.maxWritingBufferCount);
    this.fetcher = new HttpFetcher(this.config.connectTimeout, this.config.readTimeout);
    this.fetcher.init(context);
    this.downloadThreads = new DownloadThread[this.config.maxDownloadingThreadCount];
    this.outputThreads = new OutputThread[this.config.maxWritingThreadCount];

    // versionCode is 0 when the context is gone or the package lookup fails, which turns off both
    // the cleanup below and path recording in enqueue.
    this.versionCode = getVersionCode();
    SharedPreferences sp = getPreferences();

    int savedVersion = sp.getInt("version_code", 0);
    boolean cleared = false;
    // after an app update, temp files left by the previous version are deleted in the background
    if ((sp != null) && (versionCode > 0) && 
      (versionCode > savedVersion)) {
      Set pathSet = parsePathSet(sp.getString("path_list", null));
      // The new version is stored and the old list dropped before the deletion thread runs, so
      // these files are not deleted again on the next start.
      sp.edit().putInt("version_code", versionCode).remove("path_list").commit();
      if ((pathSet != null) && (!pathSet.isEmpty())) {
        new Thread()
        {
          public void run() {
            // Holding taskLock for the whole loop keeps download threads out of nextTaskBlock
            // until every listed .tmp and .cfg file has been handled.
            taskLock.lock();
            try {
              for (Iterator localIterator = pathSet.iterator(); localIterator.hasNext(); ) { Object obj = localIterator.next();
                if (obj != null) {
                  String path = (String)obj;
                  File dataFile = new File(path + ".tmp");
                  File cfgFile = new File(path + ".cfg");

                  dataFile.delete();
                  cfgFile.delete();
                }
              }
              log("Temp files of version %d cleared...", new Object[] { Integer.valueOf(savedVersion) });
              tempCleared = true;
              tempCleanedCondition.signalAll();
            }
            finally {
              taskLock.unlock();
            }
          }
        }
        .start();
        cleared = true;
      }
    }
    // With nothing to delete, downloads may start at once.
    if (!cleared)
      this.tempCleared = true;

  // One worker per download slot; each loops over nextTaskBlock, acquireBlock and a ranged fetch.
  for (int i = 0; i < this.downloadThreads.length; i++) {
      this.downloadThreads[i] = new DownloadThread("lilith_chat_download_" + i);
      this.downloadThreads[i].start();
    }

    for (int i = 0; i < this.outputThreads.length; i++) {
      this.outputThreads[i] = new OutputThread("lilith_chat_output_" + i);
      this.outputThreads[i].start();
    }

    // enqueue's bookkeeping runs on this single thread, so preference writes and queue inserts
    // happen one at a time in post order.
    this.operationThread = new HandlerThread("lilith_chat_download_operation");
    this.operationThread.start();
    this.operationHandler = new Handler(this.operationThread.getLooper());

    this.unzipThread = new HandlerThread("lilith_chat_download_unzip");
    this.unzipThread.start();
    this.unzipHandler = new Handler(this.unzipThread.getLooper());

    this.initialized = true;
  }

  /**
   * Returns false before init or for a null task, otherwise true as soon as the work is posted,
   * even if the task later proves to be a duplicate. Config parameters are applied on the caller's
   * thread before posting.
   */
  public boolean enqueue(final DownloadTask task) {
    if ((this.tasks == null) || (task == null)) {
      return false;
    }

    task.applyParams(this.config);
    this.operationHandler.post(new Runnable()
    {
      public void run()
      {
        SharedPreferences sp = getPreferences();
          String path;
        if (sp != null) {
          if ((task != null) && (task.getWriter() != null))
            path = task.getWriter().getPath();
          else {
            path = null;
          }
          // The writer's path is recorded only when the stored version equals the running one,
          // which holds once initWithConfig has saved it; the list lets the next upgrade delete
          // this download's temp files.
          if ((path != null) && (versionCode > 0) && 
            (versionCode == sp.getInt("version_code", 0))) {
            Set pathSet = parsePathSet(sp.getString("path_list", null));
            if (pathSet == null) {
              pathSet = new HashSet();
            }
            pathSet.add(path);
            sp.edit().putString("path_list", joinPathSet(pathSet)).commit();
          }
        }

        taskLock.lock();
        try {
          // A task that isSameTask matches to one already queued is not added; the queued one
          // takes over the new listener and progress callback instead, so only the latest caller
          // is notified.
          for (Iterator localIterator = tasks.iterator(); localIterator.hasNext(); ) { Object obj = localIterator.next();
            if (obj != null) {
              DownloadTask t = (DownloadTask)obj;
              if (t.isSameTask(task)) {
                t.setListener(task.getListener());
                t.setProgressCallback(task.getProgressCallback());
                return;
              }
            }
          }
          tasks.offer(task);
          // Wakes download threads parked in nextTaskBlock on an empty queue.
          taskAvailable.signalAll();
        }
         finally { taskLock.unlock(); }

      }
    });
    return true;
  }

  private SharedPreferences getPreferences() {
    if (this.contextRef == null) {
      return null;
    }
    Context context = this.contextRef.get();
    if (context == null) {
      return null;
    }
    // Mode 0 is Context.MODE_PRIVATE, and the file name is derived from the package name.
    return context.getSharedPreferences(context.getPackageName() + ".lilith.chat.download.version", 0);
  }

  /**
   * Splits the ':'-joined list written by joinPathSet; for example "/a/x:/b/y" gives {"/a/x",
   * "/b/y"}. Null or empty input gives null, which callers treat as no paths.
   */
  private Set<String> parsePathSet(String pathStr) {
    if ((pathStr == null) || (pathStr.length() <= 0)) {
      return null;
    }
    HashSet pathSet = new HashSet();
    String[] paths = pathStr.split(":");
    if (paths != null) {
      for (String path : paths) {
        if (path != null) {
          pathSet.add(path);
        }
      }
    }
    return pathSet;
  }

  /**
   * Inverse of parsePathSet: a null or empty set gives null and null entries are skipped. The flag
   * records whether a path has been written yet, so ':' goes only between paths; for example
   * {"/a", "/b"} gives "/a:/b" in the set's iteration order.
   */
  private String joinPathSet(Set<String> pathSet) {
    if ((pathSet == null) || (pathSet.isEmpty())) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    boolean first = false;
    for (String path : pathSet) {
      if (path == null)
        continue;
      if (!first)
        first = true;
      else
        sb.append(":");
      sb.append(path);
    }
    return sb.toString();
  }

  /**
   * Returns 0 when the context is gone or the package is not found.
   */
  private int getVersionCode() {
    if (this.contextRef == null) {
      return 0;
    }
    Context context = this.contextRef.get();
    if (context == null) {
      return 0;
    }

    PackageInfo packageInfo = null;
    try {
      packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 64);
    }
    catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return packageInfo == null ? 0 : packageInfo.versionCode;
  }

  /**
   * DownloadThread calls this in a loop until it returns non-null. Every wait here is followed by
   * a null return, so the caller starts over and checks the whole state again rather than going on
   * with stale values. A head task still in state 0 is first probed with a fetch from offset 0 to
   * learn its total length.
   */
  private DownloadTask.Block nextTaskBlock()
  {
    if (this.tasks == null)
      return null;
    DownloadTask.Block taskBlock = null;
    DownloadTask.Result f = null;
    DownloadTask t = this.tasks.peek();

    this.taskLock.lock();
    try {
      if (!this.tempCleared)
      {
        try {
          this.tempCleanedCondition.await();
        }
        catch (InterruptedException e) {
          e.printStackTrace();
        }

        return null;
      }

      if (t == null)
      {
        try {
          this.taskAvailable.await();
        }
        catch (InterruptedException e) {
          e.printStackTrace();
        }

        return null;
      }

      // Example: a probe whose data holds length 1048576 calls startWithSize(1048576). A missing
      // or non-positive length fails the task with code -2, an IllegalArgumentException from fetch
      // fails it with code 3, and a null result fails it with code -2 and "result null".
      if ((t.state == 0) && (this.fetcher != null)) {
        Fetcher.FetchResult result = null;
        try {
          result = this.fetcher.fetch(t.getUrl(), 0L, t.config);
        } catch (IllegalArgumentException e) {
          f = new DownloadTask.Result();
          f.code = 3;
          f.message = ("Parameters invalid: " + e.getMessage());
        }
        if (f == null) {
          if ((result == null) || (!result.isSuccess())) {
            f = new DownloadTask.Result();
            f.code = (result != null ? result.code : -2);
            f.message = (result == null ? "result null" : result.message);
          } else {
            long toal = result.data.getLong("length", -1L);
            if (toal <= 0L) {
              f = new DownloadTask.Result();
              f.code = -2;
              f.message = result.message;
            } else {
              t.startWithSize(toal);
            }
          }
        }

      }

      // A task still in state 0 here, for example because there is no fetcher, is failed with code
      // -1.
      if ((f == null) && (t.state == 0)) {
        f = new DownloadTask.Result();
        f.code = -1;
        f.message = ("download state error, state = " + t.state);
      }
      if (f != null) {
        t.failWith(f);
      }

      // States 2 and 3 end the task's turn at the head. When the queue becomes empty the buffer
      // pool is cleared, and findBlock allocates new buffers for the next task.
      if ((t.state == 2) || (t.state == 3))
      {
        this.tasks.remove(t);
        if ((this.tasks.isEmpty()) && (this.blocks != null)) {
          this.blocks.clear();
        }
        return null;
      }
      taskBlock = t.acquireBlock();

      // No range is free for now, so this waits until a block fails or a task ends, then lets the
      // caller retry.
      if (taskBlock == null) {
        try {
          this.blockReleased.await();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        return null;
      }

      return taskBlock;
    } finally {
      this.taskLock.unlock();
    }
  }

  /**
   * Reports a fetch outcome to the owning task under taskLock. When the buffer could not be
   * assigned (success false), the real result is replaced by a code -1 failure. A missing or
   * failed result signals blockReleased so download threads waiting for a range check the head
   * task again.
   */
  private boolean writeBlock(DownloadTask.Block block, boolean success, Fetcher.FetchResult f) {
    if ((block == null) || (block.task == null)) {
      return false;
    }
    this.taskLock.lock();
    try {
      if (!success) {
        f = new Fetcher.FetchResult();
        f.code = -1;
        f.message = "buffer not released";
      }
      boolean bool = block.task.onBlockResponse(block, f);
      if ((f == null) || (!f.isSuccess())) {
        this.blockReleased.signalAll();
      }

      return bool; } finally { this.taskLock.unlock();
    }
  }

  /**
   * Tells the task a block was written or given up. A failure, or a task now in state 2 or 3,
   * wakes waiters in nextTaskBlock so they can retry or drop the task. It is called from
   * releaseWrite with blockLock held and takes taskLock second.
   */
  private boolean completeWrite(DownloadTask.Block block, boolean success)
  {
    if ((block == null) || (block.task == null)) {
      return false;
    }
    block.task.onBlockWritten(block, success);

    if ((!success) || (block.task.state == 2) || (block.task.state == 3))
    {
      this.taskLock.lock();
      try {
        this.blockReleased.signalAll();
      } finally {
        this.taskLock.unlock();
      }
    }

    return true;
  }

  /**
   * Returns a buffer switched from free (0) to downloading (1), creating one if the pool has room;
   * otherwise it waits on blockAvailable and returns null so the caller retries.
   */
  private Block acquireBlock() {
    if (this.blocks == null) {
      return null;
    }
    this.blockLock.lock();
    try {
      Block block = findBlock(0, true);
      if (block == null) {
        try {
          this.blockAvailable.await();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }

        return null;
      }
      block.reserve();
      return block; } finally { this.blockLock.unlock(); }
  }

  /**
   * Example: a successful fetch moves the buffer from 1 to 2 and wakes writers, and a failed fetch
   * moves it from 1 to 0 and wakes downloaders. If the buffer was not in state 1, assign returns
   * false and writeBlock reports the block as failed with "buffer not released".
   */
  private boolean completeDownload(Block block, Fetcher.FetchResult f, DownloadTask.Block taskBlock) {
    if (block == null) {
      return false;
    }
    boolean success = (f != null) && (f.isSuccess());
    this.blockLock.lock();
    try {
      boolean bool = block.assign(success, taskBlock);
      if (bool && success)
        this.blockWritable.signalAll();
      else
        this.blockAvailable.signalAll();
      writeBlock(taskBlock, bool, f);
      return bool; } finally { this.blockLock.unlock(); }
  }

  /**
   * Takes the first filled buffer (state 2) and marks it writing (3), counting the attempt; with
   * none, waits on blockWritable and returns null.
   */
  private Block acquireWritableBlock()
  {
    if (this.blocks == null) {
      return null;
    }
    this.blockLock.lock();
    try {
      Block block = findBlock(2, false);
      if (block == null) {
        try {
          this.blockWritable.await();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }

        return null;
      }
      block.startWrite();
      return block; } finally { this.blockLock.unlock(); }
  }

  /**
   * Example with maxBlockRetryCount 1: after the first failed write, writeCount is 1, the buffer
   * goes back to state 2 and writers are woken. After a second failure writeCount is 2, which is
   * greater than 1, so the task block is reported failed and the buffer is freed.
   */
  private boolean releaseWrite(Block block, boolean success)
  {
    if (block == null) {
      return false;
    }
    this.blockLock.lock();
    try {
      boolean bool = block.endWrite(success);
      if (bool && success) {
        completeWrite(block.task, true);
        block.task = null;

        this.blockAvailable.signalAll();
      } else {
        // A failed write returns the buffer to state 2 for another try; after maxBlockRetryCount
        // retries the task block is marked failed and released, and the buffer is freed.
        if (block.writeCount > this.config.maxBlockRetryCount) {
          completeWrite(block.task, false);
          block.task = null;
          if (block.state == 2) {
            block.state = 0;
            this.blockAvailable.signalAll();
          }
        }

        this.blockWritable.signalAll();
      }

      return (bool) && (success);
    }
    finally {
      this.blockLock.unlock();
    }
  }

  /**
   * Returns the first buffer in queue order that has the given state. Only acquireBlock passes
   * createIfNone, which adds a new maxBlockSize buffer while the pool is below
   * maxWritingBufferCount; at the limit it returns null and the caller waits.
   */
  private Block findBlock(int state, boolean createIfNone) {
    this.queueLock.lock();
    try {
      Block found = null;
      for (Block block : this.blocks) {
        if ((block != null) && (block.state == state)) {
          found = block;
          break;
        }
      }
      if ((createIfNone) && (found == null) && (this.blocks.size() < this.config.maxWritingBufferCount)) {
        found = new Block(this.config.maxBlockSize);
        this.blocks.offer(found);
      }

      return found;
    }
    finally {
      this.queueLock.unlock();
    }
  }

  private static void log(String format, Object... args) {
    Logger.log("DownloadManager", String.format(format, args));
  }

  public static final class Config
  {
    /**
     * Computed once at class load: the heap still available to grow (maxMemory minus totalMemory)
     * divided by 131072 bytes, but at least 5; for example 64 MiB gives 512.
     */
    private static final int memoryBufferCount = Math.max((int)((Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()) / 131072L), 5);
    public int maxDownloadingThreadCount;
    public int maxBlockSize;
    public int maxWritingBufferCount;
    public int maxWritingThreadCount;
    public int maxBlockRetryCount;
    public double minDownloadSpeed;
    public int connectTimeout;
    public int readTimeout;

    /**
     * Defaults: 4 download threads, 65536-byte buffers, 2 writer threads, one retry after a failed
     * write, and connect and read timeouts of 5000 and 30000 as passed to HttpFetcher.
     */
    public Config()
    {
      this.maxDownloadingThreadCount = 4;
      this.maxBlockSize = 65536;
      this.maxWritingBufferCount = memoryBufferCount;
      this.maxWritingThreadCount = 2;
      this.maxBlockRetryCount = 1;
      this.minDownloadSpeed = 0.0D;
      this.connectTimeout = 5000;
      this.readTimeout = 30000;
    }

    public Config copy() {
      Config c = new Config();
      c.maxDownloadingThreadCount = this.maxDownloadingThreadCount;
      c.maxBlockSize = this.maxBlockSize;
      c.maxWritingBufferCount = this.maxWritingBufferCount;
      c.maxWritingThreadCount = this.maxWritingThreadCount;
      c.maxBlockRetryCount = this.maxBlockRetryCount;
      c.minDownloadSpeed = this.minDownloadSpeed;
      c.connectTimeout = this.connectTimeout;
      c.readTimeout = this.readTimeout;
      return c;
    }
    @Override
    public String toString() {
      // The two timeouts are not part of this string.
      return String.format(Locale.US, "maxDownloadingThreadCount=%d, maxBlockSize=%d, maxWritingBufferCount=%d, maxWritingingThreadCount=%d, maxBlockRetryCount=%d, minDownloadSpeed=%f", new Object[] { Integer.valueOf(this.maxDownloadingThreadCount), Integer.valueOf(this.maxBlockSize), Integer.valueOf(this.maxWritingBufferCount), Integer.valueOf(this.maxWritingThreadCount), Integer.valueOf(this.maxBlockRetryCount), Double.valueOf(this.minDownloadSpeed) });
    }
  }

  // Buffer states: 0 free, 1 downloading, 2 filled and waiting to be written, 3 writing.
  static final class Block { int state = 0;
    byte[] buffer;
    int writeCount = 0;

    DownloadTask.Block task = null;

    Block(int bufferSize) { this.buffer = new byte[bufferSize]; }

    /**
     * Only a free buffer can be reserved; the attempt count and task link are reset for the new
     * download.
     */
    boolean reserve() {
      if (this.state != 0) {
        return false;
      }
      this.state = 1;
      this.task = null;
      this.writeCount = 0;

      return true;
    }

    /**
     * Valid only from state 1: received data moves the buffer to 2 for writing, and no data moves
     * it back to 0. Returns false when the state did not match.
     */
    boolean assign(boolean receivedData, DownloadTask.Block task) {
      if (this.state != 1) {
        return false;
      }
      if (receivedData) {
        this.state = 2;
        if (task != null)
          this.task = task;
      }
      else {
        this.state = 0;
      }
      return true;
    }

    boolean startWrite() {
      if (this.state != 2) {
        return false;
      }
      this.state = 3;
      this.writeCount += 1;
      return true;
    }

    /**
     * A failed write goes back to state 2 so an output thread can try it again.
     */
    boolean endWrite(boolean success) {
      if (this.state != 3) {
        return false;
      }
      if (success) {
        this.state = 0;
      }
      else {
        this.state = 2;
      }
      return true;
    }
  }

  /**
   * Loops until interrupted: it waits for a filled buffer, passes it to the task's writer, and
   * always returns it through releaseWrite. A missing writer or an exception counts as a failed
   * write.
   */
  private final class OutputThread extends Thread
  {
    OutputThread(String name)
    {
      super(name);
    }

    public void run()
    {
      while (!isInterrupted()) {
        DownloadManager.Block block = null;
        boolean success = false;
        try {
          while (null == block) {
            block = acquireWritableBlock();
          }

          if ((block.task != null) && (block.task.task != null) && (block.task.task.getWriter() != null)) {
            success = block.task.task.getWriter().write(block);
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        finally
        {
          if (null != block) {
            releaseWrite(block, success);
          }
        }
      }
    }
  }

  /**
   * Loops until interrupted: it takes a range from the head task and a free buffer, then fetches
   * the range from its start offset to its end offset into the buffer. An exception leaves result
   * null, which completeDownload treats as a failed fetch, returning the buffer to free.
   */
  private final class DownloadThread extends Thread
  {
    DownloadThread(String name)
    {
      super(name);
    }

    public void run() {
      while (!isInterrupted()) {
        DownloadTask.Block block = null;
        Fetcher.FetchResult result = null;
        DownloadManager.Block buffer = null;
        try {
          while (null == block) {
            block = nextTaskBlock();
          }
          while (null == buffer) {
            buffer = acquireBlock();
          }

          final long start = block.getStartOffset();
          long end = block.getEndOffset();
          final DownloadTask.Block current = block;
          result = fetcher.fetch(block.task.getUrl(), start, end, buffer.buffer, block.task.config, new Fetcher.ProgressListener()
          {
            public void onProgress(int n, int downloadedLength)
            {
              // Only the second argument is kept, as the block's downloadedLength.
              current.downloadedLength = downloadedLength;
            }
          });
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        finally {
          if ((buffer != null) && (block != null))
            completeDownload(buffer, result, block);
        }
      }
    }
  }
}
