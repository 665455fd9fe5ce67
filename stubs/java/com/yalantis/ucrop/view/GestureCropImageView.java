package com.yalantis.ucrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Stand-in for uCrop's GestureCropImageView: shows the image covering a centred crop area of the
 * target aspect ratio, zoomed by pinching and turned by postRotateRunnable; crop() cuts out what
 * the area shows.
 */
public class GestureCropImageView extends ImageView {
    private float aspectRatio = 1f;
    private float userScale = 1f;
    private float rotation;
    private boolean scaleEnabled = true;
    private boolean circleDimmedLayer;
    private boolean showCropFrame = true;
    private boolean showCropGrid = true;
    private final RectF cropRect = new RectF();
    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector scaleDetector;

    public GestureCropImageView(Context context) {
        this(context, null);
    }

    public GestureCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        dimPaint.setColor(0x8c000000);
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                userScale = Math.max(1f, Math.min(10f, userScale * detector.getScaleFactor()));
                updateMatrix();
                return true;
            }
        });
    }

    public void setTargetAspectRatio(float ratio) {
        // A ratio of 0 or less gives a square here; uCrop takes 0 to mean the image's own aspect
        // ratio.
        aspectRatio = ratio > 0 ? ratio : 1f;
        updateMatrix();
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setOverlay(boolean circle, boolean frame, boolean grid) {
        circleDimmedLayer = circle;
        showCropFrame = frame;
        showCropGrid = grid;
        invalidate();
    }

    /**
     * Turns the image by deltaAngle degrees (the duration is not animated here).
     */
    public void postRotateRunnable(float deltaAngle, long durationMs) {
        rotation = (rotation + deltaAngle) % 360;
        updateMatrix();
    }

    /**
     * Back to no zoom and no rotation.
     */
    public void reset(long durationMs) {
        rotation = 0;
        userScale = 1f;
        updateMatrix();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only pinch zoom is handled here, and the image always stays centred; uCrop's view also
        // drags the image, turns it with two fingers and zooms on double tap.
        if (scaleEnabled) {
            scaleDetector.onTouchEvent(event);
        }
        return true;
    }

    private Bitmap getBitmap() {
        return getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                ? ((android.graphics.drawable.BitmapDrawable) getDrawable()).getBitmap() : null;
    }

    private float coverScale(float rotatedW, float rotatedH) {
        return Math.max(cropRect.width() / rotatedW, cropRect.height() / rotatedH) * userScale;
    }

    private void updateMatrix() {
        int w = getWidth(), h = getHeight();
        if (w > 0 && h > 0) {
            float cw = w, ch = w / aspectRatio;
            if (ch > h) {
                ch = h;
                cw = h * aspectRatio;
            }
            cropRect.set((w - cw) / 2, (h - ch) / 2, (w + cw) / 2, (h + ch) / 2);
        }
        Bitmap bitmap = getBitmap();
        if (bitmap != null && !cropRect.isEmpty()) {
            boolean turned = Math.abs(rotation) % 180 == 90;
            float rw = turned ? bitmap.getHeight() : bitmap.getWidth();
            float rh = turned ? bitmap.getWidth() : bitmap.getHeight();
            float scale = coverScale(rw, rh);
            Matrix m = new Matrix();
            m.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
            m.postRotate(rotation);
            m.postScale(scale, scale);
            m.postTranslate(cropRect.centerX(), cropRect.centerY());
            setImageMatrix(m);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cropRect.isEmpty()) {
            return;
        }
        Path outside = new Path();
        outside.setFillType(Path.FillType.EVEN_ODD);
        outside.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (circleDimmedLayer) {
            outside.addOval(cropRect, Path.Direction.CW);
        } else {
            outside.addRect(cropRect, Path.Direction.CW);
        }
        canvas.drawPath(outside, dimPaint);
        if (showCropFrame) {
            canvas.drawRect(cropRect, linePaint);
        }
        if (showCropGrid) {
            for (int i = 1; i < 3; ++i) {
                float x = cropRect.left + cropRect.width() * i / 3;
                float y = cropRect.top + cropRect.height() * i / 3;
                canvas.drawLine(x, cropRect.top, x, cropRect.bottom, linePaint);
                canvas.drawLine(cropRect.left, y, cropRect.right, y, linePaint);
            }
        }
    }

    /**
     * The part of the (turned) image the crop area shows, or null without an image.
     */
    public Bitmap crop() {
        Bitmap bitmap = getBitmap();
        if (bitmap == null) {
            return null;
        }
        Matrix rotate = new Matrix();
        rotate.postRotate(rotation);
        Bitmap turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotate, true);
        float cw = turned.getWidth(), ch = cw / aspectRatio;
        if (ch > turned.getHeight()) {
            ch = turned.getHeight();
            cw = ch * aspectRatio;
        }
        cw /= userScale;
        ch /= userScale;
        int x = Math.round((turned.getWidth() - cw) / 2), y = Math.round((turned.getHeight() - ch) / 2);
        return Bitmap.createBitmap(turned, x, y, Math.max(1, Math.round(cw)), Math.max(1, Math.round(ch)));
    }
}
