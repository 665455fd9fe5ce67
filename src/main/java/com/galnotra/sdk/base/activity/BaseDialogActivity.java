/*
 * Turns the titled base activity into a fixed-size white dialog centred on screen, with a divider,
 * a title at dialog size and no right button. showLoading and hideLoading share a single tracked
 * loading dialog.
 */
package com.galnotra.sdk.base.activity;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galnotra.sdk.LoadingDialog;
import com.galnotra.sdk.R;

public class BaseDialogActivity extends CommonTitleActivity {

    private LoadingDialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRootBackgroundColor(0xffffffff);
        // The top margin equals the title-bar height, so content sits below the title instead of
        // under it.
        setContentMargins(new Rect(0, getResources().getDimensionPixelSize(R.dimen.lilith_sdk_common_title_height), 0, 0));
        setDividerVisibility(View.VISIBLE);
        setRightButtonVisibility(View.GONE);
        setTitleVisibility(View.VISIBLE);
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, which matches getDimension, since that returns
        // pixels.
        setTitleSize(0, getResources().getDimension(R.dimen.lilith_sdk_common_dialog_activity_title_size));
    }

    @Override
    protected ViewGroup.LayoutParams createLayoutParams() {
        int width = getResources().getDimensionPixelSize(R.dimen.lilith_sdk_common_dialog_activity_width);
        int height = getResources().getDimensionPixelSize(R.dimen.lilith_sdk_common_dialog_activity_height);
        // Because these params are non-null, CommonTitleActivity inflates its titled layout at
        // this width and height.
        FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(width, height);
        lps.gravity = Gravity.CENTER;
        return lps;
    }

    public void showLoading(String message) {
        // A dialog that is still showing is dismissed before it is replaced. At most one dialog is
        // tracked, and hideLoading can always reach it.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = new LoadingDialog(this);
        if (!TextUtils.isEmpty(message)) {
            loadingDialog.setMessage(message);
        }
        loadingDialog.show();
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
