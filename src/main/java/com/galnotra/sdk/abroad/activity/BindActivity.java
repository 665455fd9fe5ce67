/*
 * Binds another login type to the signed-in user, using a blank view. onCreate reads the target
 * LoginType from the bind_type extra. It rejects a missing user, a missing type, or a type equal
 * to the user's current login type. It creates a strategy only for the three types in the switch,
 * then shows a dialog, registers bindCallback and calls startBind. onBindSuccess and finishBind
 * each broadcast a message with type 4 and a success flag to this app's package, then finish.
 */
package com.galnotra.sdk.abroad.activity;

import android.content.Intent;
import android.os.Bundle;

import com.galnotra.sdk.R;
import com.galnotra.sdk.AccountObserver;
import com.galnotra.sdk.BindActivityResponseHandler;
import com.galnotra.sdk.InputValidator;
import com.galnotra.sdk.LoadingDialog;
import com.galnotra.sdk.ActionRegistry;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.StrategyRegistry;
import com.galnotra.sdk.ToastHelper;
import com.galnotra.sdk.UserSessionManager;
import com.galnotra.sdk.base.BaseActivity;
import com.galnotra.sdk.base.NotifyLifeCycle;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.LogUtils;

import java.util.Map;

/**
 * Bind login activity
 */
@NotifyLifeCycle
public class BindActivity extends BaseActivity implements BaseLoginStrategy.PreLoginListener {

    /**
     * The extra must hold a Serializable LoginType, because any other Serializable fails the cast
     * in onCreate.
     */
    public static final String EXTRA_BIND_TYPE = "bind_type";
    private static final String TAG4 = "BindActivity";

    private final AccountObserver bindCallback = new BindActivityResponseHandler(this);
    public LoginType bindType;
    public BaseLoginStrategy bindStrategy;
    public LoadingDialog loadingDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        setBlankView(true);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            bindType = (LoginType) intent.getSerializableExtra(EXTRA_BIND_TYPE);
        }

        UserSessionManager sessionManger = (UserSessionManager) SdkRuntime.getInstance().getManager(0);
        User loginuser = sessionManger.getUser();

        // Binding the type the user already logged in with is rejected the same way as missing
        // data.
        if (loginuser == null || bindType == null || loginuser.getLoginType() == bindType) {
            if (loginuser == null) {
                LogUtils.e(TAG4, "user is null...");
            } else {
                LogUtils.e(TAG4, "bind type not valid...");
            }
            finishBind(-1, true);
            return;
        }

        // bindType is known to be non-null here. Any type outside these cases leaves bindStrategy
        // null and leads to the failure path below.
        switch (bindType) {
            case TYPE_FACEBOOK_LOGIN:
            case TYPE_GOOGLE_PLUS_OR_GAMES_LOGIN:
            case TYPE_GOOGLE_LOGIN:
                bindStrategy = StrategyRegistry.createLoginStrategy(this, bindType, this);
                break;
            default:
                break;
        }

        if (bindStrategy == null) {
            LogUtils.e(TAG4, "strategy not found...");
            finishBind(-1, true);
            return;
        }

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = new LoadingDialog(this, true).setMessageRes(R.string.lilith_sdk_abroad_connecting);
        loadingDialog.show();
        // The callback is added only after every check passes, so early exits through finishBind
        // never register it.
        addListenerWithType(bindCallback, 0);
        bindStrategy.startBind();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        removeListener(bindCallback);
    }

    public void onBindSuccess() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        Intent intent = new Intent(ActionRegistry.ExtraKeys.getSdkPackageName(this));
        intent.setPackage(getPackageName());
        intent.putExtra("type", 4);
        intent.putExtra("success", true);

        UserSessionManager sessionManger = (UserSessionManager) SdkRuntime.getInstance().getManager(0);
        User loginuser = sessionManger.getUser();
        // Without a session user, the broadcast carries only type and success.
        if (loginuser != null) {
            intent.putExtra("uid", loginuser.getAppUid());
            intent.putExtra("token", loginuser.getAppToken());
            intent.putExtra("login_type", loginuser.getLoginType());
        }
        sendBroadcast(intent);
        finish();
    }

    /**
     * fail decides only whether a message is shown, and the broadcast reports success false in
     * both cases. Code 114 shows a toast built from the strategy's login name, used for both
     * format arguments. Other codes show a network error. Code 114 with a null strategy shows
     * nothing.
     */
    public void finishBind(int errCode, boolean fail) {
        if (fail) {
            if (errCode != 114) {
                InputValidator.showNetworkError(this, errCode);
            } else if (bindStrategy != null) {
                String name = bindStrategy.getLoginName();
                ToastHelper.makeText(this, getString(R.string.lilith_sdk_abroad_err_login_bound,name,name), 0).show();
            }
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        Intent intent = new Intent(ActionRegistry.ExtraKeys.getSdkPackageName(this));
        intent.setPackage(getPackageName());
        intent.putExtra("type", 4);
        intent.putExtra("success", false);
        sendBroadcast(intent);
        finish();
    }

    @Override
    public void onPreLoginSuccess(int code, Map<String,String> extras, BaseLoginStrategy strategy) {

    }

    @Override
    public void onPreLoginFailure(int code, Map<String,String> extras, BaseLoginStrategy strategy) {
        // Passing false skips any message, so a failed pre-login sends only the failure broadcast
        // and finishes.
        finishBind(code, false);
    }
}
