/*
 * Static file helpers: recursive delete, image decoding at a reduced size, and turning a file or
 * content Uri into a file path.
 */
package com.teldevo.support.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class FileUtils {

    private static final int MAX_SIDE = 1024;

    private FileUtils() {
    }

    /**
     * Deletes a file or a directory with everything under it; false if anything stays.
     */
    public static boolean deleteDir(File dir) {
        // listFiles returns null for a plain file or an unreadable directory, so those go straight
        // to delete.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (!deleteDir(child)) {
                    // Stops at the first child that can't be removed and leaves the rest in place.
                    return false;
                }
            }
        }
        // A file that is already gone counts as deleted.
        return dir.delete() || !dir.exists();
    }

    /**
     * Decodes the picture at the path, sampled down so neither side is much above 1024 pixels.
     */
    public static Bitmap compressImage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image size, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles the sample while halving once more would still leave a side at 1024 or more. For
        // example, with 4000x3000: 4000/2 = 2000 gives a sample of 2, then 4000/4 = 1000 and
        // 3000/4 = 750 stop the loop, so it decodes at 2000x1500.
        while (options.outWidth / (sample * 2) >= MAX_SIDE || options.outHeight / (sample * 2) >= MAX_SIDE) {
            sample *= 2;
        }
        BitmapFactory.Options scale = new BitmapFactory.Options();
        scale.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, scale);
    }

    public static String getRealPathFromUri(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        // For a content Uri, the MediaStore DATA column gives the path. The result is null when
        // the query yields no cursor or no row.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
