/*
 * Static helpers that move images between bitmaps, app-private files and gallery content. A picked
 * image goes from requestImage through the activity's onActivityResult to extractBitmap. A
 * produced bitmap goes through saveBitmap, and loadBitmap can read back the path it returns. Every
 * method returns null instead of throwing.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.galnotra.sdk.common.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Image files of the share and QR code jobs: saves a bitmap inside the app's files, picks an image
 * from the gallery and reads it back.
 */
public final class BitmapFileSaver {
    private static final String TAG = "BitmapFileSaver";

    private BitmapFileSaver() {
    }

    /**
     * Writes the bitmap as PNG into the app's files directory and returns the file's path, or null
     * for a null bitmap or a failed write.
     */
    public static String saveBitmap(Context context, Bitmap bitmap) {
        if (context == null || bitmap == null) {
            return null;
        }
        // The millisecond timestamp in the name keeps successive saves from overwriting each
        // other.
        File file = new File(context.getFilesDir(), "lilith_sdk_image_" + System.currentTimeMillis() + ".png");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Quality 100 has no effect on lossless PNG. A false return from compress means the
            // image wasn't written, so no path is returned.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                return null;
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            LogUtils.w(TAG, "warning:", e);
            return null;
        } finally {
            // Closed in finally on every path, including the early returns above, so the file
            // handle isn't left open.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    LogUtils.w(TAG, "warning:", e);
                }
            }
        }
    }

    /**
     * Lets the user pick an image; the result comes back to the activity under requestCode.
     */
    public static void requestImage(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Accepts any image MIME type; the chosen app returns a content Uri in the result intent.
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Reads the image the picker returned; null when the intent holds none or it can't be read.
     */
    public static Bitmap extractBitmap(Activity activity, Intent data) {
        Uri uri = data != null ? data.getData() : null;
        if (activity == null || uri == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = activity.getContentResolver().openInputStream(uri);
            // openInputStream can return null for some providers, and decodeStream returns null
            // for data that isn't an image.
            return in != null ? BitmapFactory.decodeStream(in) : null;
        } catch (IOException e) {
            LogUtils.w(TAG, "warning:", e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LogUtils.w(TAG, "warning:", e);
                }
            }
        }
    }

    /**
     * Reads the image file at path; null when it can't be decoded.
     */
    public static Bitmap loadBitmap(String path, Activity activity) {
        if (path == null) {
            return null;
        }
        // decodeFile returns null both for a missing file and for data it can't decode, so callers
        // can't tell the two cases apart.
        return BitmapFactory.decodeFile(path);
    }
}
