/*
 * Draws a placeholder image in text until a remote bitmap arrives, then swaps the bitmap into the
 * span and makes the owning TextView set its text again. getDrawable starts a load through the
 * shared BitmapHelper loader on every call until the callback sets loaded. The callback sizes the
 * new drawable, writes it by reflection into the framework's private drawable fields, and resets
 * the text. The TextView is held weakly, so once the view is collected the context and resources
 * become null and the redraw is skipped.
 */
package sh.lilith.lilithchat.common.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

import sh.lilith.lilithchat.common.bitmap.BitmapHelper;
import sh.lilith.lilithchat.lib.image.cache.BitmapCallback;

/**
 * ImageSpan that shows a placeholder resource until the image at the given URL
 * is loaded, then swaps the loaded bitmap in and refreshes the TextView.
 */
public class RemoteImageSpan extends ImageSpan {
    /**
     * Looked up once for the class. If a lookup throws, the rest of the static block is skipped. A
     * field left null is skipped in the callback, and writing to a field not made accessible
     * throws IllegalAccessException, which the callback catches.
     */
    private static Field drawableField;
    private static Field drawableRefField;
    /**
     * Set only by the load callback, so until it runs every getDrawable call starts another load.
     */
    private boolean loaded;
    private String imageUrl;
    private WeakReference<TextView> textViewRef;
    /**
     * -1, or any value of zero or less, means no limit on that side.
     */
    private int maxWidth;
    private int maxHeight;
    /**
     * When non-null, these fixed bounds take precedence over the max sizes.
     */
    private Rect bounds;

    static {
        try {
            drawableField = ImageSpan.class.getDeclaredField("mDrawable");
            drawableRefField = DynamicDrawableSpan.class.getDeclaredField("mDrawableRef");
            drawableField.setAccessible(true);
            drawableRefField.setAccessible(true);
        }
        catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    public RemoteImageSpan(TextView textView, Context context, @DrawableRes int resourceId, int verticalAlignment, String imageUrl) {
        super(context, resourceId, verticalAlignment);
        initState(imageUrl, textView);
    }

    private void initState(String imageUrl, TextView textView) {
        this.imageUrl = imageUrl;
        loaded = false;
        textViewRef = new WeakReference<>(textView);
        maxWidth = -1;
        maxHeight = -1;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    /**
     * Scales the intrinsic size to fit the limits while keeping the aspect ratio, with the rect
     * anchored at 0,0. It returns an empty rect when there are no limits or no usable intrinsic
     * size. For a 200 by 100 image (ratio 2) with max 150 by 100, height 100 times 2 gives 200,
     * which is over 150, so width is capped and the result is 150 by 75. With only maxHeight 50,
     * the result is 100 by 50.
     */
    private Rect computeBounds(int drawableIntrinsicWidth, int drawableIntrinsicHeight) {
        Rect rect = new Rect();

        if (maxWidth <= 0 && maxHeight <= 0) {
            return rect;
        }

        if (drawableIntrinsicWidth <= 0 || drawableIntrinsicHeight <= 0) {
            return rect;
        }

        float ratio = 1.0f * drawableIntrinsicWidth / drawableIntrinsicHeight;
        if (maxWidth > 0 && maxHeight > 0) {
            if (maxHeight * ratio > maxWidth) {
                rect.right = maxWidth;
                rect.bottom = (int) (maxWidth / ratio);
            }
            else {
                rect.right = (int) (maxHeight * ratio);
                rect.bottom = maxHeight;
            }
        }
        else {
            if (maxWidth > 0) {
                rect.right = maxWidth;
                rect.bottom = (int) (maxWidth / ratio);
            }
            else {
                rect.right = (int) (maxHeight * ratio);
                rect.bottom = maxHeight;
            }
        }

        return rect;
    }

    private TextView getTextView() {
        if (textViewRef == null) {
            return null;
        }

        return textViewRef.get();
    }

    private Context getContext() {
        TextView textView = getTextView();
        if (textView == null) {
            return null;
        }

        return textView.getContext();
    }

    private Resources getResources() {
        Context context = getContext();
        if (context == null) {
            return null;
        }

        return context.getResources();
    }

    @Override
    public Drawable getDrawable() {
        // Without a URL the span behaves as a plain ImageSpan.
        if (this.imageUrl == null) {
            return super.getDrawable();
        }

        if (!this.loaded) {
            BitmapHelper.getLoader().loadBitmap(getContext(), this.imageUrl, new BitmapCallback() {

                @Override
                public void onBitmapLoaded(Bitmap bitmap) {
                    // Marked loaded even when the bitmap is null, so a failed load is not retried
                    // and the placeholder stays.
                    loaded = true;

                    if (bitmap != null) {
                        // Bounds are set before the drawable is stored because an ImageSpan
                        // measures and draws its drawable using those bounds.
                        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                        if (bounds != null) {
                            drawable.setBounds(bounds);
                        }
                        else if (maxWidth > 0 || maxHeight > 0) {
                            drawable.setBounds(computeBounds(
                                    drawable.getIntrinsicWidth(),
                                    drawable.getIntrinsicHeight()));
                        }
                        else {
                            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                        }

                        try {
                            // load the new drawable
                            if (drawableField != null) {
                                drawableField.set(RemoteImageSpan.this, drawable);
                            }

                            // and also clear out the cached old drawable, that is how
                            // DynamicDrawableSpan works!
                            if (drawableRefField != null) {
                                drawableRefField.set(RemoteImageSpan.this, null);
                            }


                            // tell the textview that it has to redraw its text
                            // because it has a span referencing the old drawable
                            TextView textView = getTextView();
                            if (textView != null) {
                                textView.setText(textView.getText());
                            }
                        }
                        catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }

                    }
                }
            });
        }

        // Goes through DynamicDrawableSpan's cache. After the callback clears that cache, this
        // returns the loaded bitmap instead of the placeholder.
        return super.getDrawable();
    }
}
