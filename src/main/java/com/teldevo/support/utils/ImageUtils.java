/*
 * Loads an image file from a path into a Bitmap that is downsampled so its longer side comes near
 * a 150 dp limit based on screen density. getBitmapWithPath rejects an empty path. createBitmap
 * then reads the image bounds through getBitMapSize, which does a separate bounds-only decode. It
 * then decodes the pixels with a sample size computed from the static maxSideLength. That limit is
 * set the first time it is needed, from the Context passed in, which must be an Activity.
 */
package com.teldevo.support.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {
    /**
     * Pixel limit for the longer side, shared by every call; it is 0 until setMaxWidth runs and is
     * only set while it is 0, so it keeps the first density it saw.
     */
    private static int maxSideLength;
    private static final Size ZERO_SIZE = new Size(0, 0);

    public static Bitmap getBitmapWithPath(Context context, String path) {
        if (TextUtils.isEmpty(path))
            return null;

        return createBitmap(context, path);
    }

    private static Bitmap createBitmap(Context context, String mCurrentPhotoPath) {
        File imageFile = new File(mCurrentPhotoPath);
        if (imageFile.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(imageFile);
                Size size = getBitMapSize(mCurrentPhotoPath);
                // Size does not override equals, so this matches only the ZERO_SIZE instance
                // itself, which getBitMapSize returns for a missing or unopenable file.
                if (size.equals(ZERO_SIZE)) {
                    return null;
                }
                if (maxSideLength == 0)
                    setMaxWidth(context);
                // Integer division gives the shrink factor for each side. For example, a 4000x3000
                // image with a 450 limit gives 8 and 6, so the divisor is 8. An image smaller than
                // the limit gives 0, which BitmapFactory treats like 1, meaning no downsampling.
                int ratioWidth = size.getWidth() / maxSideLength;
                int ratioHeight = size.getHeight() / maxSideLength;
                int divisor = Math.max(ratioWidth, ratioHeight);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = divisor;
                Bitmap bitmap = BitmapFactory.decodeStream(fis, null, options);
                return bitmap;
            } catch (FileNotFoundException e) {
                Log.v("BitMapUtil", "createBitmap==" + e.toString());
                return null;
            } finally {
                closeInputStream(fis);
            }
        } else
            return null;
    }


    public static Size getBitMapSize(String mCurrentPhotoPath) {
        File imageFile = new File(mCurrentPhotoPath);
        if (imageFile.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(imageFile);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                //Returns null, sizes are in the options variable
                BitmapFactory.decodeStream(fis, null, options);
                return new Size(options.outWidth, options.outHeight);
            } catch (FileNotFoundException e) {
                return ZERO_SIZE;
            } finally {
                closeInputStream(fis);
            }
        } else
            return ZERO_SIZE;
    }

    /**
     * Logs and swallows close errors, so the finally blocks in the decode methods never replace
     * their return value with an exception.
     */
    private static void closeInputStream(InputStream inputStream) {
        if (inputStream != null)
            try {
                inputStream.close();
            } catch (IOException e) {
                Log.v("BitMapUtil", "closeInputStream==" + e.toString());
            }
    }

    /**
     * Casts the context to Activity, so a non-Activity Context throws ClassCastException here.
     */
    private static void setMaxWidth(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        maxSideLength = dpToPx(150, metrics.density);
    }

    /**
     * @param dp the 你设置的dp值
     */
    private static int dpToPx(int dp, float density) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 150 dp at
        // density 0.75 is 112.5, which becomes 113.
        return (int) (dp * density + 0.5);
    }

    /**
     * Width and height pair that never changes after construction; equality is by reference.
     */
    static class Size {

        private int width;
        private int height;

        Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
