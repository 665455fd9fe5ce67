/*
 * Decodes, measures, downscales and saves bitmaps from file paths. Bounds-only decodes read
 * dimensions without allocating pixels, those dimensions pick a sample size so the real decode is
 * already reduced, and scaleBitmap then sets the exact size; resizeImageFile chains these steps
 * into a JPEG written to disk. Methods taking recycleOld, and saveBitmap, may recycle the bitmap
 * they are given. Out-of-memory and stream errors are printed and turned into a null, false or
 * unchanged-bitmap result instead of being thrown.
 */
package sh.lilith.lilithchat.lib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import sh.lilith.lilithchat.lib.image.cache.ImageSize;
import sh.lilith.lilithchat.lib.log.Logger;

public class BitmapUtils2 {

    /**
     * Fits the longer side to maxWH and keeps the aspect ratio: 2000x1000 with maxWH 800 becomes
     * 800x400. A bitmap already within bounds comes back unchanged, and on OutOfMemoryError the
     * original comes back unrecycled; otherwise the input is recycled when recycleOld is true.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxWH, boolean recycleOld) {
        try {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();

            if (w <= 0 || h <= 0 || w > maxWH || h > maxWH) {
                if (w > h) {
                    h = (int) (h * ((float) maxWH / w));
                    w = maxWH;
                } else {
                    w = (int) (w * ((float) maxWH / h));
                    h = maxWH;
                }
                Bitmap ret = Bitmap.createScaledBitmap(bitmap, w, h, true);
                if (recycleOld) {
                    bitmap.recycle();
                }
                return ret;
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Compute the size to which an image is scaled.
     */
    public static ImageSize computeScaledSize(ImageSize imageSize, int resized) {
        // Same arithmetic as scaleBitmap but on sizes only, always returned in a new ImageSize:
        // 600x1200 with resized 300 gives 150x300, while 200x100 is kept as is.
        int w = imageSize.width;
        int h = imageSize.height;

        if (w > 0 && h > 0 && w <= resized && h <= resized) {
            return new ImageSize(w, h);
        }

        if (w > h) {
            h = (int) (h * ((float) resized / w));
            w = resized;
        } else {
            w = (int) (w * ((float) resized / h));
            h = resized;
        }

        return new ImageSize(w, h);
    }

    /**
     * Takes the smaller rounded ratio so neither side falls much below the request: 4000x3000
     * against 1000x1000 gives ratios 4 and 3, so 3. An image within both bounds gets 1, and a side
     * under half its request can round to 0, which BitmapFactory treats as 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
                                            int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmap(String imagePath, int reqWidth, int reqHeight) {
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // First pass fills only outWidth/outHeight and allocates no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);
            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            // Null if the file cannot be decoded, or on OutOfMemoryError below.
            return BitmapFactory.decodeFile(imagePath, options);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes a JPEG whose longer side is at most targetSize: sampling cuts decode memory and
     * scaleBitmap sets the exact size. The sampled bitmap is recycled either by scaleBitmap or,
     * when no scaling was needed, by saveBitmap.
     */
    public static boolean resizeImageFile(String srcFilePath, String descFilePath, int targetSize) {
        Bitmap temp = decodeSampledBitmap(srcFilePath, targetSize, targetSize);
        if (temp == null) {
            return false;
        }
        // Read before scaling because scaleBitmap may recycle temp.
        int oldW = temp.getWidth(), oldH = temp.getHeight();
        Bitmap ret = BitmapUtils2.scaleBitmap(temp, targetSize, true);
        if (ret == null) {
            if (!temp.isRecycled()) {
                temp.recycle();
            }
            return false;
        }
        Logger.debug("resized image file from '%s', %dx%d to %dx%d", srcFilePath, oldW, oldH,
                ret.getWidth(), ret.getHeight());
        return BitmapUtils2.saveBitmap(ret, new File(descFilePath));
    }

    private static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    

    /**
     * 将Bitmap保存到指定文件位置
     *
     * @param file 指定文件位置
     * @return 保存成功返回true, 保存失败返回false
     */
    public static boolean saveBitmap(Bitmap image, File file) {
        // Quality 70, and the caller's bitmap is recycled after the save whether or not it
        // succeeded.
        return saveBitmapCompressed(image, file, 70, true);
    }

    /**
     * Replaces any existing file with a JPEG; quality is clamped to 0..100, so 150 becomes 100.
     * Returns true once the stream flushes without an exception, and false for null arguments or
     * I/O failure.
     */
    public static boolean saveBitmapCompressed(Bitmap image, File file, int quality,
                                               boolean recycleOld) {
        boolean ret = false;
        if (image == null || file == null) {
            return false;
        }
        if (file.exists()) {
            file.delete();
        }
        if (quality < 0) {
            quality = 0;
        } else if (quality > 100) {
            quality = 100;
        }

        BufferedOutputStream stream = null;
        try {
            stream = new BufferedOutputStream(new FileOutputStream(file));
            image.compress(Bitmap.CompressFormat.JPEG, quality, stream);
            stream.flush();
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(stream);
        }
        // Runs after the stream is closed, regardless of the save result.
        if (recycleOld && !image.isRecycled()) {
            image.recycle();
        }
        return ret;
    }

    /**
     * Dimensions come from a bounds-only decode; the result is null only if decoding throws.
     */
    public static ImageSize getImageSize(String imagePath) {
        BitmapFactory.Options bmpOpt = new BitmapFactory.Options();
        bmpOpt.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeFile(imagePath, bmpOpt);
            return new ImageSize(bmpOpt.outWidth, bmpOpt.outHeight);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes with a sample size that makes the image fit inside width x height, letting the
     * target be turned to match the image's orientation. Returns null for an empty path, a
     * non-positive target or unreadable dimensions.
     */
    public static Bitmap decodeBitmapToFit(String imagePath, int width, int height) {
        if (TextUtils.isEmpty(imagePath) || width <= 0 || height <= 0) {
            return null;
        }
        Point dim = readImageDimensions(imagePath);
        if (dim == null) {
            return null;
        }
        // Positive for landscape and negative for portrait; a positive product means image and
        // target agree, otherwise the target axes are swapped. A 3000x2000 image into 1000x500
        // gives max(3.0, 4.0) = 4; into 500x1000 it compares 2000/500 and 3000/1000, also giving
        // 4.
        final int dimHor = dim.x - dim.y;
        final int scaleHor = width - height;
        int sampleSize = 0;
        if (dimHor * scaleHor > 0) {
            sampleSize = (int) Math.ceil(Math.max(1.0f * dim.x / width, 1.0f * dim.y / height));
        } else {
            sampleSize = (int) Math.ceil(Math.max(1.0f * dim.y / width, 1.0f * dim.x / height));
        }
        // Clamps results from zero or negative dimensions.
        if (sampleSize < 1) {
            sampleSize = 1;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = null;
        InputStream stream = null;
        try {
            stream = new FileInputStream(imagePath);
            bitmap = BitmapFactory.decodeStream(stream, null, options);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            bitmap = null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * Bounds the image by a square with the display's longer edge as its side, e.g. 1920 on a
     * 1080x1920 screen, using getSize from API 13 and the older getters before it; without a
     * context the square is 1024.
     */
    public static Bitmap decodeBitmapForScreen(String imagePath, Context context) {
        int size;
        if (context != null) {
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point displaySize = new Point();
                display.getSize(displaySize);
                size = Math.max(displaySize.x, displaySize.y);
            } else {
                size = Math.max(display.getWidth(), display.getHeight());
            }
        } else {
            size = 1024;
        }

        return decodeBitmapToFit(imagePath, size, size);
    }

    /**
     * 获取图片的宽度和长度
     *
     * @return Point类型(x为宽度, y为长度)
     */
    public static Point readImageDimensions(String filePath) {
        // Width goes into x and height into y, read through a bounds-only stream decode; null for
        // an empty path or a missing file.
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream stream = null;
        try {
            stream = new FileInputStream(filePath);
            BitmapFactory.decodeStream(stream, null, options);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        Point size = new Point();
        size.x = options.outWidth;
        size.y = options.outHeight;
        return size;
    }
}
