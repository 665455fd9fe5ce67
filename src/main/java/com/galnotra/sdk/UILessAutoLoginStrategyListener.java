package com.galnotra.sdk;

import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.special.uiless.UILessAutoLoginActivity;

import java.util.Map;

/**
 * UILessAutoLoginActivity登录策略监听器
 *
 */
public class UILessAutoLoginStrategyListener implements BaseLoginStrategy.PreLoginListener {

    final UILessAutoLoginActivity activity;

    public UILessAutoLoginStrategyListener(UILessAutoLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPreLoginFailure(int errCode, Map<String, String> userInfo, BaseLoginStrategy oppositeStrategy) {
        // Every pre-login failure is reported as a quick-login failure with code -1, and the real
        // errCode is dropped.
        UILessAutoLoginActivity.sendQuickLoginFailure(this.activity, LoginType.TYPE_QUICK_LOGIN, -1);
    }

    /**
     * On success nothing happens here, and the login flow carries on elsewhere.
     */
    @Override
    public void onPreLoginSuccess(int reqCode, Map<String, String> userInfo, BaseLoginStrategy oppositeStrategy) {
        // NOOP
    }
}
