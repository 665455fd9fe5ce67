/*
 * Base screen for login activities. Subclasses register login strategies, and each strategy builds
 * a button that is added to a parent view and reports clicks through onStrategyClick, which shows
 * a connecting dialog. loginTask is registered as a listener only between onResume and onPause.
 * Login results come in through onLoginSuccess and onLoginFailed, and a success broadcasts the
 * session user and closes all activities. Each setContentView overload reapplies the configured
 * background and captures loginView, which is shown on resume and hidden on pause.
 */
package com.galnotra.sdk.abroad.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.galnotra.sdk.R;
import com.galnotra.sdk.ResourceUtil;
import com.galnotra.sdk.InputValidator;
import com.galnotra.sdk.LoadingDialog;
import com.galnotra.sdk.LoginActivityCallback;
import com.galnotra.sdk.LoginClickListener;
import com.galnotra.sdk.LoginExitClickListener;
import com.galnotra.sdk.LoginObserver;
import com.galnotra.sdk.QuitCancelListener;
import com.galnotra.sdk.ActionRegistry;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.UserSessionManager;
import com.galnotra.sdk.base.BaseActivity;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.DeviceUtils;
import com.galnotra.sdk.common.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BaseLoginActivity extends BaseActivity implements BaseLoginStrategy.PreLoginListener {

    private static final String TAG3 = "BaseLoginActivity";

    /**
     * Keyed by strategy type. A second strategy of the same type replaces the first in the map,
     * but both buttons stay in the layout.
     */
    protected final Map<LoginType, BaseLoginStrategy> strategies = new HashMap<LoginType, BaseLoginStrategy>();

    /**
     * Shared by strategy clicks and the login callbacks. Each new dialog dismisses the one before
     * it.
     */
    public LoadingDialog loadingDialog;

    protected View loginView;

    /**
     * One listener instance is shared by every strategy added through addStrategy.
     */
    private final BaseLoginStrategy.ExternalClickListener strategyClickListener = new LoginClickListener(this);

    protected final LoginObserver loginTask = new LoginActivityCallback(this,this);

    /**
     * LoginActivity's override returns true without reaching this method when the protocol is not
     * agreed. Otherwise it passes on the false returned here.
     */
    public boolean onStrategyClick(View strategyView, BaseLoginStrategy strategy) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = new LoadingDialog(this, false).setMessageRes(R.string.lilith_sdk_abroad_connecting);
        loadingDialog.show();
        return false;
    }

    public void addStrategy(
            BaseLoginStrategy strategy,
            ViewGroup loginBtnParent,
            Map<String,String> loginInfo
    ) {
        // A null strategy or parent is ignored without notice. loginInfo may be null, and
        // LoginActivity always passes null.
        if (strategy == null || loginBtnParent == null) {
            return;
        }
        // The strategy is stored before its button is built, so it stays registered even when
        // createLoginButton returns null.
        strategies.put(strategy.getType(), strategy);
        View loginBtn = strategy.setLoginInfo(loginInfo)
                .setExternalClickListener(strategyClickListener)
                .createLoginButton();
        if (loginBtn != null) {
            loginBtnParent.addView(loginBtn);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        refreshSystemUi();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        refreshSystemUi();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        refreshSystemUi();
    }

    protected void refreshSystemUi() {
        ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
        Bundle param = SdkRuntime.getInstance().getReadableConfig();
        // The resource id is applied only when the config holds the key. An id that does not
        // resolve is logged and leaves the background unchanged.
        if (root != null && param.containsKey("lilith_sdk_login_bg_res_id")) {
            try {
                root.setBackgroundResource(
                        param.getInt("lilith_sdk_login_bg_res_id", 0));
            } catch (Resources.NotFoundException e) {
                LogUtils.w(TAG3, "warning:", e);
            }
        }
        if (root != null) {
            // The first child of the content root is the root of the layout just set. A later
            // setContentView call replaces it.
            loginView = root.getChildAt(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with removeListener in onPause so the observer is attached only while the screen
        // is in the foreground.
        addListenerWithType(loginTask, 0);
        if (loginView != null) {
            loginView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        removeListener(loginTask);
        if (loginView != null) {
            // INVISIBLE, unlike GONE, keeps the view's space in the layout while paused.
            loginView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder ad = ResourceUtil.createAlertDialogBuilder(this)
                .setCancelable(true)
                .setTitle(R.string.lilith_sdk_abroad_quit_title)
                .setMessage(R.string.lilith_sdk_abroad_quit_message)
                .setPositiveButton(R.string.lilith_sdk_abroad_common_confirm, new LoginExitClickListener(this))
                .setNegativeButton(R.string.lilith_sdk_abroad_common_cancel, new QuitCancelListener(this));
        final AlertDialog dialog = ad.create();
        // Touching outside does not close the dialog, but setCancelable(true) still lets the back
        // key cancel it.
        dialog.setCanceledOnTouchOutside(false);
        ResourceUtil.addShowListener(dialog, null);
        try {
            // A finishing activity gets no dialog. Any exception from show is logged instead of
            // breaking back-key handling.
            if (!isFinishing()) {
                try {
                    dialog.show();
                } catch (Exception ignored) {
                    LogUtils.w(TAG3, "warning:", ignored);
                }
            }
        } catch (Exception ignored) {
            LogUtils.w(TAG3, "warning:", ignored);
        }
    }

    @Override
    public void onPreLoginSuccess(int errCode, Map<String,String> extraInfo, BaseLoginStrategy preLoginStrategy) {
    }

    @Override
    public void onPreLoginFailure(int errCode, Map<String,String> devInfo, BaseLoginStrategy preLoginStrategy) {
        // A failed pre-login only clears the dialog here. The user is not shown an error message
        // from this method.
        LogUtils.d(TAG3,"Prelogin failed, errCode=" + errCode);
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void onLoginSuccess(int errCode, Map<String,String> param, JSONObject paramUser) {
        LogUtils.d(TAG3, "Login success...");
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        UserSessionManager sessionManger = (UserSessionManager) SdkRuntime.getInstance().getManager(0);
        User loginuser = sessionManger.getUser();

        // With a null user, the dialog is dismissed but no broadcast is sent and the screen stays
        // open.
        if (loginuser != null) {
            Intent intent = new Intent(ActionRegistry.ExtraKeys.getSdkPackageName(this));
            intent.setPackage(getPackageName());
            intent.putExtra("type", 3);
            intent.putExtra("uid", loginuser.getAppUid());
            intent.putExtra("token", loginuser.getAppToken());
            intent.putExtra("login_type", loginuser.getLoginType());
            sendBroadcast(intent);
            closeAllActivities();
        }
    }

    public void onLoginFailed(int errCode, Map<String,String> param, JSONObject paramUser) {
        LogUtils.d(TAG3, "Login failed, errCode = " + errCode);
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        // Every failure code shows a network error message, and code 161 also triggers
        // DeviceUtils.setStatusToOddDevice.
        InputValidator.showNetworkError(this, errCode);

        if (errCode == 161) {
            DeviceUtils.setStatusToOddDevice(this);
        }
    }
}
