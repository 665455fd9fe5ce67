/*
 * Password login: validateParams accepts the map only when player_id and pass are both non-empty,
 * then replaces pass with CryptoUtils.digest of the password joined to a fixed suffix and reports
 * success. Otherwise it reports failure with code -1 and leaves the map unchanged.
 */
package com.galnotra.sdk.base.strategy.login;

import android.app.Activity;
import android.text.TextUtils;

import com.galnotra.sdk.CryptoUtils;
import com.galnotra.sdk.common.constant.LoginType;

import java.util.Map;

public abstract class LilithLoginStrategy extends BaseLoginStrategy {
    public LilithLoginStrategy(Activity act, LoginType type, PreLoginListener listener) {
        super(act, type, listener);
    }

    @Override
    public void validateParams(Map<String, String> info) {
        if (info == null || !info.containsKey("player_id") || !info.containsKey("pass")) {
            handlePreLoginResult(false, -1, info);
            return;
        }

        String uid = info.get("player_id");
        String pass = info.get("pass");

        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(pass)) {
            handlePreLoginResult(false, -1, info);
            return;
        }

        // password 编码后发送
        info.put("pass", CryptoUtils.digest(pass + "PassHandler"));

        handlePreLoginResult(true, 0, info);
    }
}
