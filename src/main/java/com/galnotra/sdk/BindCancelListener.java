package com.galnotra.sdk;

import com.galnotra.sdk.special.uiless.UILessBindActivity;

/**
 * 设备绑定账号，点击取消按钮监听
 *
 */
public class BindCancelListener implements NoticeDialog.DialogButtonListener {

    final UILessBindActivity activity;

    public BindCancelListener(UILessBindActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onButtonClick(NoticeDialog dialog, int Action) {
        if (dialog != null) {
            dialog.dismiss();
        }
        // Cancelling finishes the whole bind activity, not only the dialog.
        this.activity.finish();
    }
}
