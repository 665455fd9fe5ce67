/*
 * Routes image loads into ImageViews by URL type. URLs ending in .gif, in any case, go straight to
 * Glide with the source data disk-cached, and everything else goes to BitmapHelper's loader with a
 * placeholder. For http(s) URLs most entry points append a size suffix such as "!small" or "!big"
 * before loading, and prefetch warms the same suffixed URLs. It also provides a per-user message
 * directory under the app's private files directory.
 */
package sh.lilith.lilithchat.lib.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

import sh.lilith.lilithchat.common.bitmap.BitmapHelper;
import sh.lilith.lilithchat.jni.LilithChatInternal;

/**
 * Loads images. For gif, use Glide directly; for others, use BitmapHelper's loader.
 */
public class GlideImageHelper {

    private static final Object LOCK = new Object();
    private static File cachedDir;

    /**
     * Builds the File once and caches it in a static field, but calls mkdirs on every call so the
     * directory is recreated if it was removed; the context is only read on the first call.
     */
    public static File getSecureDir(Context context) {
        if (cachedDir == null) {
            cachedDir = new File(context.getFilesDir(), ".secure");
        }
        cachedDir.mkdirs();
        return cachedDir;
    }

    public static File getUserMessageDir(Context context, long userId) {
        // Nested under the secure dir, e.g. user 42 gives .secure/users/42/message, and created if
        // absent.
        File dir = new File(getSecureDir(context), "users/" + userId + "/" + "message");
        dir.mkdirs();
        return dir;
    }

    public static void removeFromCache(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        BitmapHelper.getLoader().remove(url);
    }

    public static void loadImage(ImageView imageView, String imageUrl, int viewSize, boolean square) {
        // The .gif test runs on the raw URL because once the suffix is appended the URL would no
        // longer end in .gif.
        boolean isGif = imageUrl != null && imageUrl.toLowerCase().endsWith(".gif");
        // Matches https too; local paths and other schemes load unchanged.
        if (!TextUtils.isEmpty(imageUrl) && imageUrl.startsWith("http")) {
            imageUrl = imageUrl + "!small";
        }
        if (isGif) {
            // DATA caches the downloaded source bytes rather than decoded frames.
            RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA);
            Glide.with(imageView.getContext()).load(imageUrl).apply(options).into(imageView);
        } else {
            BitmapHelper.getLoader().displayImageWithPlaceholder(imageView, imageUrl, viewSize, square);
        }
    }

    /**
     * Loads the URL without any suffix; gifs are decoded at a fixed 146dp square regardless of
     * viewSize.
     */
    public static void loadThumbnail(ImageView imageView, String imageUrl, int viewSize, boolean square) {
        boolean isGif = imageUrl != null && imageUrl.toLowerCase().endsWith(".gif");
        if (isGif) {
            Context context = imageView.getContext();
            int sz = CommonUtil.dpToPx(context, 146.0F);
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .override(sz, sz);
            Glide.with(context).load(imageUrl).apply(options).into(imageView);
        } else {
            BitmapHelper.getLoader().displayImageWithPlaceholder(imageView, imageUrl, viewSize, square);
        }
    }

    /**
     * Like loadImage, but requests the "!big" variant of http URLs.
     */
    public static void loadBigImage(ImageView imageView, String imageUrl, int viewSize,
                                    boolean square) {
        boolean isGif = imageUrl != null && imageUrl.toLowerCase().endsWith(".gif");
        if (!TextUtils.isEmpty(imageUrl) && imageUrl.startsWith("http")) {
            imageUrl = imageUrl + "!big";
        }
        if (isGif) {
            RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA);
            Glide.with(imageView.getContext()).load(imageUrl).apply(options).into(imageView);
        } else {
            BitmapHelper.getLoader().displayImageWithPlaceholder(imageView, imageUrl, viewSize, square);
        }
    }

    public static void loadImage(ImageView originalImageView, String originalUrl, int viewSize) {
        loadImage(originalImageView, originalUrl, viewSize, false);
    }

    public static void loadBigThumbnail(ImageView originalImageView, String originalUrl,
                                        int viewSize) {
        loadBigImage(originalImageView, originalUrl, viewSize, false);
    }

    /**
     * For http URLs the full load uses "!big" and a gif's preview uses "!bigjpg", and Glide shows
     * the preview request until the full one completes. Non-gifs load only the "!big" URL and
     * ignore the thumbnail.
     */
    public static void loadWithThumbnail(ImageView originalImageView, String originalUrl,
                                         int viewSize, boolean square) {
        boolean isGif = originalUrl != null && originalUrl.toLowerCase().endsWith(".gif");
        String thumbUrl = originalUrl;
        if (!TextUtils.isEmpty(originalUrl) && originalUrl.startsWith("http")) {
            originalUrl = originalUrl + "!big";
            thumbUrl = thumbUrl + "!bigjpg";
        }
        if (isGif) {
            RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA);
            RequestOptions thumbOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA);
            Glide.with(originalImageView.getContext()).load(originalUrl).apply(options)
                    .thumbnail(Glide.with(originalImageView.getContext()).load(thumbUrl).apply(thumbOptions))
                    .into(originalImageView);
        } else {
            BitmapHelper.getLoader().displayImageWithPlaceholder(originalImageView, originalUrl, viewSize, square);
        }
    }

    /**
     * Only non-gif http URLs are prefetched, in both "!big" and "!small" forms, the same URLs that
     * loadBigImage and loadImage build, so gifs and local paths do nothing.
     */
    public static void prefetch(String originalUrl) {
        boolean isGif = originalUrl != null && originalUrl.toLowerCase().endsWith(".gif");
        if (!TextUtils.isEmpty(originalUrl) && originalUrl.startsWith("http") && !isGif) {
            String[] suffix = new String[] {"!big", "!small"};
            for (int i = 0; i < suffix.length; i++) {
                String url = originalUrl + suffix[i];
                BitmapHelper.getLoader().prefetch(url);
            }
        }
    }
}
