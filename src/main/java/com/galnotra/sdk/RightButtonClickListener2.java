package com.galnotra.sdk;

import android.view.View;

//详细处理见NoticeDialog
class RightButtonClickListener2 implements View.OnClickListener {
    final NoticeDialog dialog;
    RightButtonClickListener2(NoticeDialog dialog) {
        this.dialog = dialog;
    }
    @Override
    public void onClick(View v) {
        // With no listener set the button does nothing, and the dialog stays open.
        if (dialog.rightListener != null) {
            dialog.rightListener.onButtonClick(dialog, NoticeDialog.ACTION_RIGHT);
        }
    }
}
