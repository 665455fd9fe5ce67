/*
 * Defines the sink a download writes into and the progress it can resume from. start sizes the
 * target and hands any saved progress to the listener, write stores each filled block,
 * saveProgress records which blocks are done, and finish produces the result. Subclasses decide
 * where the bytes live: FileBufferWriter keeps them on disk, StreamBufferWriter in memory.
 */
package sh.lilith.lilithchat.lib.downloader;

import java.util.Set;

/** Where a task's downloaded blocks go, with the progress kept to resume an interrupted download. */
public abstract class BufferWriter {
    /** Result code of start when the target is already complete. */
    static final int ALREADY_COMPLETE = 23;

    public interface WriterInitListener {
        void onWriterInit(long lastBlockIndex, Set<Long> activeBlocks);
    }

    /** Prepares the target for total bytes in blockCount blocks of blockSize; reports saved progress. */
    abstract DownloadTask.Result start(long total, long blockCount, int blockSize, WriterInitListener listener);

    /** Writes one filled buffer at its block's offset. */
    abstract boolean write(DownloadManager.Block block);

    abstract void saveProgress(long total, long lastWrittenBlock, long blockCount, Set<Long> activeBlocks);

    /** Completes the target; the result's data describes it. */
    abstract DownloadTask.Result finish();

    /**
     * Leaves an error result unchanged unless a subclass overrides this.
     */
    DownloadTask.Result mapError(DownloadTask.Result error) {
        return error;
    }

    /** The base path of the writer's temporary files (path + ".tmp", path + ".cfg"), or null. */
    abstract String getPath();

    abstract String getFilePath();

    /**
     * Two writers count as the same target when their getFilePath values are equal; a null path on
     * this writer never matches.
     */
    boolean isSameTarget(BufferWriter other) {
        return other != null && getFilePath() != null && getFilePath().equals(other.getFilePath());
    }
}
