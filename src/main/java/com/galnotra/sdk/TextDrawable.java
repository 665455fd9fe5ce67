package com.galnotra.sdk;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * 用来在{@link android.widget.ImageView}上显示简单文字的Drawable
 *
 */
public class TextDrawable extends Drawable {

    /**
     * 上色滤波器
     */
    private ColorFilter colorFilter;
    /**
     * 字符串绘制所在的包围盒，用于计算固有宽高
     */
    private Rect textBounds = new Rect();
    /**
     * 要显示的字符串
     */
    private String text;
    /**
     * 字符串显示时的字号
     */
    private float textSize;
    /**
     * 字符串显示时的颜色
     */
    private int textColor;
    /**
     * 当前Drawable的透明度
     */
    private int alpha;
    /**
     * 字符串绘制的画笔
     */
    private Paint paint;

    /**
     * 构造一个用于显示一小段文字的{@link Drawable}
     *
     * @param text  要显示的文本
     * @param textSize 要显示文本的字号
     * @param textColor  要显示文本所用的颜色
     */
    public TextDrawable(String text, float textSize, int textColor) {
        super();

        this.text = text;
        this.textSize = textSize;
        this.textColor = textColor;

        // Starts fully opaque, and draw reapplies alpha because setColor also sets the paint's
        // alpha.
        this.alpha = 255;
        this.paint = new Paint();
        paint.setTextSize(this.textSize);
        paint.setColor(this.textColor);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.LEFT);

        // 计算要显示文本的包围盒
        paint.getTextBounds(this.text, 0, this.text.length(), textBounds);
    }

    @Override
    public void draw(Canvas canvas) {
        if (canvas != null) {
            Rect bounds = getBounds();


            int state = canvas.save();
            canvas.translate(bounds.left, bounds.top);
            // 更新paint相关属性
            paint.setAlpha(alpha);
            paint.setColorFilter(colorFilter);

            // The baseline is at the intrinsic height, so descenders such as "g" fall below the
            // bounds.
            canvas.drawText(text, 0, getIntrinsicHeight(), paint);
            canvas.restoreToCount(state);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;

        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public int getOpacity() {
        // The output is text over transparency, so the opacity is not known ahead of time.
        return PixelFormat.UNKNOWN;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        this.colorFilter = cf;

        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        return textBounds == null ? super.getIntrinsicWidth() : textBounds.width();
    }

    @Override
    public int getIntrinsicHeight() {
        return textBounds == null ? super.getIntrinsicHeight() : textBounds.height();
    }
}
