/*
 * An input row for a verification code plus an acquire button whose countdown survives the widget
 * being recreated. The countdown end time is a static field, so a new VerifyWidget built before
 * that time resumes the count. Ticks run as self-rescheduling messages on the SDK work thread's
 * looper, and each tick posts a runnable to the main thread for the UI. Text changes and button
 * clicks are delegated to helper objects given this widget, and the public static accessors let
 * such code reach the private handler, listener, button, icon refresh and button styling.
 */
package com.galnotra.sdk.abroad.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.galnotra.sdk.ResourceUtil;
import com.galnotra.sdk.InputValidator;
import com.galnotra.sdk.R;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.VerifyCodeTextWatcher;
import com.galnotra.sdk.VerifyWidgetClickListener;
import com.galnotra.sdk.VerifyWidgetLoadingRunnable;
import com.galnotra.sdk.VerifyWidgetResetRunnable;

/**
 * 功能描述 ： 验证码
 */

public class VerifyWidget extends LinearLayout {

    private static final int WHAT_COUNTDOWN = 1;
    private static final int COUNTDOWN_SECONDS = 60; // 倒计时总时间，单位秒
    private static final long COUNTDOWN_INTERVAL_MS = 1000L; // 间隔时间
    /**
     * Wall-clock time in milliseconds when the running countdown ends, shared by all instances; 0
     * means none has been recorded.
     */
    private static long countdownEndMillis = 0L;
    /**
     * One handler per widget, but each is bound to the shared work-thread looper, so handleMessage
     * never runs on the UI thread.
     */
    private final CountdownHandler countdownHandler = new CountdownHandler(SdkRuntime.getInstance().getThreadManager().getWorkThread()
            .getLooper());
    private EditText verifyCodeEdit; // 填写验证码的edit
    private Button acquireButton; // 获取验证码按钮
    private Drawable validDrawable; //合适的图标
    private Drawable invalidDrawable; //不对的图标

    private OnAcquireClickListener acquireClickListener; //acquire点击事件, 外部可以设定

    /**
     * Returns the value just stored, as the assignment expression does.
     */
    public static long setCountdownEndMillis(long countdownEndMillis) {
        return VerifyWidget.countdownEndMillis = countdownEndMillis;
    }

    public static CountdownHandler getCountdownHandler(VerifyWidget object) {
        return object.countdownHandler;
    }

    public static void refreshIconForText(VerifyWidget object, Editable s) {
        object.updateIcon(s);
    }

    public static void applyAcquireButtonStyle(VerifyWidget object, boolean isCountdowning) {
        object.setAcquireVerifyBtnStyle(isCountdowning);
    }

    public static OnAcquireClickListener getAcquireClickListener(VerifyWidget object) {
        return object.acquireClickListener;
    }

    public static Button getAcquireButton(VerifyWidget object) {
        return object.acquireButton;
    }

    public VerifyWidget(Context context) {
        super(context);
        initViews(context);
    }

    public VerifyWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        if (context == null) {
            return;
        }

        validDrawable = context.getResources().getDrawable(R.drawable.lilith_sdk_abroad_email_verify);
        invalidDrawable = context.getResources().getDrawable(R.drawable.lilith_sdk_abroad_email_verify_dim);

        LayoutInflater.from(context).inflate(R.layout.lilith_sdk_abroad_widget_verify, this);
        verifyCodeEdit = (EditText) findViewById(R.id.verify_code);
        acquireButton = (Button) findViewById(R.id.btn_acquire_verify);

        long now = System.currentTimeMillis();
        android.os.Message msg;
        // Example: an end time 45,800 ms ahead gives arg1 45, since the division truncates; an end
        // time already passed starts nothing and leaves the button as the layout defines it.
        if (countdownEndMillis != 0 && now < countdownEndMillis) {
            msg = new android.os.Message();
            msg.what = WHAT_COUNTDOWN;
            msg.arg1 = (int) ((countdownEndMillis - now) / 1000);
            countdownHandler.sendMessage(msg);

            // Applied right away rather than waiting for the first tick's posted runnable.
            setAcquireVerifyBtnStyle(true);
        }

        verifyCodeEdit.addTextChangedListener(new VerifyCodeTextWatcher(this));
        acquireButton.setOnClickListener(new VerifyWidgetClickListener(this));
        // Sets the icon for whatever text the field already holds, since the watcher only reacts
        // to later changes.
        updateIcon(verifyCodeEdit.getText());
        setVerifyCodeEditHint(R.string.lilith_sdk_abroad_widget_email_verify_hint);
    }

    private void updateIcon(Editable s) {
        // The icon is chosen solely by InputValidator.validateVerifyCode on the current text, with
        // null passed as its first argument.
        if (InputValidator.validateVerifyCode(null, s)) {
            ResourceUtil.setLeftDrawable(verifyCodeEdit, validDrawable);
        } else {
            ResourceUtil.setLeftDrawable(verifyCodeEdit, invalidDrawable);
        }
    }

    private void setAcquireVerifyBtnStyle(boolean isCountdowning) {
        // The counting style changes only colour and background and leaves the button text as is;
        // the idle style also restores the acquire label.
        if (isCountdowning) {
            acquireButton.setTextColor(getResources().getColor(R.color.lilith_sdk_font_content_blue));
            acquireButton.setBackgroundResource(R.drawable.lilith_sdk_shape_round_rect_gray_border);
        } else {
            acquireButton.setText(getContext().getString(R.string.lilith_sdk_abroad_widget_verify_acquire));
            acquireButton.setTextColor(getResources().getColorStateList(R.color.lilith_sdk_abroad_mobile_verify_text_color));
            acquireButton.setBackgroundResource(R.drawable.lilith_sdk_abroad_verify_bg);
        }
    }

    public void setIconResources(@DrawableRes int valid, @DrawableRes int invalid) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        validDrawable = context.getResources().getDrawable(valid);
        invalidDrawable = context.getResources().getDrawable(invalid);
        // Re-evaluates at once so the new pair replaces the icon currently shown.
        updateIcon(verifyCodeEdit.getText());
    }

    public void setIconDrawables(Drawable valid, Drawable invalid) {
        validDrawable = valid;
        invalidDrawable = invalid;
        updateIcon(verifyCodeEdit.getText());
    }

    public void setVerifyCodeEditHint(@StringRes int hintRes) {
        verifyCodeEdit.setHint(hintRes);
    }

    /**
     * 设置验证码编辑框的提示文字
     */
    public void setVerifyCodeEditHint(String hint) {
        verifyCodeEdit.setHint(hint);
    }

    public Editable getVerifyCode() {
        return verifyCodeEdit.getText();
    }

    public void setOnAcquireButtonClickListener(OnAcquireClickListener listener) {
        this.acquireClickListener = listener;
    }

    /**
     * 倒计时
     */
    public class CountdownHandler extends Handler {

        /**
         * Last arg1 handled; volatile plus the synchronized getter let other threads read it while
         * the work thread updates it.
         */
        private volatile int remainingSeconds = 0; // 剩余时间
        public final VerifyWidget widget = VerifyWidget.this;

        public CountdownHandler(Looper looper) {
            super(looper);
        }

        public synchronized int getRemainingSeconds() {
            return remainingSeconds;
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            if (msg == null) {
                return;
            }

            switch (msg.what) {
                case WHAT_COUNTDOWN: {
                    synchronized (this) {
                        remainingSeconds = msg.arg1;
                        // Trace from arg1 2: it stores 2, schedules 1 a second later and posts the
                        // loading runnable; 1 then schedules 0 and posts loading; 0 posts the
                        // reset runnable and schedules nothing. A negative arg1 does neither, so
                        // the chain simply stops.
                        if (remainingSeconds > 0) {
                            android.os.Message msgShadow = new android.os.Message();
                            msgShadow.what = WHAT_COUNTDOWN;
                            msgShadow.arg1 = remainingSeconds - 1;
                            sendMessageDelayed(msgShadow, COUNTDOWN_INTERVAL_MS);
                            // UI work is handed to the main looper because this handler runs on
                            // the work thread.
                            new Handler(
                                    Looper.getMainLooper()).post(new VerifyWidgetLoadingRunnable(this));
                        } else if (remainingSeconds == 0) {
                            new Handler(Looper.getMainLooper())
                                    .post(new VerifyWidgetResetRunnable(this));
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * 获取验证码按钮的点击事件回调
     *
     */
    public interface OnAcquireClickListener {

        /**
         * 获取验证码
         *
         * @param widget VerifyWidget
         */
        boolean onAcquireClick(View widget);
    }
}
