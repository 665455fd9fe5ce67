/*
 * ImageLoader hands the load result to this interface on the main thread; the bitmap is null when
 * nothing could be loaded.
 */
package sh.lilith.lilithchat.lib.image.cache;

import android.graphics.Bitmap;

public interface BitmapCallback {

    void onBitmapLoaded(Bitmap bitmap);

}
