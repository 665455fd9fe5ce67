package com.galnotra.sdk;

import android.view.View;

//详细处理见NoticeDialog
class TitleRightClickListener implements View.OnClickListener {
    final NoticeDialog dialog;
    TitleRightClickListener(NoticeDialog dialog) {
        this.dialog = dialog;
    }
    @Override
    public void onClick(View v) {
        // A null listener means a click on the close icon does nothing. It does not dismiss the
        // dialog by itself.
        if (dialog.titleRightListener != null) {
            // Passes 0, which equals ACTION_TITLE_RIGHT.
            dialog.titleRightListener.onButtonClick(dialog, 0);
        }
    }
}
