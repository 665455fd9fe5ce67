package com.galnotra.sdk;

import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.special.uiless.UILessBindActivity;

import java.util.Map;

/**
 * 设备绑定账号，点击确认按钮监听
 *
 */
public class BindConfirmListener implements NoticeDialog.DialogButtonListener {

    final UILessBindActivity activity;
    final Map params;
    final BaseLoginStrategy strategy;

    public BindConfirmListener(
            UILessBindActivity activity, Map params,
            BaseLoginStrategy strategy
    ) {
        this.activity = activity;
        this.params = params;
        this.strategy = strategy;
    }

    @Override
    public void onButtonClick(NoticeDialog dialog, int Action) {
        if (dialog != null) {
            // The dialog is closed before login starts, whichever button triggered this.
            dialog.dismiss();
        }

        // The handler at index 0 is cast to LoginHandler, and a different type there throws
        // ClassCastException.
        LoginHandler loginHandler = (LoginHandler) SdkRuntime.getInstance()
                .getHandler(0);

        // 登录流程
        loginHandler.login(params, null, strategy);
    }
}
