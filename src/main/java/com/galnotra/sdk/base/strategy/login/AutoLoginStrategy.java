/*
 * Login strategy with no view of its own; its only check is that the saved credentials are present
 * before the login goes on.
 */
package com.galnotra.sdk.base.strategy.login;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.galnotra.sdk.common.constant.LoginType;

import java.util.Map;

/**
 * Signs the last user in again with the app uid and token kept from their previous login
 * (CommonAutoLoginActivity sends them as player_id and pass). It has no button on the login screen.
 */
public class AutoLoginStrategy extends BaseLoginStrategy {

    protected AutoLoginStrategy(Activity activity, LoginType type, PreLoginListener listener) {
        super(activity, type, listener);
    }

    @Override
    public View createLoginView(int titleResId) {
        return null;
    }

    @Override
    public void validateParams(Map<String, String> info) {
        // A null map, or an empty or missing player_id or pass, fails with code -1, and the map is
        // still handed on even when it is null.
        if (info == null || TextUtils.isEmpty(info.get("player_id")) || TextUtils.isEmpty(info.get("pass"))) {
            handlePreLoginResult(false, -1, info);
            return;
        }
        handlePreLoginResult(true, 0, info);
    }
}
