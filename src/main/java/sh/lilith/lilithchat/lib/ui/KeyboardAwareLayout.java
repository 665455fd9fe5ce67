/*
 * Detects the soft keyboard by comparing the height the parent offers in each measure pass with
 * the tallest height the layout has had at its current width. onSizeChanged raises maxHeight, and
 * onMeasure stretches smaller height specs back to it while recording the offered height. The
 * layout-change listener treats the gap as the keyboard height and posts shown or hidden callbacks
 * to the listener.
 */
package sh.lilith.lilithchat.lib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import sh.lilith.lilithchat.lib.log.Logger;

/**
 * A layout that keeps its largest measured height and reports when the soft keyboard is shown
 * or hidden.
 */
public class KeyboardAwareLayout extends LinearLayout {

	private OnKeyboardStateChangeListener stateListener;
	private int keyboardThresholdPx;
	
	private int measuredHeight;
	private int maxHeight;
	private int measuredWidth;

	public KeyboardAwareLayout(Context context) {
		super(context);
		initLayoutListener();
	}

	public KeyboardAwareLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayoutListener();
	}

	public KeyboardAwareLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initLayoutListener();
	}

	private void initLayoutListener() {
		final float density = getContext().getResources().getDisplayMetrics().density;
		// A gap under 200dp, for example 600px at density 3, is not counted as a keyboard.
		keyboardThresholdPx = (int) (200 * density + 0.5f);
		this.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			private int lastKeyboardHeight;

            @Override
            public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom,
                                       final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
                // the layout keeps its largest height, so the difference to the last measured height is the keyboard
                final int keyboardHeight = bottom - top - measuredHeight;
                // For example, with maxHeight 1800 and an offered height of 1100 the gap is 700,
                // above the threshold at density 3, so a shown event fires once for each new
                // height.
                if (keyboardHeight > keyboardThresholdPx) {
					if (keyboardHeight != lastKeyboardHeight) {
						lastKeyboardHeight = keyboardHeight;
						Logger.debug("keyboard shown, height=%d", keyboardHeight);
						if (stateListener != null) {
							// Posting runs the callback after the current layout pass instead of
							// inside it.
							KeyboardAwareLayout.this.post(new Runnable() {
								@Override
								public void run() {
									stateListener.onKeyboardShown(keyboardHeight);
								}
							});
						}
					}
				} else if (keyboardHeight == 0 && lastKeyboardHeight > 0) {
					// Reached only when the gap is exactly zero after a shown event; gaps between
					// zero and the threshold change nothing.
					lastKeyboardHeight = 0;
					Logger.debug("keyboard hidden");
					if (stateListener != null) {
						KeyboardAwareLayout.this.post(new Runnable() {
							@Override
							public void run() {
								stateListener.onKeyboardHidden();
							}
						});
					}
				}
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);
		if (width != measuredWidth) {
			// A width change, such as a rotation, makes the old tallest height meaningless, so it
			// is reset.
			maxHeight = 0;
		}
		if (maxHeight > height) {
			int mode = MeasureSpec.getMode(heightMeasureSpec);
			// Forcing the taller height keeps the layout at full size while the keyboard covers
			// part of it.
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, mode);
		}
		measuredHeight = height;
		measuredWidth = width;
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (maxHeight < h) {
			maxHeight = h;
		}
	}

	public void setOnKeyboardStateChangeListener(OnKeyboardStateChangeListener listener) {
		this.stateListener = listener;
	}

	public interface OnKeyboardStateChangeListener {
		void onKeyboardShown(int height);
		void onKeyboardHidden();
	}
}
