/*
 * File-backed key-value cache whose callbacks stream each body in and out. Writes go to a .tmp
 * file that is renamed over the entry only when the whole write succeeds, so a failed write never
 * replaces an entry. Every write then trims the directory. All public methods are synchronized on
 * the cache, so writes, reads and trims never interleave.
 */
package sh.lilith.lilithchat.lib.cache;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import sh.lilith.lilithchat.lib.util.CryptoUtil;
import sh.lilith.lilithchat.lib.util.IoUtils;

/**
 * Entries in files under a directory, one per key (named by the key's MD5): a 4-byte expiry
 * (epoch seconds) and the body. When the files exceed the size limit the oldest are deleted.
 */
public class DiskCache {
    public interface ReadCallback {
        boolean read(FileInputStream stream);

        void setExpireTime(int expireTime);
    }

    public interface WriteCallback {
        boolean write(java.io.OutputStream stream);
    }

    private final File dir;
    private final long limit;

    public DiskCache(File dir, int limit) {
        this.dir = dir;
        this.limit = limit;
        dir.mkdirs();
    }

    private File fileOf(String key) {
        return new File(dir, CryptoUtil.md5(key));
    }

    public synchronized boolean write(String key, int seconds, WriteCallback callback) {
        File file = fileOf(key);
        File tmp = new File(dir, file.getName() + ".tmp");
        FileOutputStream out = null;
        boolean ok = false;
        try {
            out = new FileOutputStream(tmp);
            // The expiry is absolute: now in seconds plus the lifetime, so a write at second 1000
            // with seconds 60 stores 1060. The DataOutputStream writes straight through to out.
            new DataOutputStream(out).writeInt((int) (System.currentTimeMillis() / 1000) + seconds);
            ok = callback.write(out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(out);
        }
        // The rename runs only after a successful write. On any failure the temp file is deleted
        // and the old entry stays.
        ok = ok && tmp.renameTo(file);
        if (!ok) {
            tmp.delete();
        }
        trim();
        return ok;
    }

    public synchronized boolean get(String key, ReadCallback callback) {
        File file = fileOf(key);
        if (!file.isFile()) {
            return false;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            // get never checks the expiry; it hands it over before the body, so expired entries
            // still reach read.
            callback.setExpireTime(new DataInputStream(in).readInt());
            return callback.read(in);
        } catch (IOException e) {
            return false;
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    public synchronized void remove(String key) {
        fileOf(key).delete();
    }

    /**
     * Sums every file in the directory, temp files included, and deletes the least recently
     * modified files until the total fits the limit. An entry larger than the limit is also
     * deleted.
     */
    private void trim() {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        if (total <= limit) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; i < files.length && total > limit; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }
}
