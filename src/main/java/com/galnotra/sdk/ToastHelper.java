package com.galnotra.sdk;

import android.content.Context;
import android.support.annotation.StringRes;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

/**
 * 统一应用中Toast显示的工具类，支持文本类型和View类型的Toast。
 * <p>
 * 当Context实现了{@link ToastHost}时，交由其显示文本提示；否则使用系统的{@link Toast}。
 *
 */
public class ToastHelper {
    /**
     * Toast短较时长
     */
    public static final int DURATION_SHORT = Toast.LENGTH_SHORT;
    /**
     * Toast较长时长
     */
    public static final int DURATION_LONG = Toast.LENGTH_LONG;

    /**
     * Toast所处的Context。Context可以是任意的Context，包括前台Activity或Service
     */
    private Context context;
    /**
     * 真正显示的字符串
     */
    private CharSequence text;
    /**
     * 真正显示的View
     */
    private View view;
    /**
     * 当前Toast的显示时长，取值为{@link #DURATION_SHORT}或{@link #DURATION_LONG}
     */
    private int duration;

    /**
     * 构造Toast工具的不可见构造函数。这个Toast工具可以包含各种表现形式的Toast， 这个构造函数创建一个文本类型的Toast
     *
     * @param context  发出Toast的Context
     * @param text     文本提示的字符串
     * @param duration 提示时长，取值为{@link #DURATION_SHORT}或{@link #DURATION_LONG}
     */
    private ToastHelper(Context context, CharSequence text, int duration) {
        this.context = context;
        this.text = text;
        this.view = null;
        this.duration = duration;
    }

    /**
     * 构造Toast工具的不可见构造函数。这个Toast工具可以包含各种表现形式的Toast， 这个构造函数创建一个View类型的Toast
     *
     * @param context  发出Toast的Context
     * @param view     要显示的View
     * @param duration 提示时长，取值为{@link #DURATION_SHORT}或{@link #DURATION_LONG}
     */
    private ToastHelper(Context context, View view, int duration) {
        this.context = context;
        this.text = null;
        this.view = view;
        this.duration = duration;
    }

    /**
     * 在顶部横向铺满显示Toast，并在竖直方向上偏移指定距离。
     *
     * @param yOffset Toast竖直方向上的偏移
     */
    public void showAt(int yOffset) {
        // A ToastHost shows the text for a fixed 3000 ms, ignoring the yOffset and duration. A
        // View-type helper has null text, so it uses a system Toast instead.
        if (context instanceof ToastHost && text != null) {
            ((ToastHost) context).showMessage(text.toString(), 3 * 1000);
        } else {
            Toast toast = createToast(
                    Gravity.TOP | Gravity.FILL_HORIZONTAL, 0,
                    yOffset
            );
            if (toast != null) {
                toast.show();
            }
        }
    }

    /**
     * 直接显示一个Toast，Toast居中显示。
     */
    public void show() {
        // The same host rule applies: a fixed 3000 ms, and a View-only helper uses a
        // system Toast.
        if (context instanceof ToastHost && text != null) {
            ((ToastHost) context).showMessage(text.toString(), 3 * 1000);
        } else {
            Toast toast = createToast(Gravity.CENTER, 0, 0);
            if (toast != null) {
                toast.show();
            }
        }
    }

    /**
     * 创建文本类型的Toast工具
     *
     * @param context  发出Toast的Context
     * @param text     文本提示的字符串
     * @param duration 提示时长，取值为{@link #DURATION_SHORT}或{@link #DURATION_LONG}
     * @return 文本类型的Toast工具
     */
    public static ToastHelper makeText(Context context, CharSequence text, int duration) {
        ToastHelper nmt = new ToastHelper(context, text, duration);
        return nmt;
    }

    /**
     * 创建文本类型的Toast工具
     *
     * @param context  发出Toast的Context
     * @param resId    文本提示的字符串的资源ID
     * @param duration 提示时长，取值为{@link #DURATION_SHORT}或{@link #DURATION_LONG}
     * @return 文本类型的Toast工具
     */
    public static ToastHelper makeTextRes(
            Context context, @StringRes int resId,
            int duration
    ) {
        // Resolved at creation time, and a missing id throws Resources.NotFoundException.
        ToastHelper nmt = makeText(context, context.getResources().getText(resId), duration);
        return nmt;
    }

    /**
     * 创建View类型的Toast工具
     *
     * @param context  发出Toast的Context
     * @param view     要显示的View
     * @param duration 提示时长，取值为{@link #DURATION_SHORT}或{@link #DURATION_LONG}
     * @return View类型的Toast工具
     */
    public static ToastHelper makeView(Context context, View view, int duration) {
        ToastHelper nmt = new ToastHelper(context, view, duration);
        return nmt;
    }

    /**
     * 创建一个Toast
     *
     * @param gravity  要显示Toast的位置。取值是{@link Gravity}中所列出的常量。
     * @param xOffset  Toast水平方向上的偏移
     * @param yOffset  Toast竖直方向上的偏移
     * @return 符合条件的Toast；当{@link #text}和{@link #view}同时为null时返回null
     */
    private Toast createToast(int gravity, int xOffset, int yOffset) {
        // With no context, or with neither view nor text, no toast is made and the callers show
        // nothing.
        if (context == null) {
            return null;
        }

        Toast toast = null;

        // The view takes precedence over the text. The two constructors only ever set one of them.
        if (view != null) {
            toast = new Toast(context);
            toast.setView(view);
            toast.setDuration(duration);
        } else if (text != null) {
            toast = Toast.makeText(context, text, duration);
        }

        if (toast != null) {
            toast.setGravity(gravity, xOffset, yOffset);
        }
        return toast;
    }
}
