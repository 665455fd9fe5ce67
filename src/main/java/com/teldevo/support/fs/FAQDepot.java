/*
 * Unpacks a zip stored in Cache under a given key into Cache's HTML directory and resolves paths
 * inside that directory. extractZip opens the stored zip first, then deletes and recreates the
 * directory before writing the entries, so an extraction that fails partway leaves only the
 * entries written so far.
 */
package com.teldevo.support.fs;

import com.teldevo.support.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * FAQDepot 基于Cache存储，构建FAQ的HTML缓存
 */
public class FAQDepot {

    private FAQDepot() {
    }

    public static boolean extractZip(String key) {
        Cache cache = Cache.getInstance();
        File dir = cache.getHTMLDir();

        // The stored zip is opened before the old tree is deleted, so a missing key returns false
        // and the previous HTML stays in place.
        InputStream stream = cache.read(key);
        if (stream == null) {
            return false;
        }

        if (dir.exists()) {
            if (!FileUtils.deleteDir(dir)) {
                return false;
            }
        }

        // mkdir creates only the last level, which is enough because the parent is the cache root
        // that Cache.init prepared.
        dir.mkdir();

        ZipInputStream zipInputStream = new ZipInputStream(stream);

        byte[] buffer = new byte[4096];

        try {
            String dirPath = dir.getCanonicalPath();
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                File file = new File(dir, zipEntry.getName());
                // reject entries that would be written outside the html dir
                String filePath = file.getCanonicalPath();
                // With dir /c/html, an entry ../x resolves to /c/x and fails both tests. The
                // separator check also stops a sibling path such as /c/html2 from passing.
                if (!filePath.equals(dirPath) && !filePath.startsWith(dirPath + File.separator)) {
                    throw new IOException("Illegal zip entry: " + zipEntry.getName());
                }
                // Parent directories are created before the file is written, since an entry may
                // name a nested path before any entry for its directory appears.
                File dirs = file.isDirectory() ? file : file.getParentFile();
                if (!dirs.isDirectory() && !dirs.mkdirs()) {
                    throw new FileNotFoundException("Failed to ensure directory: " + dirs.getAbsolutePath());
                }

                if (zipEntry.isDirectory()) {
                    continue;
                }

                OutputStream out = new FileOutputStream(file);
                try {
                    int size = -1;
                    // ZipInputStream reads stop at the end of the current entry, so this loop
                    // copies exactly one entry.
                    while ((size = zipInputStream.read(buffer)) != -1) {
                        out.write(buffer, 0, size);
                    }
                } finally {
                    out.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                zipInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    public static String getPath(String path) {
        File dir = new File(Cache.getInstance().getHTMLDir(), path);
        return dir.getAbsolutePath();
    }

    public static void clear() {
        File dir = Cache.getInstance().getHTMLDir();
        if (dir.exists()) {
            FileUtils.deleteDir(dir);
        }
    }
}
