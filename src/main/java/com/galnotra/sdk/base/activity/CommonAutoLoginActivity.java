/*
 * Drives an automatic login at start-up. onCreate restores the last-logged-in user from shared
 * preferences and the account database, shows a non-cancellable loading dialog and registers for
 * version-check results. checkVersion then shows an update notice, checks the terms version or
 * moves on. proceedAfterVersionCheck may show an activation dialog when no user is stored;
 * otherwise startAutoLogin builds credentials from the user and runs an auto-login strategy, whose
 * result reaches loginCallback. Subclasses shape the flow through the hooks shouldShowTermsView,
 * shouldAutoLogin, beforeLogin, applySystemUiVisibility, onLoginSuccess and onLoginFail.
 */
package com.galnotra.sdk.base.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.galnotra.sdk.ActivateCallback;
import com.galnotra.sdk.ActivateDialog;
import com.galnotra.sdk.AccountDatabaseHelper;
import com.galnotra.sdk.AutoLoginVersionCallback;
import com.galnotra.sdk.BaseObserver;
import com.galnotra.sdk.ResourceUtil;
import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.LoadingDialog;
import com.galnotra.sdk.LoginCallbackImpl;
import com.galnotra.sdk.LoginObserver;
import com.galnotra.sdk.R;
import com.galnotra.sdk.ActionRegistry;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.StrategyRegistry;
import com.galnotra.sdk.NoticeDialog;
import com.galnotra.sdk.UserSessionManager;
import com.galnotra.sdk.VersionCheckManager;
import com.galnotra.sdk.VersionLeftClickListener;
import com.galnotra.sdk.VersionUpdateClickListener;
import com.galnotra.sdk.base.BaseActivity;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.common.util.LogUtils;
import com.galnotra.sdk.logger.LogManager;

import java.util.HashMap;
import java.util.Map;

public abstract class CommonAutoLoginActivity extends BaseActivity {

    /**
     * tag
     */
    private final String tag = "CommonAutoLoginActivity";

    /**
     * Shared by every step of the flow; each step dismisses it before showing a dialog or
     * continuing.
     */
    public LoadingDialog loadingDialog;
    protected BaseLoginStrategy loginStrategy;
    /**
     * Null when no uid was saved or the database has no matching row. That null selects the
     * activation-code branch and the shouldAutoLogin branch.
     */
    protected User user;

    /**
     * 版本更新回调
     */
    private final VersionCheckManager.VersionCheckListener versionCheckCallback = new AutoLoginVersionCallback(this);

    /**
     * These static helpers forward to private steps so that code outside this class can drive the
     * flow. removeLoginObserver and detachObserver behave identically.
     */
    public static void retryLogin(CommonAutoLoginActivity activity, int errorId, String errorMsg) {
        activity.retryLoginAfterError(errorId, errorMsg);
    }

    public static void handleVersionInfo(CommonAutoLoginActivity activity, VersionCheckManager.VersionInfo data) {
        activity.checkVersion(data);
    }

    public static void removeLoginObserver(CommonAutoLoginActivity activity, BaseObserver observer) {
        activity.removeListener(observer);
    }

    public static void continueLogin(CommonAutoLoginActivity activity, VersionCheckManager.VersionInfo data) {
        activity.proceedAfterVersionCheck(data);
    }

    public static void detachObserver(CommonAutoLoginActivity activity, BaseObserver observer) {
        activity.removeListener(observer);
    }

    @Override
    public void onCreate(Bundle bundle) {
        setBlankView(true);
        super.onCreate(bundle);
        SharedPreferences sp = SdkRuntime.getInstance().getSharedPreferences(
                ActionRegistry.PrefKeys.lastLoginAccountKey, Context.MODE_PRIVATE);
        // The user is looked up only when a last-login uid was saved; otherwise user stays null
        // and auto-login falls to shouldAutoLogin.
        if (null != sp && sp.contains("last_login_ID")) {
            // The default 0 is never used because contains was checked first.
            long uid = sp.getLong("last_login_ID", 0);
            user = ((AccountDatabaseHelper) SdkRuntime.getInstance().getDBHelper(
                    0)).findUserByUid(uid);
        }
        if (null != loadingDialog && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // The dialog is non-cancellable, and onBackPressed is empty, so the screen cannot be left
        // while the version check runs.
        loadingDialog = new LoadingDialog(this, true);
        String str = ResourceUtil.resolveStringResource(
                SdkRuntime.getInstance().getContext(), SdkRuntime.getInstance().isForeign(), "lilith_sdk_abroad_connecting", "lilith_sdk_domestic_loading");
        if (!TextUtils.isEmpty(str)) {
            loadingDialog.setMessage(str);
        } else {
            loadingDialog.setMessageVisibility(View.GONE);
        }
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        ((VersionCheckManager) SdkRuntime.getInstance().getManager(
                2)).addListener(versionCheckCallback);
    }

    /**
     * Back is ignored for the whole auto-login flow.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * version check callback
     */
    private void checkVersion(VersionCheckManager.VersionInfo data) {
        if (null != data) {
            LilithSDK.getInstance().isSDKProcess();
            // The version fetch is reported through LogManager in the SDK process and through the
            // SDK instance elsewhere.
            if (LilithSDK.getInstance().isSDKProcess()) {
                LogManager.getInstance().reportGetVersion();
            } else {
                LilithSDK.getInstance().reportGetVersion();
            }

            if (null != loadingDialog && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            //版本更新 start update
            if (data.isNotify()) {
                NoticeDialog dialog = new NoticeDialog(this, R.dimen.lilith_sdk_version_check_dialog_width, R.dimen.lilith_sdk_version_check_dialog_height);
                String url = data.getUrl();
                LogUtils.re(tag, "version check final ,"
                        + data.toString());
                // Without a URL, the dialog gets no right (update) button.
                if (!TextUtils.isEmpty(url)) {
                    dialog.setRightButton(ResourceUtil.resolveStringResource(
                            SdkRuntime.getInstance().getContext(), SdkRuntime.getInstance().isForeign(), "lilith_sdk_abroad_version_upgrade_right", "lilith_sdk_domestic_version_upgrade_right"), new VersionUpdateClickListener(this, url));
                }

                String msg = data.getMsg();
                // A forced upgrade hides the left button, leaving update as the only choice; an
                // empty message is replaced by a default text.
                if (data.isUpgrade()) {
                    dialog.setLeftButtonVisibility(View.GONE);
                    if (TextUtils.isEmpty(msg)) {
                        msg = ResourceUtil.resolveStringResource(
                                SdkRuntime.getInstance().getContext(), SdkRuntime.getInstance().isForeign(), "lilith_sdk_abroad_version_upgrade", "lilith_sdk_domestic_version_upgrade");
                    }
                } else {
                    SharedPreferences sp = SdkRuntime
                            .getInstance()
                            .getSharedPreferences(ActionRegistry.PrefKeys.versionNotifyKey,
                                    Context.MODE_PRIVATE);
                    boolean isShown = false;
                    if (null != sp) {
                        // The flag is keyed by the app's version code, so an optional notice shows
                        // once per installed version; e.g. version code 120 uses "has_shown_120".
                        isShown = sp.getBoolean("has_shown_" + AppUtils.getVersionCode(this), false);
                    }
                    if (isShown) {
                        proceedAfterVersionCheck(data);
                        return;
                    } else {
                        // The flag is committed before the dialog appears, so the notice counts as
                        // shown even if no button is pressed.
                        if (null != sp) {
                            sp.edit().putBoolean("has_shown_" + AppUtils.getVersionCode(this), true)
                                    .commit();
                        }
                    }
                    // The left button receives the version data, which lets an optional update be
                    // skipped and the flow continue.
                    dialog.setLeftButton(ResourceUtil.resolveStringResource(
                            SdkRuntime.getInstance().getContext(), SdkRuntime.getInstance().isForeign(), "lilith_sdk_abroad_version_upgrade_left", "lilith_sdk_domestic_version_upgrade_left"), new VersionLeftClickListener(this, data));
                }
                if (!TextUtils.isEmpty(msg)) {
                    dialog.setContentText(msg);
                }
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setTitleText(ResourceUtil.resolveStringResource(
                        SdkRuntime.getInstance().getContext(), SdkRuntime.getInstance().isForeign(), "lilith_sdk_abroad_version_upgrade_title", "lilith_sdk_domestic_version_upgrade_title")).setTitleRightVisibility(View.GONE).show();
            } else {
                if (null != loadingDialog && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                SharedPreferences sp_version = SdkRuntime.getInstance().getSharedPreferences(
                        ActionRegistry.PrefKeys.versionNotifyKey, Context.MODE_PRIVATE);
                // -1 is the default, meaning no accepted terms version is stored.
                Long eulaVersion = sp_version.getLong("eula_version", -1);
                // The flow continues directly when the server sends no terms version (-1) or one
                // not newer than the stored one. For example, stored 3 with server 3 continues,
                // while server 4 goes to shouldShowTermsView.
                if (data.getEulaVersion() == -1 || data.getEulaVersion() <= eulaVersion) {
                    proceedAfterVersionCheck(data);
                    return;
                }
                // The base hook returns true and the flow continues; a subclass that returns false
                // stops the flow here.
                if (shouldShowTermsView(data.getEulaVersion())) {
                    proceedAfterVersionCheck(data);
                }
            }
        } else {
            if (null != loadingDialog && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            // A null version result skips every dialog and goes straight to startAutoLogin.
            retryLoginAfterError(-1, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1001 is handled: OK starts auto-login and CANCELED finishes; any other
        // result is ignored.
        if (requestCode == 1001
                && resultCode == RESULT_OK) {
            startAutoLogin((HashMap<String, String>) null);
        } else if (requestCode == 1001
                && resultCode == RESULT_CANCELED) {
            finish();
        }
    }

    private void retryLoginAfterError(int errorId, String errorMsg) {
        startAutoLogin((HashMap<String, String>) null);
    }

    private void proceedAfterVersionCheck(final VersionCheckManager.VersionInfo data) {
        // Activation applies only when no user is stored and the server requires a code. The query
        // URL is stored in the session extras or removed, so an older URL is not left in place.
        if (user == null && null != data && data.isActivateCode()) {
            String activateUrl = data.getQueryActivateCodeUrl();
            UserSessionManager userSession = (UserSessionManager) SdkRuntime.getInstance()
                    .getManager(0);
            if (!TextUtils.isEmpty(activateUrl)) {
                userSession.putExtra("activate_url",
                        activateUrl);
            } else {
                userSession.removeExtra("activate_url");
            }
            // Returning here leaves the rest of the flow to ActivateCallback.
            new ActivateDialog(this, new ActivateCallback(this)).show();
            return;
        }
        startAutoLogin((HashMap<String, String>) null);
    }

    /**
     * 是否需要展示服务条款
     */
    protected boolean shouldShowTermsView(long eulaVersion) {
        LogUtils.d(tag, "svrCallVersionShouldShowTermView");
        return true;
    }

    protected boolean shouldAutoLogin() {
        return true;
    }

    public void beforeLogin(User user) {
        LogUtils.d(tag, "beforeLogin...");
    }

    /**
     * 根据版本更新结果，继续登陆流程
     */
    public void startAutoLogin(HashMap<String, String> extraInfo) {
        if (user != null) {
            try {
                Map<String, String> args = new HashMap<String, String>();
                // args carry the uid and token for the strategy. data carries the login type and
                // auth type (each only when not -1), the user name and the uid.
                args.put("player_id", user.getAppUid() + "");
                args.put("pass", user.getAppToken());

                Bundle data = new Bundle();
                LoginType loginType = user.getLoginType();
                if (loginType != null) {
                    if (loginType.getLoginType() != -1) {
                        data.putString("type", loginType.getLoginType() + "");
                    }
                    if (loginType.getAuthType() != -1) {
                        data.putString("auth_type", loginType.getAuthType() + "");
                    }
                }
                data.putString("user_name", user.getName());
                data.putString("player_id", user.getAppUid() + "");

                // extraInfo is added last, so its entries override player_id or pass when the keys
                // are the same.
                if (null != extraInfo) {
                    args.putAll(extraInfo);
                }

                // applySystemUiVisibility supplies the pre-login listener, and the base version
                // returns null.
                loginStrategy = StrategyRegistry.createLoginStrategy(
                        this, LoginType.TYPE_AUTO_LOGIN, applySystemUiVisibility());
                if (null == loginStrategy) {
                    onLoginFail(-1, null);
                    return;
                }
                // beforeLogin runs before the observer is registered and the login starts.
                beforeLogin(user);
                addListenerWithType(loginCallback, 0);
                loginStrategy.setLoginInfo(args).startLogin(data);
            } catch (NumberFormatException e) {
                LogUtils.w(tag, "warning:", e);
                onLoginFail(-1, null);
            }
        } else {
            // Without a stored user, login fails only when shouldAutoLogin says to go on.
            boolean forceJump = shouldAutoLogin();
            if (forceJump) {
                onLoginFail(-1, null);
            }
        }
    }

    public BaseLoginStrategy.PreLoginListener applySystemUiVisibility() {
        return null;
    }

    public void onLoginSuccess(Map<String, String> args) {
        LogUtils.d(tag, "onLoginSuccess...");
    }

    public void onLoginFail(int errCode, Map<String, String> extra) {
        LogUtils.d(tag, "onLoginFail, errCode=" + errCode);
    }

    /**
     * Registered in startAutoLogin before startLogin, so it is in place when the result arrives.
     */
    public final LoginObserver loginCallback = new LoginCallbackImpl(this, this);
}
