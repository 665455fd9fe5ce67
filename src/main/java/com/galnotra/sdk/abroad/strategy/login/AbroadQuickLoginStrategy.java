/*
 * Supplies the overseas quick-login entry: createLoginView builds a CommonLoginButton with the
 * quick-login background and label, and handlePreLoginResult adds main-thread error handling
 * before handing the outcome to QuickLoginStrategy. The theme argument is not used when building
 * the view.
 */
package com.galnotra.sdk.abroad.strategy.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.galnotra.sdk.QuickLoginErrorRunnable;
import com.galnotra.sdk.R;
import com.galnotra.sdk.abroad.widget.CommonLoginButton;
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.base.strategy.login.QuickLoginStrategy;
import com.galnotra.sdk.common.constant.LoginType;

import java.util.Map;

/**
 * 功能描述 ： 海外快速登录策略
 */

public class AbroadQuickLoginStrategy extends QuickLoginStrategy {

    protected AbroadQuickLoginStrategy(Activity activity, LoginType type,
                                       BaseLoginStrategy.PreLoginListener listener) {
        super(activity, type, listener);
    }

    @Override
    public View createLoginView(int theme) {
        Activity activity = getActivity();
        // With no live activity there is nothing to build the button from, so callers must accept
        // a null view.
        if (activity == null) {
            return null;
        }
        CommonLoginButton btn = new CommonLoginButton(activity);
        btn.setBackgroundResource(R.drawable.lilith_sdk_abroad_quick_login);
        btn.setText(R.string.lilith_sdk_abroad_quick_login_name);
        btn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return btn;

    }

    @Override
    public void handlePreLoginResult(boolean success, int theme, Map<String, String> params) {
        // 失败时在主线程处理错误
        if (!success && handlePreLoginError) {
            // Posted rather than run directly, so even when called on the main thread the error
            // runnable executes only after super.handlePreLoginResult has returned; super is
            // called on success and failure alike.
            new Handler(Looper.getMainLooper()).post(new QuickLoginErrorRunnable(this, theme));
        }
        super.handlePreLoginResult(success, theme, params);
    }
}
