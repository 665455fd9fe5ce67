/*
 * Builds file paths inside the chat's cache directories, which StorageUtils returns.
 */
package sh.lilith.lilithchat.lib.util;

import android.content.Context;

import java.io.File;

/** Paths of the chat's working files. */
public final class PathUtils {
    private PathUtils() {
    }

    /** Where the image cropper writes the cropped image. */
    public static String getCropOutputPath(Context context) {
        // Gives the same path on every call, so each crop is written to the same file name.
        return new File(StorageUtils.getCacheDir(context, "crop"), "crop_output.jpg").getAbsolutePath();
    }
}
