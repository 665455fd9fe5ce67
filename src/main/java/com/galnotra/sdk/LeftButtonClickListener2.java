package com.galnotra.sdk;

import android.view.View;

//详细处理见NoticeDialog
class LeftButtonClickListener2 implements View.OnClickListener {
    final NoticeDialog dialog;
    LeftButtonClickListener2(NoticeDialog dialog) {
        this.dialog = dialog;
    }
    @Override
    public void onClick(View v) {
        // With no listener set the button does nothing, and the dialog stays open.
        if (dialog.leftListener != null) {
            dialog.leftListener.onButtonClick(dialog, NoticeDialog.ACTION_LEFT);
        }
    }
}
