/*
 * Writes a download into a temporary file beside the target and records progress in a JSON side
 * file so a later start can resume. start either reports the target as already complete, or
 * restores matching progress and opens the temporary file at full length; write and saveProgress
 * follow, and finish closes the file and moves it into place. All methods are synchronized on the
 * writer, so block writes, progress saves and finish never interleave.
 */
package sh.lilith.lilithchat.lib.downloader;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Set;

import sh.lilith.lilithchat.lib.util.IoUtils;

/**
 * Downloads into file: data goes to file + ".tmp", progress to file + ".cfg" (JSON: total, last
 * written block, block count, unfinished blocks); finish renames the data file to file.
 */
public class FileBufferWriter extends BufferWriter {
    private final File file;
    private final File tmp;
    private final File cfg;
    private RandomAccessFile out;
    private int blockSize;

    public FileBufferWriter(File file, String fileName) {
        this.file = file;
        this.tmp = new File(file.getPath() + ".tmp");
        this.cfg = new File(file.getPath() + ".cfg");
    }

    @Override
    synchronized DownloadTask.Result start(long total, long blockCount, int blockSize, WriterInitListener listener) {
        this.blockSize = blockSize;
        DownloadTask.Result result = new DownloadTask.Result();
        // A target of the full length with no .tmp beside it is taken as done; a leftover .tmp
        // means an earlier run did not finish, so the download proceeds.
        if (file.isFile() && file.length() == total && !tmp.exists()) {
            result.code = ALREADY_COMPLETE;
            return result;
        }
        long lastBlock = 0;
        Set<Long> active = new HashSet<Long>();
        try {
            JSONObject saved = null;
            try {
                // Progress is read only when both the side file and the data file exist; an
                // unreadable or malformed side file is ignored and the download starts from block
                // 0.
                saved = cfg.isFile() && tmp.isFile() ? new JSONObject(new String(readAll(cfg), "UTF-8")) : null;
            } catch (Exception e) {
                saved = null;
            }
            // Saved progress applies only when total and block count both match, so a changed size
            // or block layout starts afresh.
            if (saved != null && saved.optLong("total") == total && saved.optLong("block_count") == blockCount) {
                lastBlock = saved.optLong("last_block");
                JSONArray a = saved.optJSONArray("active");
                for (int i = 0; a != null && i < a.length(); i++) {
                    active.add(a.optLong(i));
                }
            }
            // Creates the target's directory, which also holds the .tmp and .cfg files.
            file.getAbsoluteFile().getParentFile().mkdirs();
            out = new RandomAccessFile(tmp, "rw");
            // Sizes the data file to exactly total bytes so any block can be written at its
            // offset, and trims leftovers of a longer earlier file.
            out.setLength(total);
        } catch (Exception e) {
            result.code = -3;
            result.message = "writer start failed: " + e;
            return result;
        }
        // Called only after the file is open and outside the try, so an exception from the
        // listener is not turned into a start failure.
        listener.onWriterInit(lastBlock, active);
        return result;
    }

    @Override
    synchronized boolean write(DownloadManager.Block block) {
        try {
            long start = block.task.getStartOffset();
            // The end offset is inclusive: a block from 1024 to 2047 writes 1024 bytes taken from
            // the start of its buffer.
            int length = (int) (block.task.getEndOffset() - start + 1);
            out.seek(start);
            out.write(block.buffer, 0, length);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    synchronized void saveProgress(long total, long lastWrittenBlock, long blockCount, Set<Long> activeBlocks) {
        FileOutputStream fos = null;
        try {
            JSONObject o = new JSONObject().put("total", total).put("last_block", lastWrittenBlock)
                    .put("block_count", blockCount).put("active", new JSONArray(activeBlocks));
            // Each save overwrites the whole side file; failures are only printed, never reported
            // to the caller.
            fos = new FileOutputStream(cfg);
            fos.write(o.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(fos);
        }
    }

    @Override
    synchronized DownloadTask.Result finish() {
        DownloadTask.Result result = new DownloadTask.Result();
        IoUtils.closeQuietly(out);
        out = null;
        // An existing target must be deleted before the rename; the progress file is deleted only
        // once the rename succeeds, so a failed rename can still resume.
        if (tmp.isFile() && (!file.exists() || file.delete()) && tmp.renameTo(file)) {
            cfg.delete();
            result.data = new android.os.Bundle();
            result.data.putString("path", file.getAbsolutePath());
        } else if (!file.isFile()) {
            result.code = -3;
            result.message = "rename failed: " + tmp;
        }
        return result;
    }

    @Override
    String getPath() {
        return file.getPath();
    }

    @Override
    String getFilePath() {
        return file.getAbsolutePath();
    }

    /**
     * Reads a whole file into memory; it is called only for the small progress file.
     */
    private static byte[] readAll(File f) throws IOException {
        RandomAccessFile r = new RandomAccessFile(f, "r");
        try {
            byte[] b = new byte[(int) r.length()];
            r.readFully(b);
            return b;
        } finally {
            r.close();
        }
    }
}
