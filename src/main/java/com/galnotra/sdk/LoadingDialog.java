package com.galnotra.sdk;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 标准对话框的一个扩展，提供正在处理进度的提示
 *
 */
public class LoadingDialog extends BaseDialog {

    /**
     * 承载提示文本的容器
     */
    private TextView messageText;
    /**
     * 呈现“正在处理”效果的转动布局
     */
    private ImageView loadingImage;

    /**
     * 构造{@link LoadingDialog}实例。
     *
     * @param context     所属活动
     */
    public LoadingDialog(Context context) {
        this(context, false);
    }

    /**
     * 构造{@link LoadingDialog}实例。
     *
     * @param context     所属活动
     * @param backOnCancel 指示用户是否能在按下返回键时，能否取消提示框
     */
    public LoadingDialog(Context context, boolean backOnCancel) {
        super(context, R.style.Lilith_SDK_Common_Dialog);
        // The backOnCancel value is stored before the views exist. The views are bound later in
        // attachContext.
        setBackOnCancel(backOnCancel);
    }

    // 添加内容
    @Override
    protected void attachContext(Context ctx) {
        // Called before the base attach and the content setup, so the flag is in place first.
        setImmersive(true);
        super.attachContext(ctx);
        setContentView(R.layout.lilith_sdk_dialog_loading);

        // 定位控件
        messageText = (TextView) findViewById(R.id.text);
        loadingImage = (ImageView) findViewById(R.id.loading);

        Window window = getWindow();
        if (window != null) {
            window.setLayout(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );

            window.setGravity(Gravity.CENTER);
        }

        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    /**
     * 设置要显示的提示文本。
     *
     * @param message 要显示的文本
     * @return 当前实例，为了方便连续设置
     */
    public LoadingDialog setMessage(CharSequence message) {
        // The view fields are null until attachContext has run, so a call before that throws.
        messageText.setText(message);

        return this;
    }

    /**
     * 设置要显示的提示文本。
     *
     * @param id 要显示文字的资源ID
     * @return 当前实例，为了方便连续设置
     */
    public LoadingDialog setMessageRes(int id) {
        messageText.setText(id);

        return this;
    }

    /**
     * 设置提示文本的可见性，包括{@link android.view.View#VISIBLE}、
     * {@link android.view.View#INVISIBLE}、{@link android.view.View#GONE}三种的一种
     *
     * @param visibility 提示文本要显示的方式
     * @return 当前实例，为了方便连续设置
     */
    public LoadingDialog setMessageVisibility(int visibility) {
        messageText.setVisibility(visibility);

        return this;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The animation stops on dismiss so a hidden dialog does not keep animating the spinner.
        super.onDismiss(dialog);

        Drawable loadingDrawable = loadingImage.getDrawable();
        if (loadingDrawable instanceof Animatable) {
            Animatable animation = (Animatable) loadingDrawable;
            if (animation.isRunning()) {
                animation.stop();
            }
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        super.onShow(dialog);

        // The spinner only animates if the layout's drawable is Animatable, and checking isRunning
        // avoids restarting it.
        Drawable loadingDrawable = loadingImage.getDrawable();
        if (loadingDrawable instanceof Animatable) {
            Animatable animation = (Animatable) loadingDrawable;
            if (!animation.isRunning()) {
                animation.start();
            }
        }
    }
}
