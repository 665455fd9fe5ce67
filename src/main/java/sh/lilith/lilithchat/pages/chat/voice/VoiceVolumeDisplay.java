/*
 * Draws an icon bitmap stretched over the view, then repaints its lower part in a solid color,
 * clipped to the current volume taken as a percentage of the view height. Only the icon's alpha
 * mask is colored, so the fill follows the icon's opaque shape. setVolume either sets the level at
 * once or runs a TranslateAnimation whose X translation serves as the interpolated level; draw
 * reads that value and redraws until the animation ends. The destination rectangle is created only
 * in onLayout, so layout must run before drawing.
 */
package sh.lilith.lilithchat.pages.chat.voice;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import java.lang.reflect.Method;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.lib.util.ReflectUtils;

public class VoiceVolumeDisplay extends View {

    private Bitmap foreground;
    private Bitmap mask;
    private Rect srcRect;
    private Rect dstRect;

    private Paint foregroundPaint;
    private Paint maskPaint;

    /**
     * Read as a percent of the view height to fill with the mask color; starts at 50.
     */
    private int volumeLevel = 50;
    private Animation animation;
    private Transformation transformation = null;

    public VoiceVolumeDisplay(Context context) {
        super(context);
        foregroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint = new Paint();
        initDefaults(context);
    }

    /**
     * The attribute constructors read the fill color and mark drawable from the VoiceVolumeDisplay
     * styleable; the one-argument constructor uses the built-in defaults.
     */
    public VoiceVolumeDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
        foregroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint = new Paint();
        initFromAttributes(context, attrs);
    }

    public VoiceVolumeDisplay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        foregroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint = new Paint();
        initFromAttributes(context, attrs);
    }

    private void initDefaults(Context context) {
        Resources res = context.getResources();
        int bgColor = res.getColor(R.color.lilithchat_sdk_voice_record_mark_bg);
        Bitmap coverBitmap = BitmapFactory.decodeResource(res, R.drawable.lilithchat_sdk_ic_voice_record);
        setBitmaps(bgColor, coverBitmap);
    }

    private void initFromAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.VoiceVolumeDisplay);
        if (ta != null) {
            int bgColor = ta.getColor(R.styleable.VoiceVolumeDisplay_fill_color, 0xffe43601);
            Drawable drawable = ta.getDrawable(R.styleable.VoiceVolumeDisplay_mark);
            Bitmap coverBitmap = null;
            // Only a BitmapDrawable can supply the bitmap; any other drawable type, or none, falls
            // back to the default icon resource.
            if (drawable != null && drawable instanceof BitmapDrawable) {
                coverBitmap = ((BitmapDrawable)drawable).getBitmap();
            }
            else {
                Resources res = context.getResources();
                coverBitmap = BitmapFactory.decodeResource(res, R.drawable.lilithchat_sdk_ic_voice_record);
            }
            setBitmaps(bgColor, coverBitmap);
        }
        else {
            initDefaults(context);
        }
    }

    /**
     * extractAlpha gives an alpha-only copy of the icon. An alpha-only bitmap is drawn in the
     * paint's color, which is how maskPaint tints the icon shape.
     */
    private void setBitmaps(int color, Bitmap bitmap) {
        foreground = bitmap;
        mask = foreground.extractAlpha();
        srcRect = new Rect(0, 0, foreground.getWidth(), foreground.getHeight());
        maskPaint.setColor(color);
    }

    /**
     * With animate, the change runs at 5 ms per unit, so going from 50 to 80 takes 150 ms, and a
     * change of zero never starts. Without animate the level changes at once. postInvalidate
     * allows calls from outside the UI thread.
     */
    public void setVolume(int volume, boolean animate) {
        if (animate) {
            animation = new TranslateAnimation(volumeLevel, volume, 0, 0);
            animation.setInterpolator(new LinearInterpolator());
            animation.initialize(getWidth(), getHeight(), getWidth(), getHeight());
            int duration = Math.abs(volume - volumeLevel) * 5;
            if (duration > 0) {
                animation.setDuration(duration);
                animation.start();
            }
        } else {
            volumeLevel = volume;
        }
        postInvalidate();
    }

    /**
     * On each frame, a live animation's X translation at the current time becomes volumeLevel. The
     * animation is dropped once it reports it has ended, and another redraw is requested only
     * while it is still running.
     */
    @Override
    public void draw(Canvas canvas) {
        boolean playingAnimation = false;
        // The class-name test detects a hardware-accelerated recording canvas; the view is then
        // moved to a software layer and redrawn, so later frames draw in software.
        if(isGpuCanvas(canvas)) {
            setSWLayerTypeForHoneyComb(this);
            postInvalidate();
        }

        if (animation != null) {
            if (transformation == null) {
                transformation = new Transformation();
            }
            playingAnimation = animation.getTransformation(System.currentTimeMillis(), transformation);
            float[] matrixValues = new float[9];
            transformation.getMatrix().getValues(matrixValues);
            volumeLevel = (int)matrixValues[Matrix.MTRANS_X];

            if (!playingAnimation) {
                animation = null;
            }
        }
        drawVolume(canvas);
        if (playingAnimation) {
            postInvalidate();
        }
    }

    public boolean isGpuCanvas(Canvas canvas) {
        return canvas.getClass().toString().equals("class android.view.GLES20RecordingCanvas");
    }

    /**
     * Calls View.setLayerType with LAYER_TYPE_SOFTWARE and a null paint through reflection, and
     * does nothing below API 14. A missing method returns early, and a failing call on one view is
     * ignored so the remaining views are still tried.
     */
    public void setSWLayerTypeForHoneyComb(View... views) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            return;

        final int swType = ReflectUtils.getIntField(View.class, "LAYER_TYPE_SOFTWARE");
        Method setLayerTypeMethod = null;
        try {
            setLayerTypeMethod = View.class.getMethod("setLayerType", int.class, Paint.class);
        }
        catch (Exception e) {
            return;
        }
        if (setLayerTypeMethod != null) {
            Object[] args = new Object[]
                    {
                            swType, null
                    };
            for (View v : views) {
                try {
                    setLayerTypeMethod.invoke(v, args);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * With height 200 and volumeLevel 30, the clip starts at (100 − 30) × 200 / 100 = 140, so only
     * the lower 60 pixels are tinted.
     */
    private void drawVolume(Canvas canvas) {
        int height = this.getHeight();
        canvas.drawBitmap(foreground, srcRect, dstRect, foregroundPaint);
        canvas.save();
        canvas.clipRect(0.0F, (100 - volumeLevel) * height / 100, this.getWidth(), height);
        canvas.drawBitmap(mask, srcRect, dstRect, maskPaint);
        canvas.restore();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        dstRect = new Rect(0, 0, r - l, b - t);
    }
}
