/*
 * A RelativeLayout login button holding one centred, single-line, bold label that is pushed
 * rightward by a fraction of the button's background width. initViews creates the label once per
 * constructor and the setters forward to it. OffsetTextView asks the enclosing button for
 * getShiftWidth on each layout call, so the offset follows whatever background is set before
 * layout.
 */
package com.galnotra.sdk.abroad.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnotra.sdk.R;

/**
 * 功能描述 ： 登录widget
 */

public class CommonLoginButton extends RelativeLayout {

    /**
     * Null only if the constructor received a null context, in which case no label is added.
     */
    private OffsetTextView label; // 登录的文字

    public CommonLoginButton(Context context) {
        super(context);
        initViews(context);
    }

    public CommonLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public CommonLoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        if (context == null) {
            return;
        }

        label = new OffsetTextView(context);
        label.setTextColor(context.getResources().getColorStateList(R.color.lilith_sdk_abroad_login_btn_text_color));
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.lilith_sdk_abroad_login_text_size));
        // Single line, end ellipsis and the 0.85 horizontal scale below together keep long labels
        // on one line inside the button.
        label.setSingleLine();
        label.setTextScaleX(0.85f); //设置文字左右缩放
        label.setIncludeFontPadding(false); // 不包含字体内边距
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setTypeface(Typeface.DEFAULT_BOLD); //设置字体加粗

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);

        addView(label, params);
    }

    public void setText(@StringRes int strID) {
        if (label != null) {
            label.setText(strID);
        }
    }

    public void setText(CharSequence text) {
        if (label != null) {
            label.setText(text);
        }
    }

    /**
     * Resolves one fixed colour, replacing the colour state list applied in initViews.
     */
    public void setTextColor(@ColorRes int color) {
        if (label != null) {
            label.setTextColor(getResources().getColor(color));
        }
    }

    public void setTextScaleX(float scaleX) {
        label.setTextScaleX(scaleX);
    }

    public void setTextIncludeFontPadding(boolean includePadding) {
        label.setIncludeFontPadding(includePadding);
    }

    /**
     * 获取偏移量
     */
    private int getShiftWidth() {
        Drawable background = getBackground();
        if (background != null) {
            // Example: a 330 px intrinsic width gives a 30 px shift; drawables without an
            // intrinsic size report -1, which truncates to 0.
            int bgWidth = background.getIntrinsicWidth();
            return (int) (bgWidth * 1.0f / 11);
        }
        return 0;
    }

    /**
     * 处理一些文字偏移问题
     */
    class OffsetTextView extends TextView {
        public OffsetTextView(Context context) {
            super(context);
        }

        @Override
        public void layout(int l, int t, int r, int b) {

            int shiftWidth = getShiftWidth();
            // Both edges move by the same amount, so the measured width is kept and only the
            // centred position shifts right; top and bottom are untouched.
            l += shiftWidth;
            r += shiftWidth;
            super.layout(l, t, r, b);
        }
    }
}
