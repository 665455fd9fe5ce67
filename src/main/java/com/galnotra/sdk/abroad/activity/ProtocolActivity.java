/*
 * Shows the agreement text in one of two styles chosen by the protocol_style extra. View-only
 * style uses the title bar's left button; confirm style shows accept and decline buttons. Text and
 * logo are filled by ProtocolContentLoadThread, which reaches the private views through the static
 * getters. Accepting sets RESULT_OK and finishes. Declining, or pressing back in confirm style,
 * opens a non-cancelable warning dialog whose buttons are handled by the Return and Exit listener
 * classes.
 */
package com.galnotra.sdk.abroad.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnotra.sdk.ProtocolContentLoadThread;
import com.galnotra.sdk.ProtocolExitClickListener;
import com.galnotra.sdk.ProtocolReturnClickListener;
import com.galnotra.sdk.R;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.ResourceUtil;
import com.galnotra.sdk.base.activity.CommonTitleActivity;
import com.galnotra.sdk.common.util.AppUtils;

/**
 * 协议展示页.
 */
public class ProtocolActivity extends CommonTitleActivity implements View.OnClickListener{
    public static final int STYLE_VIEW_ONLY = 0;
    public static final int STYLE_CONFIRM = 1;
    public static final String PROTOCOL_STYLE_KEY = "protocol_style";
    /**
     * Stays STYLE_VIEW_ONLY when there is no Intent or extra; a value other than the two constants
     * leaves the left button and button group at their layout defaults.
     */
    private int style;          //页面呈现风格
    private View buttonGroup;   //控制是否显示按钮组
    private TextView contentView;
    private TextView titleView;
    private Button confirmButton;
    private Button cancelButton;
    private ImageView logoView;
    private AlertDialog dialog;     //警告信息框

    private static final String LOGO_FILE_NAME = "lilith_sdk_override_protocol_logo.png";
    private static final String CONTENT_FILE_NAME = "lilith_sdk_override_protocol_content.txt";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if(intent != null) {
            style = intent.getIntExtra(PROTOCOL_STYLE_KEY, STYLE_VIEW_ONLY);
        }

        // The config flag defaults to true; when it is false the page reports RESULT_OK and is
        // asked to finish straight away.
        boolean showAgreement = AppUtils.getConfigValue(getApplicationContext(), "lilith_sdk_show_agreement", true);
        if (!showAgreement) {
            setResult(Activity.RESULT_OK);
            finish();
        }

        setContentView(R.layout.lilith_sdk_abroad_activity_protocol);
        setContentMargins(new Rect(0, 0, 0, 0));

        //初始化控件
        contentView = (TextView) findViewById(R.id.protocol_content);
        buttonGroup = findViewById(R.id.btn_group);
        titleView = (TextView) findViewById(R.id.protocol_title_text);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        confirmButton = (Button) findViewById(R.id.btn_confirm);
        logoView = (ImageView) findViewById(R.id.iv_title_logo);
        // View-only keeps navigation through the title bar's left button; confirm style hides it
        // so the user must answer with the button group.
        if(style == STYLE_VIEW_ONLY) {
            setLeftButtonVisibility(View.VISIBLE);
            buttonGroup.setVisibility(View.GONE);
        } else if(style == STYLE_CONFIRM) {
            setLeftButtonVisibility(View.GONE);
            buttonGroup.setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener(this);
            confirmButton.setOnClickListener(this);
        }

        //海外协议标题设置
        if (SdkRuntime.getInstance().isShowProtocolEn()) {
            titleView.setText(R.string.lilith_sdk_abroad_protocol_en_title);
            confirmButton.setText(R.string.lilith_sdk_abroad_common_accept);
            cancelButton.setText(R.string.lilith_sdk_abroad_common_decline);
        }

        // Loading runs off the UI thread; the thread holds this activity and fills the views
        // through getContentView and getLogoView.
        ProtocolContentLoadThread loadThread = new ProtocolContentLoadThread(this);
        loadThread.start();
    }

    /**
     * Static accessors let the loader thread reach the private views without widening their
     * visibility.
     */
    public static TextView getContentView(ProtocolActivity activity) {
    	return activity.contentView;
    }

    public static ImageView getLogoView(ProtocolActivity activity) {
    	return activity.logoView;
    }

    @Override
    public void onClick(View view) {
        // Decline does not finish directly; it asks for confirmation through the warning dialog.
        if(view == cancelButton) {
            showDialog();
        } else if(view == confirmButton) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    private boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }

    private void showDialog() {
        // Prevents repeated taps or back presses from stacking a second dialog on the first.
        if(isDialogShowing()) {
            return;
        }
        dialog = ResourceUtil.createAlertDialogBuilder(this)
                .setCancelable(false) //对话框不可被取消
                .setMessage(R.string.lilith_sdk_abroad_protocol_warning)
                .setPositiveButton(R.string.lilith_sdk_abroad_common_return, new ProtocolReturnClickListener(this))
                .setNegativeButton(R.string.lilith_sdk_abroad_common_exit, new ProtocolExitClickListener(this))
                .create();
        // Together with setCancelable(false), neither back nor an outside touch closes the dialog;
        // only its two buttons do.
        dialog.setCanceledOnTouchOutside(false);
        ResourceUtil.addShowListener(dialog, null);
        dialog.show();
    }

    private void dismissDialog() {
        if(!isDialogShowing()) {
            return;
        }
        // Dismiss failures are caught and printed so the reference is still cleared, and the next
        // showDialog builds a fresh dialog.
        try {
            dialog.dismiss();
        } catch(Exception e) {
            e.printStackTrace();
        }
        dialog = null;
    }

    @Override
    public void handleBack() {
        if(style == STYLE_CONFIRM) {
            if(isDialogShowing()) {
                dismissDialog();
            } else {
                showDialog();
            }
        } else {
            super.handleBack();
        }
    }
}
