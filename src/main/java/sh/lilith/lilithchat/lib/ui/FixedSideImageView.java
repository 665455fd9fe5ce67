/*
 * Shows a bitmap scaled so its longer side equals a configured length and, when masking is on,
 * clipped to the opaque area of a mask drawable, with a darker copy shown while pressed.
 * setImageBitmap feeds resizeAndMask, which sizes the layout params through resizeToFit, renders
 * the mask through drawMaskBitmap and composites it with maskPaint. setPressed then switches
 * between sourceBitmap and a darkened copy that is built on demand. setShouldApplyMask(true) must
 * come before the bitmap is set, because setImageBitmap only resizes and masks in that mode.
 */
package sh.lilith.lilithchat.lib.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import sh.lilith.lilithchat.R;

/**
 * An extension of ImageView which scales the image so that its longer side matches a fixed value
 * (min_side), and which can mask the image with a regular or nine-patch bitmap drawable.
 */
public class FixedSideImageView extends ImageView {
	/** The fixed 'side' of the image. */
	private float minSide;

	/** The resized and masked bitmap currently shown */
	private Bitmap sourceBitmap;

	/** The darkened copy of the source bitmap shown while pressed */
	private Bitmap maskedBitmap;

	/** The mask bitmap drawn against the source image */
	private Bitmap maskBitmap;
	/**
	 * DST_IN keeps destination pixels only where the mask drawn with this paint is opaque, scaled
	 * by the mask's alpha.
	 */
	private Paint maskPaint;

	private boolean shouldApplyMask = false;
	private Drawable maskDrawable;

	public FixedSideImageView(Context context) {
		super(context);

        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	}

	public FixedSideImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

	public FixedSideImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		readAttributes(context, attrs);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FixedSideImageView);
		setMaskDrawable(a.getDrawable(R.styleable.FixedSideImageView_mask_drawable));
		this.minSide = a.getDimension(R.styleable.FixedSideImageView_min_side, 0);
		a.recycle();

        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	}

	public void setShouldApplyMask(boolean shouldApplyMask) {
		this.shouldApplyMask = shouldApplyMask;
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		if (!this.shouldApplyMask) {
			return;
		}
		if (pressed) {
			// The darkened copy is built on the first press after a new bitmap and reused until
			// setImageBitmap clears it.
			if (maskedBitmap == null && sourceBitmap != null) {
				maskedBitmap = applyMask(sourceBitmap);
			}
			if (maskedBitmap != null) {
				super.setImageBitmap(maskedBitmap);
			}
		} else {
			super.setImageBitmap(sourceBitmap);
		}
	}

	private Bitmap applyMask(Bitmap src) {
		Bitmap result = src.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(result);
		// Darkening also tints fully transparent pixels, so the mask is drawn again with DST_IN to
		// clear them; the mask is drawn at its own size from the top-left corner.
		canvas.drawColor(0x19000000, PorterDuff.Mode.DARKEN);
		if (maskBitmap != null) {
			canvas.drawBitmap(maskBitmap, 0, 0, maskPaint);
		}
		return result;
	}

	private boolean resizeToFit(Bitmap src) {
		if (minSide<=0) {
			return false;
		}
		int inWidth = src.getWidth();
		int inHeight = src.getHeight();
		if (inWidth > 0 && inHeight > 0) {
			// The scale comes from the longer side: for 400x200 with min_side 200 the scale is
			// 0.5, giving 200x100. Square images take the height branch with the same result.
			float scale = (inWidth > inHeight) ? (minSide / inWidth) : (minSide / inHeight);
			// The new size is written straight into the current layout params, so the view must
			// already have params from a parent.
			ViewGroup.LayoutParams params = getLayoutParams();
			params.width  = (int) (inWidth * scale);
			params.height = (int) (inHeight * scale);
			return true;
		}

		return false;
	}

	@Override
	public void setImageBitmap(Bitmap src) {
		if (this.shouldApplyMask) {
			this.sourceBitmap = resizeAndMask(src);
			// resizeAndMask has already recycled the old darkened copy, so the reference is
			// cleared and setPressed rebuilds it from the new source.
			this.maskedBitmap = null;
			super.setImageBitmap(this.sourceBitmap);
		} else {
			super.setImageBitmap(src);
		}
	}

	public void setMaskDrawable(Drawable drawable) {
		// Dropping the cached mask bitmap makes the next resizeAndMask render the new drawable.
		maskBitmap = null;
		if (drawable != null) {
			if (drawable instanceof NinePatchDrawable || drawable instanceof BitmapDrawable) {
				maskDrawable = drawable;
			} else {
				throw new IllegalArgumentException("mask_drawable must be a regular bitmap or nine-patch bitmap");
			}
		} else {
			maskDrawable = null;
		}
	}

	private Bitmap resizeAndMask(Bitmap src) {

	    boolean resized = resizeToFit(src);
	    // Without a resize or a mask there is nothing to composite, so the caller's bitmap is
	    // shown unchanged.
	    if (!resized && this.maskDrawable == null) {
			return src;
		}
	    ViewGroup.LayoutParams params = getLayoutParams();
		// With no resize the view's current size is used; before the first layout it is zero, and
		// then the unmasked source is returned below.
		int width = resized ? params.width : getWidth();
		int height = resized ? params.height : getHeight();

	    if (width > 0 && height > 0) {
	    	Rect rect = new Rect(0, 0, width, height);
	    	Bitmap dstBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(dstBitmap);
	        canvas.drawBitmap(src, null, rect, null);
	        if (this.maskDrawable != null) {
		        drawMaskBitmap(this.maskDrawable, width, height);
		        canvas.drawBitmap(this.maskBitmap, null, rect, this.maskPaint);
	        }

	        // recycle the last masked bitmap since it is now invalid, the caller will decide what to
	        // do with the given bitmap.
	        if (maskedBitmap != null && !maskedBitmap.isRecycled()) {
	        	maskedBitmap.recycle();
	        	maskedBitmap = null;
	        }

	        return dstBitmap;
	    }

	    return src;
	}

	private void drawMaskBitmap(Drawable drawable, int width, int height) {
		// don't do any work if we've already drawn the bitmap for the current width/height.
		if (this.maskBitmap != null && this.maskBitmap.getWidth() == width && this.maskBitmap.getHeight() == height) {
			return;
		}
		// A nine-patch is rendered at the exact target size so its stretchable areas fit; a
		// regular bitmap is used as is and is scaled when composited into the rect.
		if (this.maskDrawable instanceof NinePatchDrawable) {
			drawable.setBounds(0,0,width,height);
			Bitmap bitmap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(bitmap);
			drawable.draw(canvas);
			this.maskBitmap = bitmap;
		} else {
			this.maskBitmap = ((android.graphics.drawable.BitmapDrawable) this.maskDrawable).getBitmap();
		}
	}
}
