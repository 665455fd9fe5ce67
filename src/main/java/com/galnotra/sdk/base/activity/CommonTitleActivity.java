/*
 * Builds a titled container activity. onCreate picks a full-screen or titled layout, optionally
 * sized by createLayoutParams. It then looks up the root, title bar, divider, content frame and
 * buttons, and applies an extra scale from the intent. The overridden setContentView methods put a
 * subclass's view into the content frame instead of replacing the whole layout, showing or hiding
 * the title bar by isTitleHidden. The protected setters use the looked-up views, so they work only
 * after this onCreate has run. The root's scale is cached and refreshed on configuration changes.
 */
package com.galnotra.sdk.base.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galnotra.sdk.LeftButtonClickListener;
import com.galnotra.sdk.R;
import com.galnotra.sdk.RightButtonClickListener;

/**
 * 带标题的基础dialog，可以设置背景，标题
 */
public class CommonTitleActivity extends com.galnotra.sdk.base.BaseActivity {

    private FrameLayout rootLayout;
    private FrameLayout titleBar;
    private TextView titleText;
    private View divider;
    private FrameLayout contentLayout;
    private View leftButton;
    private View rightButton;
    /**
     * Cached copies of the root view's scale, refreshed by updateScale; they stay 1 below
     * Honeycomb.
     */
    private float scaleX = 1f;
    private float scaleY = 1f;

    /**
     * Names an intent extra holding a float that multiplies the root view's current scale.
     */
    public static final String appendedScaleKey = "appended_scale";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With null params the layout keeps its own size; non-null params apply only to the titled
        // layout. The full-screen layout ignores them in both cases.
        ViewGroup.LayoutParams lps = createLayoutParams();
        if (null == lps) {
            if (isFullscreen()) {
                // super.setContentView is needed because this class's overrides insert into the
                // content frame, which does not exist yet.
                super.setContentView(R.layout.lilith_sdk_dialog_activity_common_fullscreen);
            } else {
                super.setContentView(R.layout.lilith_sdk_dialog_activity_common_title);
            }
        } else {
            if (isFullscreen()) {
                super.setContentView(R.layout.lilith_sdk_dialog_activity_common_fullscreen);
            } else {
                super.setContentView(
                        LayoutInflater.from(this).inflate(R.layout.lilith_sdk_dialog_activity_common_title, null), lps);
            }
        }
        // A missing id yields null. Of the methods using these views, only the button setup,
        // setRightButtonVisibility and setContentMargins check for null.
        rootLayout = (FrameLayout) findViewById(R.id.root);
        titleBar = (FrameLayout) findViewById(R.id.title);
        titleText = (TextView) findViewById(R.id.title_text);
        divider = findViewById(R.id.divider);
        contentLayout = (FrameLayout) findViewById(R.id.content);
        leftButton = findViewById(R.id.btn_left);
        rightButton = findViewById(R.id.btn_right);
        if (null != leftButton) {
            leftButton.setOnClickListener(new LeftButtonClickListener(this));
        }
        if (null != rightButton) {
            rightButton.setOnClickListener(new RightButtonClickListener(this));
        }
        Intent intent = getIntent();
        if (null != intent) {
            if (intent.hasExtra(appendedScaleKey)) {
                // For example, an extra of 0.8 on a root at scale 1 gives 0.8; multiplying keeps
                // any scale the layout already has.
                float a = intent.getFloatExtra(appendedScaleKey, 1.0f);
                if (null != rootLayout && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    rootLayout.setScaleX(rootLayout.getScaleX() * a);
                    rootLayout.setScaleY(rootLayout.getScaleY() * a);
                }
            }
        }
        // Runs after the extra is applied, so getScaleX and getScaleY include it.
        updateScale();
        setRightButtonVisibility(View.GONE);
        // A subclass's onCreate runs after this and can replace the colour, as BaseDialogActivity
        // does with white.
        setRootBackgroundColor(getResources().getColor(R.color.lilith_sdk_common_background));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateScale();
    }

    private void updateScale() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (null != rootLayout) {
                scaleX = rootLayout.getScaleX();
                scaleY = rootLayout.getScaleY();
            }
        }
    }

    protected float getScaleX() {
        return scaleX;
    }

    protected float getScaleY() {
        return scaleY;
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflated without a parent, so the layout's root layout params are dropped and the view
        // takes the content frame's defaults.
        setContent(getLayoutInflater().inflate(layoutResID, null), true);
    }

    @Override
    public void setContentView(View view) {
        setContent(view, true);
    }

    protected void setDividerVisibility(int visibility) {
        divider.setVisibility(visibility);
    }

    /**
     * @return 对话框的布局参数，为null时使用默认布局
     */
    protected ViewGroup.LayoutParams createLayoutParams() {
        return null;
    }

    /**
     * @return 是否全屏
     */
    public boolean isFullscreen() {
        return false;
    }

    public boolean isTitleHidden() {
        return false;
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * onBackPressed routes here. Overriding this method changes back handling, and calling it
     * keeps the default finish.
     */
    public void handleBack() {
        super.onBackPressed();
    }

    /**
     * Every caller shown passes true. A null view still updates the title bar but leaves the
     * content untouched; a new view replaces all earlier content.
     */
    private void setContent(View contentView, boolean withTitleBar) {
        if (withTitleBar) {
            if (isTitleHidden()) {
                titleBar.setVisibility(View.GONE);
            } else {
                titleBar.setVisibility(View.VISIBLE);
            }
        } else {
            titleBar.setVisibility(View.GONE);
        }
        if (null == contentView) {
            return;
        }
        contentLayout.removeAllViews();
        contentLayout.addView(contentView);
    }

    public void onTitleBarReady() {
    }

    protected void setRootBackground(Drawable background) {
        rootLayout.setBackgroundDrawable(background);
    }

    protected void setRootBackgroundColor(int color) {
        rootLayout.setBackgroundColor(color);
    }

    protected void setRootBackgroundResource(int resid) {
        rootLayout.setBackgroundResource(resid);
    }

    protected void setTitleBackground(Drawable background) {
        titleBar.setBackgroundDrawable(background);
    }

    protected void setTitleBackgroundColor(int color) {
        titleBar.setBackgroundColor(color);
    }

    protected void setTitleBackgroundResource(int resid) {
        titleBar.setBackgroundResource(resid);
    }

    protected void setTitleVisibility(int visibility) {
        titleText.setVisibility(visibility);
    }

    protected void setTitleText(CharSequence text) {
        titleText.setText(text);
    }

    protected void setTitleRes(@StringRes int resId) {
        titleText.setText(resId);
    }

    protected void setTitleTextColor(int color) {
        titleText.setTextColor(color);
    }

    protected void setTitleSize(int unit, float size) {
        titleText.setTextSize(unit, size);
    }

    public void setLeftButtonVisibility(int visibility) {
        leftButton.setVisibility(visibility);
    }

    protected void setRightButtonVisibility(int visibility) {
        if (null != rightButton) {
            rightButton.setVisibility(visibility);
        }
    }

    public void setContentMargins(Rect rect) {
        if (null == rect) {
            return;
        }
        if (null == contentLayout) {
            return;
        }
        // Existing params are reused; if there are none, match-parent frame params are created.
        // The Rect fields are used as margins, not coordinates, e.g. Rect(0, 48, 0, 0) gives only
        // a 48px top margin.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
        if (null == params) {
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        params.leftMargin = rect.left;
        params.topMargin = rect.top;
        params.rightMargin = rect.right;
        params.bottomMargin = rect.bottom;
        contentLayout.setLayoutParams(params);
    }
}
