/*
 * Loads text and images that can be replaced without rebuilding the app. All text goes through
 * readAll, which decodes UTF-8 and always closes the stream it is given. Images are decoded with
 * density scaling. Callers get null rather than an exception when nothing can be read.
 */
package com.galnotra.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.common.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads the SDK's override files: a file of that name in the SDK directory wins, then the app's
 * asset of that name. Also reads raw text resources.
 */
public final class AssetCopier {
    private static final String TAG = "AssetCopier";

    private AssetCopier() {
    }

    /**
     * The SDK directory on external storage, ending with a separator.
     */
    public static String getDirPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "lilith_sdk" + File.separator;
    }

    /**
     * The text of the override file, or of the asset; null when neither exists.
     */
    public static String readText(Context context, String name) {
        File file = new File(getDirPath() + name);
        // A file that exists but fails to read is only logged. The asset of the same name is then
        // tried instead of returning an error.
        if (file.isFile()) {
            try {
                return readAll(new FileInputStream(file));
            } catch (IOException e) {
                LogUtils.w(TAG, "warning:", e);
            }
        }
        return AppUtils.readStringFromAssets(context, name);
    }

    /**
     * The UTF-8 text of a raw resource; null when it can't be read.
     */
    public static String readRawText(Context context, int resId) {
        try {
            return readAll(context.getResources().openRawResource(resId));
        } catch (IOException e) {
            LogUtils.w(TAG, "warning:", e);
            return null;
        }
    }

    /**
     * The override image, or the asset image, decoded as drawn for the given density (dpi); null
     * when neither exists.
     */
    public static Drawable loadDrawable(Context context, String name, int density) {
        InputStream in = null;
        try {
            File file = new File(getDirPath() + name);
            in = file.isFile() ? new FileInputStream(file) : context.getAssets().open(name);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inDensity is the density the image was made for and inTargetDensity is the screen's,
            // so the decoder scales by their ratio. For example, an image made for 160 on a 480
            // dpi screen comes out three times as wide and tall.
            options.inDensity = density;
            options.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            // decodeStream gives null for data it can't decode, and that null is passed on.
            return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : null;
        } catch (IOException e) {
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
     * Reads 4096-char chunks until read returns -1. The finally block closes the reader, and with
     * it the stream, even when a read throws.
     */
    private static String readAll(InputStream in) throws IOException {
        Reader reader = new InputStreamReader(in, "UTF-8");
        try {
            StringBuilder builder = new StringBuilder();
            char[] buffer = new char[4096];
            int size;
            while ((size = reader.read(buffer)) != -1) {
                builder.append(buffer, 0, size);
            }
            return builder.toString();
        } finally {
            reader.close();
        }
    }
}
