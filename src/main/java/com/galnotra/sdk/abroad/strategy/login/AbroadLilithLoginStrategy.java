/*
 * Login strategy whose only work of its own is building the login-screen button, a
 * CommonLoginButton with a fixed background and label. Construction and the login flow itself come
 * from LilithLoginStrategy.
 */
package com.galnotra.sdk.abroad.strategy.login;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.galnotra.sdk.R;
import com.galnotra.sdk.abroad.widget.CommonLoginButton;
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.base.strategy.login.LilithLoginStrategy;
import com.galnotra.sdk.common.constant.LoginType;

/**
 * Abroad login with a player id and password (RegisterActivity).
 */
public class AbroadLilithLoginStrategy extends LilithLoginStrategy {

    protected AbroadLilithLoginStrategy(Activity activity, LoginType type,
                                        BaseLoginStrategy.PreLoginListener listener) {
        super(activity, type, listener);
    }

    @Override
    public View createLoginView(int theme) {
        Activity activity = getActivity();
        // No button is made once the activity is gone, so callers get null and must handle it.
        if (activity == null) {
            return null;
        }
        CommonLoginButton btn = new CommonLoginButton(activity);
        btn.setBackgroundResource(R.drawable.lilith_sdk_abroad_login_player_id_left_icon);
        btn.setText(R.string.lilith_sdk_abroad_lilith_login_name);
        // Wrap-content sizing leaves placement to whatever container the view is added to.
        btn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return btn;
    }
}
