package com.galnotra.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.DimenRes;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 封装了多种常见的组件呈现的各种对话框的基类。
 */
public class NoticeDialog extends BaseDialog {

    /**
     * 对话框上的动作标识：右上角。
     */
    public static final int ACTION_TITLE_RIGHT = 0;
    /**
     * 对话框上的动作标识：左边的按钮。
     */
    public static final int ACTION_LEFT = 1;
    /**
     * 对话框上的动作标识：右边的按钮。
     */
    public static final int ACTION_RIGHT = 2;
    /**
     * The listeners in this class never send this value.
     */
    public static final int ACTION_CANCEL = 3;

    /**
     * 处理各种动作的回调接口。
     */
    public interface DialogButtonListener {

        /**
         * Action is one of the ACTION_* constants and tells a shared listener which control fired.
         */
        void onButtonClick(NoticeDialog dialog, int Action);
    }
    /**
     * 标准对话框上的附加标识整数值。
     */
    private int tag;
    /**
     * 标准对话框的标题栏布局。
     */
    private View titleLayout;
    /**
     * 标准对话框的标题文本。
     */
    private TextView titleText;
    /**
     * 标准对话框的标题栏右边的关闭按钮。
     */
    private ImageView titleRightButton;
    /**
     * 标准对话框的提示内容文本。
     */
    private TextView contentText;
    /**
     * 标准对话框的左边按钮。
     */
    private Button leftButton;
    /**
     * 标准对话框的右边按钮。
     */
    private Button rightButton;
    /**
     * 内容区域容器
     */
    private ViewGroup contentWrapper;
    /**
     * 标准对话框中各种动作的处理回调。
     */
    DialogButtonListener titleRightListener, leftListener, rightListener;

    /**
     * 创建{@link NoticeDialog}对话框，并依据{@link NoticeDialog}对话框布局的定义确定对话框的大小。
     *
     * @param context 要加入对话框的Context。
     */
    public NoticeDialog(Context context) {
        this(
                context,
                R.dimen.lilith_sdk_common_dialog_width,
                R.dimen.lilith_sdk_common_dialog_height
        );
    }

    /**
     * 创建标准对话框。
     *
     * @param context   加入对话框的Context。
     * @param widthRes  记录对话框宽度的资源ID。当为0时，使用{@link android.view.ViewGroup.LayoutParams}.WRAP_CONTENT。
     * @param heightRes 记录对话框高度的资源ID。当为0时，使用{@link android.view.ViewGroup.LayoutParams}.WRAP_CONTENT。
     */
    public NoticeDialog(
            Context context, @DimenRes int widthRes, @DimenRes int heightRes
    ) {
        // All view fields are assigned in initViews, so the setters below need the constructor to
        // have reached a non-null context.
        super(context, R.style.Lilith_SDK_Common_Dialog);
        initViews(context, widthRes, heightRes);
    }

    /**
     * 初始化标准对话框。
     *
     * @param appCtx    要加入对话框的Context。
     * @param widthRes  记录对话框宽度的资源ID。当为0时，使用{@link android.view.ViewGroup.LayoutParams}.WRAP_CONTENT。
     * @param heightRes 记录对话框高度的资源ID。当为0时，使用{@link android.view.ViewGroup.LayoutParams}.WRAP_CONTENT。
     */
    protected void initViews(
            Context appCtx, @DimenRes int widthRes, @DimenRes int heightRes
    ) {
        // With a null context no views are bound, and every later setter will throw a
        // NullPointerException.
        if (appCtx == null) {
            return;
        }

        int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Only a positive resource id is read; 0 keeps WRAP_CONTENT.
        if (widthRes > 0) {
            width = appCtx.getResources().getDimensionPixelSize(widthRes);
        }

        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (heightRes > 0) {
            height = appCtx.getResources().getDimensionPixelSize(heightRes);
        }

        // 添加内容
        LayoutInflater inflater = LayoutInflater.from(appCtx);
        // The layout is inflated without a parent, so getLayoutParams is normally null and the
        // width and height computed above take effect.
        View contentView = inflater.inflate(R.layout.lilith_sdk_common_dialog, null);
        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(width, height);
        }
        setContentView(contentView, layoutParams);

        setCancelable(true);
        // Back can close the dialog but an outside tap cannot, so a stray tap cannot dismiss it.
        setCanceledOnTouchOutside(false);

        // 定位控件
        titleLayout = findViewById(R.id.title_layout);
        titleText = (TextView) findViewById(R.id.title);
        titleRightButton = (ImageView) findViewById(R.id.btn_title_right);
        contentText = (TextView) findViewById(R.id.content);
        leftButton = (Button) findViewById(R.id.btn_left);
        rightButton = (Button) findViewById(R.id.btn_right);
        contentWrapper = (ViewGroup) findViewById(R.id.content_wrapper);

        Window window = getWindow();
        if (window != null) {
            // The window wraps the content view, so the dialog's visible size comes from the
            // dimensions given to setContentView.
            window.setLayout(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            window.setGravity(Gravity.CENTER);
        }

        // Each listener reads the dialog's listener field at click time, so the setters can be
        // called after the dialog is built.
        titleRightButton.setOnClickListener(new TitleRightClickListener(this));
        leftButton.setOnClickListener(new LeftButtonClickListener2(this));
        rightButton.setOnClickListener(new RightButtonClickListener2(this));
    }

    /**
     * 获取对话框的总tag。
     *
     * @return 对话框的总tag。
     */
    public int getTag() {
        return tag;
    }

    /**
     * 设置标准对话框的总tag。
     *
     * @param tag 要设置的标准对话框的总tag。
     * @return 当前实例，以便于连续设置标准对话框的属性。
     */
    public NoticeDialog setTag(int tag) {
        this.tag = tag;
        return this;
    }

    /**
     * 设置对话框取消处理监听器。当对话框被取消时(比如，用户点击取消按钮或其他手段中止了对话框)，会调用此监听器。
     *
     * @param listener 要设置的监听。
     * @return 当前实例，以便于连续设置标准对话框的属性。
     */
    public NoticeDialog setCancelListener(
            DialogInterface.OnCancelListener listener
    ) {
        super.setOnCancelListener(listener);
        return this;
    }

    /**
     * 设置标准对话框标题栏上右边的动作按钮的可见性。
     *
     * @param visibility 要设置的可见性。
     * @return 当前实例，以便于连续设置标准对话框的属性。
     */
    public NoticeDialog setTitleRightVisibility(int visibility) {
        titleRightButton.setVisibility(visibility);
        return this;
    }

    /**
     * 设置标准对话框的标题。
     *
     * @param title 要设置的标题。
     * @return 当前实例，以便于连续设置标准对话框的属性。
     */
    public NoticeDialog setTitleText(CharSequence title) {
        // Empty or null text keeps the text from the layout, so the title cannot be cleared
        // through this method.
        if (!TextUtils.isEmpty(title)) {
            titleText.setText(title);
        }
        return this;
    }

    /**
     * 依据ID设置标准对话框的标题。
     *
     * @param id 代表标题的字符串资源ID。
     * @return 当前实例，以便于连续设置标准对话框的属性。
     */
    public NoticeDialog setTitleTextRes(int id) {
        return setTitleText(getContext().getString(id));
    }

    /**
     * 设置标准对话框标题栏的可见性。
     *
     * @param visibility 要设置的可见性。
     * @return 当前实例，以便于连续设置标准对话框的属性。
     */
    public NoticeDialog setTitleLayoutVisibility(int visibility) {
        titleLayout.setVisibility(visibility);
        return this;
    }

    /**
     * 设置标准对话框的主要内容提示文本。
     *
     * @param content 要设置的提示文本。
     * @return 当前实例，以便于连续设置标准对话框的属性。
     */
    public NoticeDialog setContentText(CharSequence content) {
        // Same rule as the title: empty content leaves the current text in place.
        if (!TextUtils.isEmpty(content)) {
            contentText.setText(content);
        }
        return this;
    }

    /**
     * 依据ID设置标准对话框的主要内容提示文本。
     *
     * @param id 代表提示文本的字符串资源ID。
     * @return 当前实例，以便于连续设置标准对话框的属性。
     */
    public NoticeDialog setContentTextRes(int id) {
        return setContentText(getContext().getString(id));
    }

    /**
     * 添加View到内容容器中
     *
     * @param v      View
     * @param layout view布局
     * @return this
     */
    public NoticeDialog addToContentWrapper(View v, ViewGroup.LayoutParams layout) {
        // A null view or null params is skipped silently.
        if (v != null && layout != null) {
            contentWrapper.addView(v, layout);
        }
        return this;
    }

    /**
     * 设置标准对话框在右上角按钮的相关回调接口。
     *
     * @param l 要设置的回调接口。
     * @return 当前实例，以便于连续设置标准对话框的属性。
     */
    public NoticeDialog setTitleRightListener(DialogButtonListener l) {
        this.titleRightListener = l;
        return this;
    }

    /**
     * 设置标准对话框左边按钮的相关信息和动作回调接口。
     *
     * @param text     要设置的按钮上的文本。
     * @param listener 要设置的按钮的回调接口。当为null时，表示不处理任何事件。
     * @return 当前实例，以便于连续设置标准对话框的属性。
     */
    public NoticeDialog setLeftButton(CharSequence text, DialogButtonListener listener) {
        // Empty text keeps the current label, but the listener is always replaced, even with null.
        if (!TextUtils.isEmpty(text)) {
            leftButton.setText(text);
        }
        this.leftListener = listener;
        return this;
    }

    /**
     * 依据ID设置标准对话框左边按钮的相关信息和动作回调接口。
     *
     * @param textId   代表要设置的按钮上文本的字符串资源ID。
     * @param listener 要设置的按钮的回调接口。当为null时，表示不处理任何事件。
     * @return 当前实例，以便于连续设置标准对话框的属性。
     */
    public NoticeDialog setLeftButtonRes(int textId, DialogButtonListener listener) {
        return setLeftButton(getContext().getString(textId), listener);
    }

    /**
     * 设置标准对话框左边按钮的可见性。
     *
     * @param visibility 要设置的可见性。
     * @return 当前实例，以便于连续设置标准对话框的属性。
     */
    public NoticeDialog setLeftButtonVisibility(int visibility) {
        leftButton.setVisibility(visibility);
        return this;
    }

    /**
     * 设置标准对话框右边按钮的相关信息和动作回调接口。
     *
     * @param text     要设置的按钮上的文本。
     * @param listener 要设置的按钮的回调接口。当为null时，表示不处理任何事件。
     * @return 当前实例，以便于连续设置标准对话框的属性。
     */
    public NoticeDialog setRightButton(CharSequence text, DialogButtonListener listener) {
        if (!TextUtils.isEmpty(text)) {
            rightButton.setText(text);
        }
        this.rightListener = listener;
        return this;
    }

    /**
     * 依据ID设置标准对话框右边按钮的相关信息和动作回调接口。
     *
     * @param textId   代表要设置的按钮上文本的字符串资源ID。
     * @param listener 要设置的按钮的回调接口。当为null时，表示不处理任何事件。
     * @return 当前实例，以便于连续设置标准对话框的属性。
     */
    public NoticeDialog setRightButtonRes(int textId, DialogButtonListener listener) {
        return setRightButton(getContext().getString(textId), listener);
    }

    /**
     * 设置标准对话框右边按钮的可见性。
     *
     * @param visibility 要设置的可见性。
     * @return 当前实例，以便于连续设置标准对话框的属性。
     */
    public NoticeDialog setRightButtonVisibility(int visibility) {
        rightButton.setVisibility(visibility);
        return this;
    }

    /**
     * 设置标准对话框左边按钮和右边按钮的权重。当权重值为正值时，可以调节按钮的大小。
     *
     * @param left  要设置的左边按钮的权重。
     * @param right 要设置的右边按钮的权重。
     * @return 当前实例，以便于连续设置标准对话框的属性。
     */
    public NoticeDialog setButtonWeights(float left, float right) {
        // Both weights must be positive or neither is applied. The cast assumes the buttons sit in
        // a LinearLayout.
        if (left > 0 && right > 0) {
            // 控制左边按钮大小
            LinearLayout.LayoutParams leftParams =
                    (LinearLayout.LayoutParams) leftButton.getLayoutParams();
            leftParams.weight = left;
            leftButton.setLayoutParams(leftParams);
            // 控制右边按钮大小
            LinearLayout.LayoutParams rightParams =
                    (LinearLayout.LayoutParams) rightButton.getLayoutParams();
            rightParams.weight = right;
            rightButton.setLayoutParams(rightParams);
        }
        return this;
    }

    /**
     * 结束产生对话框的活动。
     */
    protected void finishOwnerActivity() {
        Context ctx = getContext();
        // Only an Activity context can be finished, and one already finishing is skipped.
        if (ctx instanceof Activity) {
            Activity owner = (Activity) ctx;
            if (!owner.isFinishing()) {
                owner.finish();
            }
        }
    }
}
