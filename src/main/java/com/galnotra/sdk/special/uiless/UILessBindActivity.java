/*
 * Invisible activity for signing in with an account already bound to a third-party login. onCreate
 * reads the login type, builds its strategy with this activity as pre-login listener, and starts
 * re-auth. When that step succeeds, a dialog names the account, and its cancel and confirm
 * listeners carry on from there. Every outcome is broadcast as a login result through
 * sendUserResultFor or sendFailureResultFor, which also finish the activity. The login observer
 * registered in onCreate is removed in onDestroy.
 */
package com.galnotra.sdk.special.uiless;

import android.os.Bundle;

import com.galnotra.sdk.BindCancelListener;
import com.galnotra.sdk.BindConfirmListener;
import com.galnotra.sdk.LoginObserver;
import com.galnotra.sdk.NoticeDialog;
import com.galnotra.sdk.R;
import com.galnotra.sdk.StrategyRegistry;
import com.galnotra.sdk.UILessBindLoginCallback;
import com.galnotra.sdk.base.BaseActivity;
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.common.constant.LoginType;

import java.util.Map;

/**
 * UI-less sign-in with the account bound to a third-party login (extra "login_type"): after the
 * third-party step it asks for confirmation, then signs in. The result goes out as a login broadcast.
 */
public class UILessBindActivity extends BaseActivity implements BaseLoginStrategy.PreLoginListener {
    public static final String EXTRA_LOGIN_TYPE = "login_type";

    private final LoginObserver loginCallback = new UILessBindLoginCallback(this);
    private LoginType loginType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setBlankView(true);
        super.onCreate(savedInstanceState);
        // A missing extra gives null. The strategy is then skipped, and the activity fails at once
        // with code -1 and a null login type.
        loginType = (LoginType) getIntent().getSerializableExtra(EXTRA_LOGIN_TYPE);
        BaseLoginStrategy strategy = loginType == null ? null : StrategyRegistry.createLoginStrategy(this, loginType, this);
        if (strategy == null) {
            sendFailureResultFor(this, loginType, -1);
            return;
        }
        // Registered only once a strategy exists, and before any step of it starts.
        addListenerWithType(loginCallback, 0);
        // Re-auth mode only runs the third-party step; the sign-in waits for the confirmation.
        strategy.startActionReAuth(0, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeListener(loginCallback);
    }

    @Override
    public void onPreLoginSuccess(int code, Map<String, String> params, BaseLoginStrategy strategy) {
        // Uses the strategy's login name, or the enum constant's name when that is null. The same
        // name fills both placeholders of the message.
        String name = strategy.getLoginName() == null ? loginType.name() : strategy.getLoginName();
        new NoticeDialog(this)
                .setContentText(getString(R.string.lilith_sdk_abroad_err_login_bound, name, name))
                .setLeftButtonRes(R.string.lilith_sdk_abroad_common_cancel, new BindCancelListener(this))
                .setRightButtonRes(R.string.lilith_sdk_abroad_common_confirm, new BindConfirmListener(this, params, strategy))
                .show();
    }

    @Override
    public void onPreLoginFailure(int code, Map<String, String> params, BaseLoginStrategy strategy) {
        // The strategy's own failure code goes out unchanged, unlike the -1 sent for a missing
        // strategy.
        sendFailureResultFor(this, loginType, code);
    }

    public static void sendUserResultFor(UILessBindActivity activity) {
        UILessResults.send(activity, UILessResults.TYPE_LOGIN, true, null, 0);
        activity.finish();
    }

    public static void sendFailureResultFor(UILessBindActivity activity, LoginType type, int errCode) {
        UILessResults.send(activity, UILessResults.TYPE_LOGIN, false, type, errCode);
        activity.finish();
    }

    /**
     * The login type read in onCreate; null before onCreate runs or when the extra was missing.
     */
    public static LoginType getLoginType(UILessBindActivity activity) {
        return activity.loginType;
    }
}
