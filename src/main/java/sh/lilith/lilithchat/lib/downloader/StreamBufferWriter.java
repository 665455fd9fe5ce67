/*
 * Collects a download into a single byte array sized at start; each block is copied to its offset
 * and finish returns the array. No progress is kept, so every start begins at block 0 with no
 * unfinished blocks and a restart downloads everything again.
 */
package sh.lilith.lilithchat.lib.downloader;

import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

/** Downloads into memory: finish hands over the bytes as "data"; nothing is resumed. */
public class StreamBufferWriter extends BufferWriter {
    private final String name;
    private byte[] bytes;

    public StreamBufferWriter(String name) {
        this.name = name;
    }

    @Override
    synchronized DownloadTask.Result start(long total, long blockCount, int blockSize, WriterInitListener listener) {
        DownloadTask.Result result = new DownloadTask.Result();
        // The array is indexed by int, so a total above Integer.MAX_VALUE is refused with code -3
        // instead of overflowing the cast.
        if (total > Integer.MAX_VALUE) {
            result.code = -3;
            result.message = "too large for memory: " + total;
            return result;
        }
        bytes = new byte[(int) total];
        listener.onWriterInit(0, new HashSet<Long>());
        return result;
    }

    @Override
    synchronized boolean write(DownloadManager.Block block) {
        long start = block.task.getStartOffset();
        int length = (int) (block.task.getEndOffset() - start + 1);
        // The int offset cast holds because start refused totals beyond int range; write must
        // follow a successful start, or bytes is null.
        System.arraycopy(block.buffer, 0, bytes, (int) start, length);
        return true;
    }

    @Override
    void saveProgress(long total, long lastWrittenBlock, long blockCount, Set<Long> activeBlocks) {
    }

    @Override
    synchronized DownloadTask.Result finish() {
        DownloadTask.Result result = new DownloadTask.Result();
        result.data = new Bundle();
        result.data.putByteArray("data", bytes);
        return result;
    }

    @Override
    String getPath() {
        return null;
    }

    @Override
    String getFilePath() {
        // The name serves as the target identity in isSameTarget, so two in-memory writers with
        // one name match.
        return name;
    }
}
