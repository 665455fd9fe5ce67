/*
 * Downloads one URL in fixed-size numbered blocks: worker threads claim blocks through
 * acquireBlock, report them through onBlockResponse and onBlockWritten, and a BufferWriter stores
 * the bytes along with a resume checkpoint. The task moves through state 0 (not started), 1
 * (downloading), 2 (succeeded) and 3 (failed). start, finishSuccess and failWith change that state
 * under taskLock, and the block methods act only while it is 1. The pending Block queue, the set
 * of active block indexes guarded by blockLock, and lastWrittenBlock together make up the
 * checkpoint that is saved on progress and restored when the writer starts. applyParams must run
 * before startWithSize, which divides the size by blockSize; start, progress, success and failure
 * are then posted to both callbacks on the chosen Looper, and an optional SpeedMonitor thread
 * fails the task when speed stays too low.
 */
package sh.lilith.lilithchat.lib.downloader;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;

import sh.lilith.lilithchat.lib.log.Logger;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Instances come only from Builder, because the constructor is private.
 */
public class DownloadTask {

    /** 任务线程安全锁 */
    private final Lock taskLock = new ReentrantLock();

    /** 下载内容写入器 */
    private BufferWriter writer;

    /** 下载地址 */
    private URL url;

    /** 下载监听器 */
    private volatile Listener listener;

    /** 下载进度回调 */
    private volatile ProgressCallback progressCallback;

    /** 任务标签 */
    private String tag;

    /** 下载模块预设配置信息 */
    private int blockSize;
    /**
     * A block whose retryCount exceeds this after a failed response fails the whole task;
     * retryCount counts every attempt, so with maxRetry 2 the third failed attempt ends the task.
     */
    private int maxRetry;
    /**
     * Bytes per second; a value of zero or less means start never creates a SpeedMonitor.
     */
    private double minSpeed;

    /** 配置信息 */
    Config config;

    /** 下载进度回调所在线程，不设置则默认在主线程 */
    private Looper looper;

    /**
     * 下载分块队列，用于调度分配任务给下载器线程
     * 同时，维护尚有效正在下载的分块对象
     */
    private Queue<Block> pendingBlocks = new LinkedBlockingQueue<>();

    /** 正在下载中的块索引 */
    private Set<Long> activeBlocks = new HashSet<>();

    /** 下载分块上锁 */
    private final Lock blockLock = new ReentrantLock();

    /** 下载总大小 */
    private long totalSize = 0;

    /** 最后一次持久化写入的分块索引 */
    private long lastWrittenBlock = -1;

    /** 计算后的下载分块数量 */
    private long blockCount = 0;

    /** 持久化断点信息的缓存间隔 */
    private long writeInterval = 0;

    /** 最后一次进度回调的百分比 */
    private double lastPercent = 0;

    /** 最后一次进度回调的已下载大小 */
    private long lastDownloaded = 0;

    /** 最后一次进度回调的时间 */
    private long lastTime = System.currentTimeMillis();

    /** 下载速度监控者 */
    private SpeedMonitor speedMonitor;

    /**
     * 任务状态
     * 0 未开始
     * 1 下载中
     * 2 下载成功
     * 3 下载失败
     */
    volatile int state = 0;

    /**
     * {@link Builder} 中调用
     */
    private DownloadTask() {
        this.config = new Config();
    }

    /**
     * 获取一个Listener回调的线程Looper
     */
    private Looper resolveLooper() {
        // Falls back to the main thread's looper; each notify method builds a new Handler on the
        // looper returned here.
        if (looper != null) {
            return looper;
        }
        return Looper.getMainLooper();
    }

    /**
     * 应用管理器的预设的配置信息
     */
    void applyParams(DownloadManager.Config config) {
        // A null config leaves blockSize, maxRetry and minSpeed at zero.
        if (config != null) {
            blockSize = config.maxBlockSize;
            maxRetry  = config.maxBlockRetryCount;
            minSpeed  = config.minDownloadSpeed;
        }
    }

    /**
     * 开始下载
     */
    boolean startWithSize(long size) {
        // A size of zero or less leaves totalSize and blockCount unchanged, normally zero, so
        // acquireBlock then creates no blocks, because -1 is not below blockCount - 1.
        if (size > 0) {
            totalSize = size;
            // Example: size 2500 with blockSize 1000 gives ceil(2.5) = 3 blocks, indexes 0 to 2,
            // and the last block covers bytes 2000 to 2499.
            blockCount = (long) Math.ceil(size * 1.0 / blockSize);
        }
        return start();
    }

    /**
     * 是否两个下载任务完全相同
     */
    boolean isSameTask(DownloadTask anotherTask) {
        // Two tasks match when their URLs are equal and their writers report the same target; a
        // task without a URL or writer never matches.
        if (anotherTask == null) {
            return false;
        }
        if (anotherTask.url == null || anotherTask.writer == null) {
            return false;
        }

        return anotherTask.url.equals(url)
                && anotherTask.writer.isSameTarget(writer);
    }

    /**
     * 获取一个等待下载的分块下载信息
     * 没有空闲的块时生成下一个分块下载对象并作记录
     * 已经被创建但是还没被成功下载过的Block会被重复分配
     *
     * @return 可分配下载的块；
     * 当范围内所有块都被分配则返回空
     */
    Block acquireBlock() {
        // Runs under taskLock, so two workers cannot pick the same idle block or create the same
        // new index.
        taskLock.lock();
        try {

            if (state != 1) {
                return null;
            }

            // Scans for the first idle block (one reset after a failed response, or one rebuilt
            // from a checkpoint) and tracks the highest index seen; that maximum is only used when
            // no idle block is found, in which case the scan covered the whole queue.
            long maxBlockIndex = -1;
            Block targetBlock = null;
            for (Block block : pendingBlocks) {

                if (block == null) {
                    continue;
                }

                if (maxBlockIndex < block.index) {
                    maxBlockIndex = block.index;
                }

                if (block.state == Block.STATE_IDLE) {
                    targetBlock = block;
                    break;
                }
            }

            if (targetBlock == null) {
                // New indexes continue after both the highest pending index and the last written
                // one. Example: pending indexes up to 4 with lastWrittenBlock 6 give index 7,
                // which is created only while 6 < blockCount - 1.
                long nextBlockIndex = Math.max(maxBlockIndex, lastWrittenBlock);
                if (nextBlockIndex < (blockCount - 1)) {
                    targetBlock = new Block(this, (nextBlockIndex + 1));
                    pendingBlocks.offer(targetBlock);
                }
            }

            // startDownload moves the block to downloading and counts the attempt; the index is
            // then marked active, so the checkpoint treats the block as not yet written.
            if (targetBlock != null) {
                targetBlock.startDownload();
                blockLock.lock();
                try {
                    activeBlocks.add(targetBlock.index);
                } finally { blockLock.unlock(); }
            }

            // Null means the task is not running, or every block up to blockCount - 1 is already
            // downloading or written.
            return targetBlock;

        } finally {
            taskLock.unlock();
        }
    }

    /**
     * 某个正在下载的分块获取到了服务器内容响应
     */
    boolean onBlockResponse(Block block, Fetcher.FetchResult result) {

        // Checked without taskLock; a response that arrives after the task has ended returns
        // false.
        if (state != 1) {
            return false;
        }

        if (block == null) {
            return false;
        }

        // A failed response puts the block back to idle, so acquireBlock hands it out again. A
        // successful one marks it done, but it leaves the queue and the active set only in
        // onBlockWritten.
        boolean success = result != null && result.isSuccess();
        boolean success2 = block.finishDownload(success);

        if (!success) {
            // retryCount already includes this attempt; a null result is reported with code -2.
            if (block.retryCount > maxRetry) {
                Result dfResult = new Result();
                dfResult.code = result == null ? -2 : result.code;
                dfResult.message = result == null ? "download over retry" : result.message;
                failWith(dfResult);
            }
        }

        // Returns false when the block was not in the downloading state, whatever the response
        // said.
        return success2;
    }

    /**
     * 某个正在下载的分块已经将服务器内容全部写入文件系统
     */
    void onBlockWritten(Block block, boolean success) {

        // Checked once without the lock and again under it, because failWith or finishSuccess may
        // change the state in between.
        if (state != 1) {
            return;
        }

        taskLock.lock();
        try {

            if (state != 1) {
                return;
            }

            if (block == null) {
                return;
            }

            // Indexes outside 0 to blockCount - 1 are ignored and leave the checkpoint untouched.
            if (block.index >= blockCount || block.index < 0) {
                return;
            }

            // A failed write fails the whole task with code 20 rather than retrying the block.
            if (!success) {
                Result cbResult = new Result();
                cbResult.code = 20;
                cbResult.message = "writer buffer to local error, block index = " + block.index;
                failWith(cbResult);
                return;
            }

            /// 存储断点信息
            if (lastWrittenBlock < block.index) {
                // lastWrittenBlock only moves forward, so it is the highest written index, not a
                // count; lower blocks that are still downloading remain in activeBlocks.
                lastWrittenBlock = block.index;
            }

            /// 将当前下载任务从有效集合中删除
            blockLock.lock();
            try {
                // Once removed, the index no longer counts as a hole below lastWrittenBlock in
                // countCompletedBlocks or in the saved checkpoint.
                activeBlocks.remove(block.index);
            } finally { blockLock.unlock(); }

            /// 待调度队列内的这个任务也肯定写入了，删除
            pendingBlocks.remove(block);

            /// 进度通知
            long downloadedSize = computeDownloaded();
            // Percent stays 0 while the total size is unknown, and because lastPercent also starts
            // at 0, nothing is saved or reported in that case.
            double percent = 0;
            if (totalSize > 0) {
                percent = 100d * downloadedSize / totalSize;
            }

            if (totalSize > 0) {
                logInfo("downloaded progress: %.1f percents...", percent);
            }

            // The checkpoint and the progress callback happen only when the percent rises above
            // the last reported value.
            if (percent > lastPercent) {

                /// 更新断点信息
                Set<Long> validBlocks = new HashSet<>();

                // Copies the active set under blockLock, so saveProgress gets a snapshot rather
                // than the live set.
                blockLock.lock();
                try {
                    validBlocks.addAll(activeBlocks);
                } finally { blockLock.unlock(); }

                /// 断点信息写入持久化
                writer.saveProgress(totalSize, lastWrittenBlock, blockCount, validBlocks);

                /// 计算速度
                long currentTime = System.currentTimeMillis();
                // Bytes per second since the previous report, or since construction for the first
                // report. Example: 512000 new bytes over 2000 ms gives 256000.0.
                double speed = 1000d * (downloadedSize - lastDownloaded) / (currentTime - lastTime);
                lastPercent = percent;
                lastDownloaded = downloadedSize;
                lastTime = currentTime;

                /// 回调进度
                notifyProgress(percent / 100d, speed);
            }

            /// 所有块都写入后任务成功
            if (pendingBlocks.isEmpty()
                    && activeBlocks.isEmpty()
                    && lastWrittenBlock == (blockCount - 1)) {
                // Success requires an empty queue, an empty active set and the last index written;
                // finishSuccess rechecks the state and finalizes the writer.
                finishSuccess();
            }

        } finally {
            taskLock.unlock();
        }
    }

    /**
     * 计算当前已下载总字节
     * @return 已下载字节数
     */
    private long computeDownloaded() {

        /// 若最后一个块已写入，则用总大小减去仍在下载的块
        /// 否则，按已写入的块数计算已下载字节
        long downloaded = 0;
        // Once the last block, which may be short, has been written, each still-active block is
        // subtracted from the total as a full blockSize. Example: totalSize 2500, blockSize 1000
        // and one active block give 1500.
        if (lastWrittenBlock == (blockCount - 1)) {
            int nlBlocks = 0;

            blockLock.lock();
            try {
                nlBlocks = activeBlocks.size();
            } finally { blockLock.unlock(); }

            downloaded = totalSize - nlBlocks * blockSize;

        } else {
            // Before that, every written block counts as a full blockSize. Example:
            // lastWrittenBlock 4 with index 2 still active gives 4 blocks, or 4000 bytes with
            // blockSize 1000.
            long activeBlocks = countCompletedBlocks();
            downloaded = activeBlocks * blockSize;
        }

        return downloaded;
    }

    /**
     * 计算当前已下载总字节，包含下载中分块（Block state = 1）已下载的部分
     * @return 已下载字节数
     */
    private long computeTotalProgress() {

        // Adds the partial bytes of blocks still downloading to the written total; SpeedMonitor
        // samples this, so its speed includes bytes in flight.
        long downloaded = computeDownloaded();

        taskLock.lock();
        try {
            for (Block block : pendingBlocks) {
                if (block != null) {
                    if (block.state == Block.STATE_DOWN) {
                        downloaded += block.downloadedLength;
                    }
                }
            }
        } finally { taskLock.unlock(); }

        return downloaded;
    }

    /**
     * 计算存量数据已下载到文件系统的分块的数量
     * @return 总个数
     */
    private long countCompletedBlocks() {
        /// 正在下载的分块索引
        Set<Long> acSet = new HashSet<>();
        blockLock.lock();
        try {
            acSet.addAll(activeBlocks);
        } finally { blockLock.unlock(); }

        // Only active indexes below lastWrittenBlock are holes; an active index above it has not
        // been counted yet, so it is not subtracted.
        int acCount = 0;
        for (Long ac : acSet) {
            if (ac < lastWrittenBlock) {
                acCount++;
            }
        }

        // Example: lastWrittenBlock -1 with nothing active gives 0.
        return lastWrittenBlock + 1 - acCount;
    }

    /**
     * 开始下载
     * @return 是否开始成功
     */
    boolean start() {
        // Only a task in state 0 can start; a repeated call returns false with no side effects.
        taskLock.lock();
        try {

            if (state != 0) {
                return false;
            }

            // A missing URL, for example one left null when Builder.setUrl got a malformed string,
            // fails the task with code 3 while it is still in state 0.
            if (url == null) {
                Result cbResult = new Result();
                cbResult.code = 3;
                cbResult.message = "url can't be null";
                failWith(cbResult);
                return false;
            }

            /// 初始化写入器
            Result startResult = writer.start(totalSize, blockCount, blockSize, new BufferWriter.WriterInitListener() {
                @Override
                public void onWriterInit(long lastBlockIndex, Set<Long> activeBlocks) {

                    // Overwrites the initial -1 even when there are no active blocks to rebuild.
                    lastWrittenBlock = lastBlockIndex;

                    if (activeBlocks == null || activeBlocks.isEmpty()) {
                        return;
                    }

                    /// 重建上一次的下载分块对象信息
                    for (Long blockIndex : activeBlocks) {

                        // Only indexes below lastWrittenBlock are rebuilt, because those are
                        // unwritten holes; higher indexes are created again by acquireBlock.
                        if (blockIndex < 0 || blockIndex >= lastWrittenBlock) {
                            continue;
                        }

                        boolean added = false;

                        blockLock.lock();
                        try {
                            added = DownloadTask.this.activeBlocks.add(blockIndex);
                        } finally { blockLock.unlock(); }

                        // The set's add doubles as a duplicate check, so each index gets exactly
                        // one idle Block in the queue.
                        if (added) {
                            DownloadTask.this.pendingBlocks.add(new Block(DownloadTask.this, blockIndex));
                        }
                    }
                }
            });

            // A null result from the writer is treated as a failure with code -1.
            if (startResult == null) {
                startResult = new Result();
                startResult.code = -1;
                startResult.message = "download start result null";
            }

            if (!startResult.isSuccess()) {
                // Writer code 23 is not treated as a failure here: the task goes straight to
                // finishSuccess while still in state 0.
                if (startResult.code == 23) {
                    return finishSuccess();
                }

                failWith(startResult);
                return false;
            }

            /// 初始化进度信息
            long downloaded = computeDownloaded();
            double percent = 0;
            if (totalSize > 0) {
                percent = 100d * downloaded / totalSize;
            }

            if (totalSize > 0) {
                logInfo("onDownloadStart, progress: %.1f percents...", percent);
            }

            /// 变更状态，触发通知
            state = 1;
            // state became 1 before this notification and before the speed monitor starts, whose
            // loop exits as soon as the state is not 1.
            notifyStart(percent / 100d);

            /// 检测下载速度的监控任务
            if (minSpeed > 0) {
                // The monitor measures from the bytes already present, so restored data is not
                // counted as speed.
                speedMonitor = new SpeedMonitor(downloaded);
                speedMonitor.start();
            }

            return true;

        } finally {
            taskLock.unlock();
        }
    }

    /**
     * 任务成功完成
     */
    boolean finishSuccess() {
        // Accepts state 0 (from start) or 1. Because taskLock serializes callers and the state
        // leaves 0 and 1 afterwards, writer.finish runs at most once.
        taskLock.lock();
        try {

            if (state != 0
                    && state != 1) {
                return false;
            }

            /// 尝试从 writer 提交结果
            Result finishResult = writer.finish();

            if (finishResult == null) {
                finishResult = new Result();
                finishResult.code = -1;
                finishResult.message = "writer success result null";
            }

            // A writer failure becomes a task failure through failWith, which passes the error
            // through writer.mapError.
            if (!finishResult.isSuccess()) {
                failWith(finishResult);
                return false;
            }

            state = 2;
            // The writer's result data goes to both success callbacks.
            notifySuccess(finishResult.data);
            logInfo("onDownloadSuccess, total write config interval is %d...", writeInterval);

        } finally {
            taskLock.unlock();
        }
        return true;
    }

    /**
     * 任务失败，结束当前任务
     */
    boolean failWith(Result errResult) {
        taskLock.lock();
        try {

            // Only the first ending takes effect: once the state is 2 or 3, later errors return
            // false and notify no one.
            if (state != 1
                    && state != 0) {
                return false;
            }

            /// 计算进度
            state = 3;
            // The state is already 3 here, so block callbacks and the speed monitor stop acting on
            // this task from this point on.
            long downloaded = computeDownloaded();
            double percent = 0;
            if (totalSize > 0) {
                percent = 100d * downloaded / totalSize;
            }

            /// 由写入器对错误结果再做一次映射
            errResult = writer.mapError(errResult);

            lastPercent = percent;
            lastDownloaded = downloaded;
            lastTime = System.currentTimeMillis();

            /// 通知出去失败信息即可
            notifyFail(percent / 100d, errResult != null ? errResult.code : -1, errResult != null ? errResult.message : null);
            logError("onDownloadFail, errCode = %d, percent = %.1f...",
                    errResult != null ? errResult.code : -1,
                    percent);
        } finally {
            taskLock.unlock();
        }
        return true;
    }

    /**
     * 通知监听者任务开启
     */
    private void notifyStart(final double percent) {
        // Posting means the callbacks run later on the looper thread, and they read url, the
        // writer path and totalSize at that moment rather than at the time of the call.
        final Handler eventHandler = new Handler(resolveLooper());
        eventHandler.post(new Runnable() {

            @Override
            public void run() {
                if (progressCallback != null) {
                    progressCallback.onStart(DownloadTask.this, url != null ? url.toString() : null, writer.getFilePath(), totalSize, percent);
                }

                if (listener != null) {
                    listener.onDownloadStart(url != null ? url.toString() : null, writer.getFilePath(), totalSize, percent);
                }
            }
        });
    }

    /**
     * 通知监听者任务进度
     */
    private void notifyProgress(final double percent, final double speed) {
        // percent here is a fraction from 0 to 1, and speed is in bytes per second.
        final Handler eventHandler = new Handler(resolveLooper());
        eventHandler.post(new Runnable() {

            @Override
            public void run() {
                if (progressCallback != null) {
                    progressCallback.onProgress(DownloadTask.this, url != null ? url.toString() : null, writer.getFilePath(), totalSize, percent, speed);
                }

                if (listener != null) {
                    listener.onDownloadProgress(url != null ? url.toString() : null, writer.getFilePath(), totalSize, percent, speed);
                }
            }
        });
    }

    /**
     * 通知监听者任务结束了（成功）
     */
    private void notifySuccess(final Bundle data) {
        final Handler eventHandler = new Handler(resolveLooper());
        eventHandler.post(new Runnable() {

            @Override
            public void run() {
                if (progressCallback != null) {
                    progressCallback.onSuccess(DownloadTask.this, url != null ? url.toString() : null, writer.getFilePath(), totalSize, data);
                    // Both callbacks are cleared after the success call, so this task sends them
                    // nothing further.
                    setProgressCallback(null);
                }

                if (listener != null) {
                    listener.onDownloadSuccess(url != null ? url.toString() : null, writer.getFilePath(), totalSize, data);
                    setListener(null);
                }
            }
        });
    }

    /**
     * 通知监听者任务结束了（失败）
     */
    private void notifyFail(final double percent, final int cbCode, final String cbMessage) {
        final Handler eventHandler = new Handler(resolveLooper());
        eventHandler.post(new Runnable() {

            @Override
            public void run() {
                if (progressCallback != null) {
                    progressCallback.onFail(DownloadTask.this, url != null ? url.toString() : null, writer.getFilePath(), totalSize, percent, cbCode, cbMessage);
                    // As on success, both callbacks are cleared after the failure call.
                    setProgressCallback(null);
                }

                if (listener != null) {
                    listener.onDownloadFail(url != null ? url.toString() : null, writer.getFilePath(), totalSize, percent, cbCode, cbMessage);
                    setListener(null);
                }
            }
        });
    }

    /**
     * 设置监听器，可以对当前任务主动添加监听事件
     * @param listener，要设置的监听器
     */
    public DownloadTask setListener(Listener listener) {
        // May be called at any time; because the field is volatile, a posted notification uses
        // whatever value is set when it runs.
        this.listener = listener;
        return this;
    }

    /**
     * 设置进度响应的监听回调
     * @param progressCallback 监听回调
     */
    public DownloadTask setProgressCallback(ProgressCallback progressCallback) {
        this.progressCallback = progressCallback;
        return this;
    }

    /**
     * 获取监听器
     * @return 返回当前任务的监听器 {@link Listener}
     */
    Listener getListener() {
        return listener;
    }

    /**
     * 获取进度回调
     * @return 返回进度回调 {@link ProgressCallback}
     */
    ProgressCallback getProgressCallback() {
        return progressCallback;
    }

    /**
     * 获取下载的URL
     */
    public URL getUrl() {
        return url;
    }

    /**
     * 获取内容写入器
     * @return 内容写入器
     */
    BufferWriter getWriter() {
        return writer;
    }

    /**
     * 进度回调
     */
    public interface ProgressCallback {

        /**
         * 任务开始回调
         * @param task 任务对象
         */
        void onStart(DownloadTask task, String url, String filePath, long size, double percent);

        /**
         * 任务进度回调
         * @param task 任务对象
         * @param percent 任务进度
         */
        void onProgress(DownloadTask task, String url, String filePath, long size, double percent, double speed);

        /**
         * 任务失败回调
         * @param task 任务对象
         * @param errCode 失败错误码
         * @param errMessage 失败回调消息
         */
        void onFail(DownloadTask task, String url, String filePath, long size, double percent, int errCode, String errMessage);

        /**
         * 任务成功回调
         * @param task 任务对象
         * @param cbData 成功回调中的附加值{@link Result#data}
         */
        void onSuccess(DownloadTask task, String url, String filePath, long size, Bundle cbData);
    }

    /**
     * 下载监听
     */
    public interface Listener {

        /**
         * 下载开始的首次回调
         * @param url url
         * @param filePath 本地路径
         * @param size 远程文件大小
         * @param percent 进度 0~1
         */
        void onDownloadStart(String url, String filePath, long size, double percent);

        /**
         * 下载成功的回调
         * @param url url
         * @param filePath 本地路径
         * @param size 远程文件大小
         */
        void onDownloadSuccess(String url, String filePath, long size, Bundle cbData);

        /**
         * 下载进度回调
         * @param url url
         * @param filePath 本地路径
         * @param size 远程文件大小
         * @param percent 进度 0~1
         */
        void onDownloadProgress(String url, String filePath, long size, double percent, double speed);

        /**
         * 下载失败回调
         * @param url url
         * @param filePath 本地路径
         * @param size 远程文件大小
         * @param percent 进度 0~1
         * @param errCode 错误码
         * @param errMessage 错误信息
         */
        void onDownloadFail(String url, String filePath, long size, double percent, int errCode, String errMessage);
    }

    /**
     * Collects the settings for one task; each build call creates a separate DownloadTask with its
     * own writer.
     */
    public static final class Builder implements Serializable {

        /** 下载地址 */
        private URL url = null;

        /** 文件名称 */
        private String fileName = null;

        /** 文件路径 */
        private File file = null;

        /** 配置信息 */
        private Config config;

        /** 任务标签 */
        private String tag;

        /** 进度更新回调所在的Looper */
        private Looper looper;

        /** 监听 */
        private Listener listener = null;

        /** 进度回调 */
        private ProgressCallback progressCallback = null;

        public Builder() {
            config = new Config();
        }

        /**
         * 设置下载地址
         *
         * @param url 下载地址
         */
        public Builder setUrl(String url) {
            try {
                // A malformed string is only logged and leaves url as it was; if url stays null,
                // start later fails with code 3.
                this.url = new URL(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            return this;
        }

        public Builder setFile(String filePath, String fileName) {
            // A null fileName leaves file unset, which makes build choose the stream writer.
            if (fileName != null) {
                this.file = new File(filePath, fileName);
            }
            return this;
        }

        /**
         * 设置文件名称
         *
         * @param name 文件名称
         */
        public Builder setFileName(String name) {
            this.fileName = name;
            return this;
        }

        /**
         * 设置监听
         *
         * @param listener 设置下载监听
         */
        public Builder setListener(DownloadTask.Listener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * 设置配置信息
         *
         * @param config 配置信息
         */
        public Builder setConfig(Config config) {
            if (config != null) {
                // Copies into the builder's own Config, so later changes to the argument do not
                // reach tasks that are built later.
                this.config.copyFrom(config);
            }
            return this;
        }

        /**
         * 根据当前配置构建下载任务
         *
         * @return 返回下载任务
         */
        public DownloadTask build() {
            DownloadTask task = new DownloadTask();
            task.url = this.url;
            task.tag = this.tag;
            task.listener = this.listener;
            task.progressCallback = this.progressCallback;

            // A file target gets a FileBufferWriter; otherwise a StreamBufferWriter is created
            // from fileName alone.
            if (file != null) {
                task.writer = new FileBufferWriter(file, fileName);
            } else {
                task.writer = new StreamBufferWriter(fileName);
            }

            // Built tasks always have a looper; when none is given, callbacks run on the main
            // thread.
            if (looper != null) {
                task.looper = looper;
            } else {
                task.looper = Looper.getMainLooper();
            }

            task.config.copyFrom(config);
            return task;
        }

    }

    /**
     * 下载信息的配置项
     */
    public static final class Config implements Serializable {

        /** 开关选项 */
        private boolean enabled = false;

        /**
         * 设置开关选项
         *
         * @param enabled 是否开启
         */
        public Config setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        /**
         * 获取开关选项的状态
         *
         * @return 是否开启
         */
        public boolean isEnabled() {
            return enabled;
        }

        /**
         * 将另一个Config复制到此Config中
         *
         * @param config 要复制的Config，允许为null表示空复制
         */
        public void copyFrom(Config config) {
            // A null argument leaves this Config unchanged.
            if (config != null) {
                this.enabled = config.enabled;
            }
        }
    }

    /**
     * 询问远程Size的结果
     */
    public interface QuerySizeListener {

        /**
         * 询问远程Size的结果回调
         * @param querySize 远程文件大小
         */
        void onQuerySuccess(long querySize);

        /**
         * 询问远程Size的结果回调（失败）
         * @param errCode 失败错误码
         * @param errMessage 失败回调消息
         */
        void onQueryFail(int errCode, String errMessage);

    }

    /**
     * 分块下载对象，代表下载的偏移量位置
     */
    static class Block {

        /** 空闲状态 */
        static final int STATE_IDLE = 0;

        /** 下载中状态 */
        static final int STATE_DOWN = 1;

        /** 下载完成状态 */
        static final int STATE_DONE = 2;

        /** 当前块所属的主任务对象 */
        DownloadTask task;

        /** 当前块的索引 */
        long index;

        /** 当前块的下载状态：0 空闲 1 下载中 2 已下载 */
        int state = 0;

        /** 当前块已经下载过的长度 */
        volatile int downloadedLength;

        /** 当前块下载过的次数 */
        int retryCount;

        /**
         * 构造一个分块下载
         *
         * @param index 块索引
         */
        Block(DownloadTask task, long index) {
            this.task = task;

            this.index = index;
            this.retryCount = 0;
            this.downloadedLength = 0;
        }

        /**
         * 开始下载，尝试将块的状态往 STATE_DOWN 推进
         *
         * @return 是否能开始下载
         */
        boolean startDownload() {
            // Only an idle block can start, and every start counts toward retryCount, including
            // the first.
            if (state != STATE_IDLE) {
                return false;
            }
            state = STATE_DOWN;
            retryCount++;
            return true;
        }

        /**
         * 完成下载，尝试将块的状态往 STATE_DONE 推进
         *
         * @param success 是否成功
         * @return 是否能结束下载
         */
        boolean finishDownload(boolean success) {
            if (state != STATE_DOWN) {
                return false;
            }

            // A failure returns the block to idle so it can be handed out again; a successful
            // block is done and is never handed out again.
            if (success) {
                state = STATE_DONE;
            } else {
                state = STATE_IDLE;
            }
            return true;
        }

        /**
         * 获取本分块的起始偏移量
         */
        long getStartOffset() {
            if (task == null) {
                return 0;
            }

            // Indexes outside 0 to blockCount - 1 give offset 0.
            if (index < 0 || index >= task.blockCount) {
                return 0;
            }

            // Example: blockSize 1000 and index 2 give 2000.
            return task.blockSize * index;
        }

        /**
         * 获取本分块的结束偏移量
         */
        long getEndOffset() {
            if (task == null) {
                return 0;
            }

            if (index < 0 || index >= task.blockCount) {
                return 0;
            }

            // Every block except the last ends one byte before the next one starts; the last ends
            // at totalSize - 1, so it may be shorter. Example: totalSize 2500 and blockSize 1000:
            // index 1 ends at 1999 and index 2 at 2499.
            if (index < task.blockCount - 1) {
                return task.blockSize * (index + 1) - 1;
            } else {
                return task.totalSize - 1;
            }
        }
    }

    /**
     * 下载结果信息
     */
    static final class Result {

        /** 成功时返回的附加数据 */
        Bundle data;

        /** 错误码 0 成功 */
        int code;

        /** 对应的错误信息 */
        String message;

        /**
         * 判断结果是否成功
         */
        boolean isSuccess() {
            // Any nonzero code, including the negative codes used in this class, counts as a
            // failure.
            return code == 0;
        }

        /**
         * 生成一个成功的处理结果
         */
        static Result success() {
            Result result = new Result();
            result.code = 0;
            return result;
        }

    }


    /**
     * 监控下载速度，持续一段时间低于预设速度时令任务失败
     */
    private class SpeedMonitor extends Thread {

        /** 观察这一段时间内 */
        private static final long SPEED_BATCH_MS = 500L;

        /** 滑动窗口的采样批次数 */
        private static final int SPEED_BATCH = 10;

        /** 上一批次结束的时候 */
        private long lastBytes;

        /** 历史下载速度 */
        private Queue<Double> speedSamples;

        /**
         * 构造函数
         * @param batchSize 起始已下载字节数
         */
        private SpeedMonitor(long batchSize) {
            // The queue is bounded to SPEED_BATCH samples; the loop polls before it offers, so the
            // offer never fails for lack of room.
            this.lastBytes = batchSize;
            this.speedSamples = new LinkedBlockingQueue<>(SPEED_BATCH);
        }

        @Override
        public void run() {
            // Each pass waits SPEED_BATCH_MS and then samples total progress, including bytes from
            // blocks still in flight.
            while (!isInterrupted()) {

                /// 非下载状态将中断此线程
                if (state != 1) {
                    break;
                }

                /// 等待一段时间再开始校验
                try {
                    // Waiting on the thread object serves as a timed pause of SPEED_BATCH_MS.
                    synchronized (this) {
                        wait(SPEED_BATCH_MS);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                /// 再次检测状态
                if (state != 1) {
                    break;
                }

                /// 计算这批次下来的速度
                long curBytes = computeTotalProgress();
                // Bytes per second over the batch. Example: 100000 new bytes in 500 ms gives
                // 200000.0.
                double speed = (curBytes - lastBytes) / (SPEED_BATCH_MS / 1000F);

                /// 滑动窗口-踢出最早的一个数据
                while (speedSamples.size() >= SPEED_BATCH) {
                    speedSamples.poll();
                }

                speedSamples.offer(speed);
                // Only a full window is judged. Ten samples of 500 ms each mean the speed must
                // stay below minSpeed for about five seconds before the task fails, and a single
                // sample at or above minSpeed prevents it.
                if (speedSamples.size() == SPEED_BATCH) {

                    /// 这段时间内发现所有下载速度均小于预设速度，则中断
                    boolean anySuit = false;
                    for (double minSample : speedSamples) {
                        if (minSample >= minSpeed) {
                            anySuit = true;
                            break;
                        }
                    }

                    if (!anySuit) {
                        /// 没有一个速度是满足要求的，即全部低于
                        Result dfResult = new Result();
                        dfResult.code = -2;
                        dfResult.message = "download speed too low";
                        // failWith sets the state to 3, so the loop exits on its next state check.
                        failWith(dfResult);
                    }
                }

                /// 这一批次结束，需要更新状态
                lastBytes = curBytes;
            }
        }

    }

    /**
     * 输出信息日志
     * @param message
     * @param args
     */
    private static void logInfo(String message, Object... args) {
        // String.format runs on every call, so message must be a valid format string for args.
        Logger.info("DownloadTask", String.format(message, args));
    }

    /**
     * 输出错误日志
     * @param message
     * @param args
     */
    private static void logError(String message, Object... args) {
        Logger.error("DownloadTask", String.format(message, args));
    }

}
