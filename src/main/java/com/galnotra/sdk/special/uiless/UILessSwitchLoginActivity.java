/*
 * Invisible activity that signs in directly with the requested login type. It registers the login
 * observer and starts the strategy's login; the pre-login listener acts only on failure. Unlike
 * the other UI-less activities, the send methods here only broadcast. Closing happens through
 * setLifeCycleObserver, which removes the observer and finishes.
 */
package com.galnotra.sdk.special.uiless;

import android.os.Bundle;

import com.galnotra.sdk.LoginObserver;
import com.galnotra.sdk.StrategyRegistry;
import com.galnotra.sdk.UILessSwitchLoginCallback;
import com.galnotra.sdk.base.BaseActivity;
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.common.constant.LoginType;

import java.util.Map;

/**
 * UI-less switch of account: signs in with the login type of extra "login_type", without a screen. The
 * result goes out as a login broadcast (type 3).
 */
public class UILessSwitchLoginActivity extends BaseActivity implements BaseLoginStrategy.PreLoginListener {
    public static final String EXTRA_LOGIN_TYPE = "login_type";

    private LoginObserver loginCallback = new UILessSwitchLoginCallback(this);
    private LoginType loginType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setBlankView(true);
        super.onCreate(savedInstanceState);
        loginType = (LoginType) getIntent().getSerializableExtra(EXTRA_LOGIN_TYPE);
        BaseLoginStrategy strategy = loginType == null ? null : StrategyRegistry.createLoginStrategy(this, loginType, this);
        if (strategy == null) {
            // The failure carries the loginType field, so a missing extra reports a null type.
            // finish is called here because the send method does not finish.
            sendFailureResultFor(this, -1);
            finish();
            return;
        }
        addListenerWithType(loginCallback, 0);
        strategy.startLogin();
    }

    @Override
    public void onPreLoginSuccess(int code, Map<String, String> params, BaseLoginStrategy strategy) {
    }

    @Override
    public void onPreLoginFailure(int code, Map<String, String> params, BaseLoginStrategy strategy) {
        // The result is broadcast first; then the observer is removed and the activity closes.
        sendFailureResultFor(this, code);
        setLifeCycleObserver(this, loginCallback);
    }

    public static void sendUserResultFor(UILessSwitchLoginActivity activity) {
        // Only broadcasts. The activity stays open until something calls setLifeCycleObserver or
        // finish.
        UILessResults.send(activity, UILessResults.TYPE_LOGIN, true, null, 0);
    }

    public static void sendFailureResultFor(UILessSwitchLoginActivity activity, int errCode) {
        UILessResults.send(activity, UILessResults.TYPE_LOGIN, false, activity.loginType, errCode);
    }

    /** The login is over: stop observing it and close. */
    public static void sendFailureResultFor(UILessSwitchLoginActivity activity, LoginObserver observer) {
        // Sends nothing despite its name: it only detaches the given observer and finishes the
        // activity.
        setLifeCycleObserver(activity, observer);
    }

    public static LoginObserver getLifeCycleObserver(UILessSwitchLoginActivity activity) {
        return activity.loginCallback;
    }

    /** Detaches the observer from the login events and closes the screen. */
    public static void setLifeCycleObserver(UILessSwitchLoginActivity activity, LoginObserver observer) {
        activity.removeListener(observer);
        activity.finish();
    }
}
