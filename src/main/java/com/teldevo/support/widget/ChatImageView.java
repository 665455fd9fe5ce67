/*
 * Displays an image clipped to a chat-bubble outline: a rounded rectangle with a triangular arrow
 * on its left or right edge. The two-argument constructor reads the arrow side, arrow size and
 * corner radius from XML. onDraw rebuilds a Path from them on each pass, clips the canvas to it
 * and only then lets the image view draw. On API 17 and lower the view renders in software and
 * takes its height from the drawable's aspect ratio.
 */
package com.teldevo.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import com.teldevo.support.R;

/**
 * 用于聊天界面的图片显示。图片带圆角, 并在左侧或右侧有一个三角形箭头。
 */
public class ChatImageView extends AppCompatImageView {
    private static final String TAG = "DaiKe";

    /* static */

    private static final int LEFT = 0;
    /**
     * Any arrow_position value other than LEFT is drawn on the right.
     */
    private static final int RIGHT = 1;

    /* instance */

    private Rect canvasRect = new Rect();
    private Rect rect = new Rect();
    private RectF rectF = new RectF();
    private Path path = new Path();

    private int arrowPosition;
    private int arrowHeight;
    private int roundWidth;

    public ChatImageView(Context context) { super(context); }

    public ChatImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ChatImageView);

        this.arrowPosition = a.getInt(R.styleable.ChatImageView_arrow_position, LEFT);
        this.arrowHeight = a.getDimensionPixelSize(R.styleable.ChatImageView_arrow_height, 0);
        this.roundWidth = a.getDimensionPixelSize(R.styleable.ChatImageView_rounded_radius, 0);

        // Canvas.clipPath is unsupported on hardware-accelerated canvases before API 18, so
        // onDraw's clip needs software rendering on these versions.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    public ChatImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // On Android 4.2 and lower, derive the height from the given width and the drawable's aspect ratio.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Drawable d = getDrawable();
            if (d == null || d.getIntrinsicWidth() <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                int width = MeasureSpec.getSize(widthMeasureSpec);
                // For example, width 300 and a 200x100 drawable give 300*100/200 = 150; the check
                // above keeps the divisor positive.
                setMeasuredDimension(width, width * d.getIntrinsicHeight() / d.getIntrinsicWidth());
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int halfArrowHeight = arrowHeight / 2;
        final int arrowWidth = arrowHeight;
        canvas.getClipBounds(canvasRect);

        rect.set(canvasRect);
        // The path is reused between draws, so without this reset earlier frames' shapes would
        // pile into the clip.
        path.reset();

        if (arrowPosition == LEFT) {
            rect.left += halfArrowHeight;
            // For arrowHeight 20 the points are (10,20), (10,40) and apex (0,30): a triangle on
            // the body's left edge that starts one arrow height below the top.
            path.moveTo(halfArrowHeight, arrowWidth);
            path.lineTo(halfArrowHeight, arrowWidth + arrowWidth);
            path.lineTo(0, arrowWidth + halfArrowHeight);
        } else {
            rect.right -= halfArrowHeight;
            path.moveTo(rect.right, arrowWidth);
            path.lineTo(rect.right, arrowWidth + arrowWidth);
            path.lineTo(canvasRect.right, arrowWidth + halfArrowHeight);
        }
        path.close();

        rectF.set(rect);
        // Adding the body to the same path lets one clipPath cover both the arrow and the body.
        path.addRoundRect(rectF, roundWidth, roundWidth, Path.Direction.CCW);

        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}
