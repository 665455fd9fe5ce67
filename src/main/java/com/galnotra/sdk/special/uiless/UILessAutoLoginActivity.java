/*
 * Invisible activity that creates the quick-login strategy, registers an account observer and
 * starts the bind. The outcome arrives through the static send methods, each of which broadcasts a
 * bind result and finishes the activity. When no strategy can be made, it fails at once with code
 * -1 before registering anything.
 */
package com.galnotra.sdk.special.uiless;

import android.os.Bundle;

import com.galnotra.sdk.AccountObserver;
import com.galnotra.sdk.StrategyRegistry;
import com.galnotra.sdk.UILessAutoLoginCallback;
import com.galnotra.sdk.UILessAutoLoginStrategyListener;
import com.galnotra.sdk.base.BaseActivity;
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.common.constant.LoginType;

/**
 * UI-less device authentication: binds this device (quick login) to the signed-in user, without a screen.
 * The result goes out as a bind broadcast (type 4).
 */
public class UILessAutoLoginActivity extends BaseActivity {
    private final AccountObserver authCallback = new UILessAutoLoginCallback(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setBlankView(true);
        super.onCreate(savedInstanceState);
        BaseLoginStrategy strategy = StrategyRegistry.createLoginStrategy(this, LoginType.TYPE_QUICK_LOGIN,
                new UILessAutoLoginStrategyListener(this));
        if (strategy == null) {
            sendQuickLoginFailure(this, LoginType.TYPE_QUICK_LOGIN, -1);
            return;
        }
        // The observer is registered only when a strategy exists, and before startBind runs, so it
        // is already in place for the bind's callbacks. onDestroy removes it again.
        addListenerWithType(authCallback, 0);
        strategy.startBind();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeListener(authCallback);
    }

    public static void sendAuthSuccess(UILessAutoLoginActivity activity) {
        // A success carries no login type and code 0; UILessResults adds the current user instead.
        UILessResults.send(activity, UILessResults.TYPE_BIND, true, null, 0);
        activity.finish();
    }

    public static void sendAuthFailure(UILessAutoLoginActivity activity) {
        // A failed authentication is reported exactly like a missing strategy, with the
        // quick-login type and code -1, so receivers cannot tell the two apart.
        sendQuickLoginFailure(activity, LoginType.TYPE_QUICK_LOGIN, -1);
    }

    public static void sendQuickLoginFailure(UILessAutoLoginActivity activity, LoginType type, int errCode) {
        UILessResults.send(activity, UILessResults.TYPE_BIND, false, type, errCode);
        activity.finish();
    }
}
