/*
 * Resolves per-app directories under external storage, falling back to internal storage when there
 * is no external one, builds photo paths inside the storage directory and copies files between
 * paths. getStorageDir and getCacheDir follow the same pattern, and createPhotoOutputPath relies
 * on getStorageDir having created the folder.
 */
package sh.lilith.lilithchat.lib.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/** Storage checks, the chat's storage directories and new photo file paths. */
public final class StorageUtils {
    private StorageUtils() {
    }

    public static boolean isExternalStorageAvailable() {
        // True only for the fully mounted state, so a read-only mount or a removed card gives
        // false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** dir under the app's external files directory (internal files when there is none), created. */
    public static File getStorageDir(Context context, String dir) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        File f = new File(base, dir);
        f.mkdirs();
        return f;
    }

    /** dir under the app's external cache directory (internal cache when there is none), created. */
    public static File getCacheDir(Context context, String dir) {
        File base = context.getExternalCacheDir();
        if (base == null) {
            base = context.getCacheDir();
        }
        File f = new File(base, dir);
        f.mkdirs();
        return f;
    }

    /** A new file path for a photo the camera takes. */
    public static String createPhotoOutputPath(Context context) {
        File dir = getStorageDir(context, "photo");
        // The name is the current time in milliseconds plus ".imgcap", e.g. 12345.imgcap, so two
        // calls in the same millisecond give the same path.
        return new File(dir, System.currentTimeMillis() + ".imgcap").getAbsolutePath();
    }

    public static boolean copyFile(String from, String to) {
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(from);
            out = new FileOutputStream(to);
            // Returns whatever IoUtils.copy reports, and a failure to open either path ends in
            // false. Both streams go to closeQuietly even when one was never opened and is still
            // null.
            return IoUtils.copy(in, out);
        } catch (IOException e) {
            return false;
        } finally {
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(out);
        }
    }
}
