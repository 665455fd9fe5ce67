/*
 * Represents one emotion image inside an EmotionPack and decodes it on demand. loadBitmap resolves
 * path against the pack's base path under the pack's source (assets, internal files or external
 * files) and decodes it with the pack's BitmapFactory options; decodeFile handles the file-based
 * cases. The first successful result is cached in bitmap, and each call stamps the requested
 * density on it.
 */
package sh.lilith.lilithchat.lib.emotion;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import sh.lilith.lilithchat.lib.util.IoUtils;

public class EmotionItem {
    EmotionPack pack;       // 所属表情分组.
    String      tag;        // 表情标签. eg.[惊喜微笑] (Emoji表情包时)
    String      path;       // 表情本地路径. (Big表情包以及游戏表情时)
    String      url;        // 表情静态资源下载地址
    /**
     * Cached after the first successful decode and returned by every later loadBitmap call,
     * whatever density is requested.
     */
    Bitmap      bitmap;     // 表情图片.

    EmotionItem() {
        this(null, null, null);
    }

    EmotionItem(EmotionPack pack, String tag, String path) {
        this(pack, tag, path, null);
    }

    EmotionItem(EmotionPack pack, String tag, String path, String url) {
        this.pack = pack;
        this.tag = tag;
        this.path = path;
        this.url = url;
    }

    public EmotionPack getPack() {
        return pack;
    }

    public String getTag() {
        return tag;
    }

    public String getPath() {
        return path;
    }

    public String getUrl() {
        return url;
    }

    public Bitmap loadBitmap(Context context) {
        return loadBitmap(context, 240);
    }

    /**
     * Returns null when path is null or decoding fails. A failed decode leaves bitmap null, so the
     * next call tries again. Requires pack to be set, since the source and base path come from it.
     */
    public Bitmap loadBitmap(Context context, int density) {
        if (path == null) {
            return null;
        }
        if (bitmap == null) {
            File file = null;
            InputStream is = null;
            switch (pack.getSource()) {
                case ASSETS:
                    try {
                        is = context.getAssets().open(pack.getBasePath() + path, AssetManager.ACCESS_BUFFER);
                        if (path.endsWith(".gif")) {
                            Movie movie = Movie.decodeStream(is);
                            // A GIF becomes a single still: one frame of the Movie is drawn into
                            // an ARGB_4444 bitmap of the movie's width and height.
                            bitmap = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_4444);
                            Canvas canvas = new Canvas(bitmap);
                            movie.draw(canvas, 0, 0);
                            canvas.save();
                        } else {
                            bitmap = BitmapFactory.decodeStream(is, null, pack.getOptions());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        IoUtils.closeQuietly(is);
                    }
                    break;
                case INTERNAL_FILE:
                    bitmap = decodeFile(new File(context.getFilesDir(), pack.getBasePath() + path));
                    // 不要跳出.
                case EXTERNAL_FILE:
                    // Reached both for EXTERNAL_FILE and as the fall-through from INTERNAL_FILE
                    // when the internal file was missing or could not be decoded.
                    if (bitmap == null) {
                        file = context.getExternalFilesDir(null);
                        // When external storage is not mounted, file stays the directory itself,
                        // which decodeFile rejects because it is not a regular file.
                        if (file != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                            file = new File(file, pack.getBasePath() + path);
                        }
                        bitmap = decodeFile(file);
                    }
                    break;
            }
        }
        // The density is reset on the shared cached bitmap on every call, so the last caller's
        // value wins. replaceTags passes 360 and the one-argument overload passes 240.
        if (bitmap != null) {
            bitmap.setDensity(density);
        }
        return bitmap;
    }

    /**
     * A null or non-regular file gives null without opening anything. Decode errors are printed
     * and also give null, and the stream is closed in every case.
     */
    private Bitmap decodeFile(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            return BitmapFactory.decodeStream(fis, null, pack.getOptions());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(fis);
        }
        return null;
    }
}
