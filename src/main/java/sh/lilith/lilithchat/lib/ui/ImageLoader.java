/*
 * Base for pluggable image loaders: subclasses implement display to put data of type T into an
 * ImageView, and createImageView supplies a center-cropped view.
 */
package sh.lilith.lilithchat.lib.ui;

import android.content.Context;
import android.widget.ImageView;

public abstract class ImageLoader<T> {

    protected ImageView createImageView(Context context) {
        ImageView view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return view;
    }

    protected abstract void display(final Context context, ImageView view, T data);

}
