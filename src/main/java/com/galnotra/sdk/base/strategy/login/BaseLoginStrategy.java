/*
 * Base for pluggable login strategies. It builds the login button, assembles a request map from
 * stored loginInfo, the LoginType codes and caller parameters, and passes the map through the
 * subclass's validateParams. A start method must run first, because it records the mode (login,
 * bind or re-authentication) and resets the shared extras Bundle that later steps read. The
 * subclass reports its verdict through handlePreLoginResult. That method posts the listener
 * callback to the main thread and, on success, hands the map to the login handler, the bind
 * handler or onActionResult according to the mode.
 */
package com.galnotra.sdk.base.strategy.login;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.galnotra.sdk.BindHandler;
import com.galnotra.sdk.ButtonClickListener;
import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.LoadingDialog;
import com.galnotra.sdk.LoginClickListener2;
import com.galnotra.sdk.LoginErrorRunnable;
import com.galnotra.sdk.LoginHandler;
import com.galnotra.sdk.LoginResultRunnable;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.TypedListenerHolder;
import com.galnotra.sdk.UserSessionManager;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.exception.LilithSDKException;
import com.galnotra.sdk.common.util.LogUtils;
import com.galnotra.sdk.logger.LogManager;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class BaseLoginStrategy extends TypedListenerHolder<BaseLoginStrategy.PreLoginListener, LoginType> {
    public static interface ExternalClickListener {
        boolean onLoginButtonClick(View parent, BaseLoginStrategy strategy);
    }

    public interface PreLoginListener {
        /**
         * @param errorCode     错误码
         * @param params        登陆需要提供的参数
         * @param strategy      回来的登陆策略
         */
        void onPreLoginSuccess(int errorCode, Map<String, String> params, BaseLoginStrategy strategy);

        /**
         * 预登陆失败后回调onPreLoginFailure
         */
        void onPreLoginFailure(int errorCode, Map<String, String> params, BaseLoginStrategy strategy);
    }

    public static interface LoginCallback {
        void onLoginResult(boolean success, User user, Bundle extras);
    }

    private static final String TAG = "BaseLoginStrategy";

    public boolean handlePreLoginError = true;

    private LoadingDialog loadingDialog;

    /**
     * Shared by every start method and by handlePreLoginResult. Each start clears it, so values
     * from an earlier attempt, including the user_extra bundle, do not carry over. The login and
     * bind handlers receive this same instance.
     */
    public final Bundle extras = new Bundle();

    /**
     * Stays 0 until a start method runs; with 0, a successful pre-login result only notifies the
     * listener because no switch case matches.
     */
    private int mode;
    protected static final int MODE_LOGIN = 1;
    protected static final int MODE_BIND = 2;
    protected static final int MODE_REAUTH = 3;

    protected Map<String, String> loginInfo;
    public ExternalClickListener externalClickListener;

    /**
     * Resolves a fully qualified class name by reflection. An empty name returns null, and a class
     * that cannot be loaded, is not a BaseLoginStrategy subclass or fails to construct is logged
     * as a warning and also yields null.
     */
    public static BaseLoginStrategy createStrategy(Activity activity, LoginType type, String strategy, PreLoginListener listener) {
        if (TextUtils.isEmpty(strategy)) {
            return null;
        }

        try {
            Class<?> clz = Class.forName(strategy);
            if (clz != null && BaseLoginStrategy.class.isAssignableFrom(clz)) {
                return createStrategy(activity, type, (Class<? extends BaseLoginStrategy>) clz, listener);
            } else {
                throw new LilithSDKException(strategy + " is not a subclass of BaseLoginStrategy..");
            }

        } catch (Exception e) {
            LogUtils.w(TAG, "warning:", e);
        }
        return null;
    }

    /**
     * Needs a declared constructor taking exactly (Activity, LoginType, PreLoginListener);
     * setAccessible lets that constructor be non-public. A missing constructor, an abstract class
     * or a throwing constructor is logged and returns null.
     */
    public static BaseLoginStrategy createStrategy(Activity activity, LoginType type, Class<? extends BaseLoginStrategy> strategy, PreLoginListener listener) {
        if (strategy == null) {
            return null;
        }

        try {
            Constructor<? extends BaseLoginStrategy> constructor = strategy.getDeclaredConstructor(Activity.class, LoginType.class, PreLoginListener.class);
            constructor.setAccessible(true);
            return constructor.newInstance(activity, type, listener);
        } catch (Exception e) {
            LogUtils.w(TAG, "warning:", e);
        }
        return null;
    }

    public BaseLoginStrategy(Activity act, LoginType type, PreLoginListener listener) {
        super(act, type, listener);
    }

    protected final int getMode() {
        return mode;
    }

    /**
     * @return create a login view with the default argument 0
     */
    public final View createLoginButton() {
        return createLoginButton(0);
    }

    /**
     * @return 创建login按钮
     */
    public final View createLoginButton(int titleResId) {
        // A null view from the subclass is returned as is, with no tag or click handler. Otherwise
        // the tag carries the LoginType and clicks go through a ButtonClickListener wrapping a
        // LoginClickListener2 for this strategy.
        View button = createLoginView(titleResId);
        if (button != null) {
            button.setTag(type);
            button.setOnClickListener(new ButtonClickListener(new LoginClickListener2(this)));
        }
        return button;
    }

    /**
     * @return 创建一个普通的login按钮
     */
    public abstract View createLoginView(int titleResId);

    /**
     * Copied into a fresh map at each start, so validateParams rewrites that copy and never this
     * map.
     */
    public BaseLoginStrategy setLoginInfo(Map<String, String> loginInfo) {
        this.loginInfo = loginInfo;
        return this;
    }

    public BaseLoginStrategy setExternalClickListener(ExternalClickListener listener) {
        externalClickListener = listener;
        return this;
    }

    public BaseLoginStrategy setHandlePreLoginError(boolean yes) {
        handlePreLoginError = yes;
        return this;
    }

    public ExternalClickListener getExternalClickListener() {
        return externalClickListener;
    }

    public final void startLogin() {
        startLogin(null);
    }

    /**
     * Map precedence from lowest to highest is loginInfo, then the type and auth_type codes (each
     * skipped when -1), then param. Example: loginInfo {type=9}, login type 2 and param {type=5}
     * send type=5.
     */
    public final void startLogin(Bundle extras, Map<String, String> param) {
        this.extras.clear();
        if (extras != null) {
            this.extras.putAll(extras);
        }

        mode = MODE_LOGIN;

        Map<String, String> info = new HashMap<String, String>();

        if (loginInfo != null) {
            info.putAll(loginInfo);
        }

        if (type != null) {
            if (type.getLoginType() != -1) {
                info.put("type", type.getLoginType() + "");
            }

            if (type.getAuthType() != -1) {
                info.put("auth_type", type.getAuthType() + "");
            }
        }

        if (param != null) {
            info.putAll(param);
        }

        beginLogin(info);
    }

    /**
     * 登陆
     *
     * @see #startBind()
     */
    public final void startLogin(Bundle extras) {
        this.extras.clear();
        if (extras != null) {
            this.extras.putAll(extras);
        }

        mode = MODE_LOGIN;

        Map<String, String> info = new HashMap<String, String>();

        if (loginInfo != null) {
            info.putAll(loginInfo);
        }

        if (type != null) {
            if (type.getLoginType() != -1) {
                info.put("type", type.getLoginType() + "");
            }

            if (type.getAuthType() != -1) {
                info.put("auth_type", type.getAuthType() + "");
            }
        }

        beginLogin(info);
    }

    /**
     * 执行绑定, 给当前用户绑定账号<br/>
     * 若已经登录,可调用此接口绑定<br/>
     */
    public final void startBind() {
        // Bind takes no extras, so the handlers see an empty Bundle.
        extras.clear();
        mode = MODE_BIND;
        
        Map<String, String> info = new HashMap<String, String>();

        
        if (loginInfo != null) {
        	info.putAll(loginInfo);
        }
        // Set after loginInfo is copied, so a value there cannot override it.
        info.put("is_reg", "0");

        if (type != null) {
            if (type.getLoginType() != -1) {
                info.put("type", type.getLoginType() + "");
            }

            if (type.getAuthType() != -1) {
                info.put("auth_type", type.getAuthType() + "");
            }
        }
        
        // The manager at index 0 is cast to UserSessionManager, and the signed-in user's uid and
        // token are added to the map.
        UserSessionManager manager = (UserSessionManager) SdkRuntime.getInstance().getManager(0);
        
        User user = manager.getUser();
        if (user != null) {
        	info.put("app_uid", String.valueOf(user.getAppUid()));
        	info.put("app_token", user.getAppToken());
        	beginLogin(info);
		} else {
			// With no signed-in user, validateParams and beginLogin are skipped, so no begin event
			// is reported. The failure goes straight to the listener with code -3 while mode is
			// already MODE_BIND.
			handlePreLoginResult(false, -3, info);
		}
    }

    /**
     * 执行 auth 验证
     *
     * @see #startLogin(Bundle)
     */
    public final void startActionReAuth(int actionId, Bundle extras) {
        // The caller's Bundle is kept nested under action_bundle with the action id beside it, so
        // handlePreLoginResult can hand both back to onActionResult.
        this.extras.clear();
        mode = MODE_REAUTH;
        this.extras.putInt("action_id", actionId);
        if (extras != null) {
            this.extras.putBundle("action_bundle", extras);
        }

        Map<String, String> info = new HashMap<String, String>();

        if (loginInfo != null) {
            info.putAll(loginInfo);
        }

        if (type != null) {
            if (type.getLoginType() != -1) {
                info.put("type", type.getLoginType() + "");
            }

            if (type.getAuthType() != -1) {
                info.put("auth_type", type.getAuthType() + "");
            }
        }

        beginLogin(info);
    }

    public abstract void validateParams(Map<String, String> info);

    /**
     * validateParams runs first because it may rewrite the map, for example filling player_id.
     * After it returns, "type" must be numeric when present. When it is absent, as happens when
     * the LoginType has no login type, the begin event is not reported. The begin event is
     * reported even when validation has already reported failure.
     */
    private void beginLogin(Map<String, String> parameters) {
        // In both subclasses shown, validateParams calls handlePreLoginResult before it returns,
        // so the login or bind handler has already been invoked when the begin event below is
        // reported.
        validateParams(parameters);
        String uniqueId = parameters.get("player_id");
        String typeValue = parameters.get("type");
        if (typeValue == null) {
            return;
        }
        int authType = Integer.parseInt(typeValue);

        if (LilithSDK.getInstance().isSDKProcess()) {
            LogManager.getInstance().reportBeginLogin(authType, uniqueId);
        } else {
            LilithSDK.getInstance().reportBeginLogin(authType, uniqueId);
        }
    }

    /**
     * Listener callbacks are posted to the main looper and run later, while the login, bind or
     * re-auth step runs synchronously on the calling thread. On failure no handler is called, and
     * only re-authentication gets onActionResult with the error code.
     */
    public void handlePreLoginResult(boolean success, int errorCode, Map<String, String> params) {
        Handler handler = new Handler(Looper.getMainLooper());
        if (success) {
            if (listener != null) {
                handler.post(new LoginResultRunnable(this, errorCode, params));
            }

            switch (mode) {
                case MODE_LOGIN: {
                    // Handler index 0 is cast to LoginHandler; it gets the map, the shared extras
                    // and this strategy.
                    LoginHandler loginHandler = (LoginHandler) SdkRuntime.getInstance().getHandler(0);
                    loginHandler.login(params, extras, this);
                }
                break;

                case MODE_BIND: {
                    // Handler index 2 is cast to BindHandler; the strategy itself is not passed.
                    BindHandler bindHandler = (BindHandler) SdkRuntime.getInstance().getHandler(2);

                    bindHandler.bindDefault(params, extras);
                }
                break;

                case MODE_REAUTH: {
                    // action_bundle is null here when startActionReAuth received no extras.
                    onActionResult(true, 0, extras.getInt("action_id"), extras.getBundle("action_bundle"));
                }
                break;
            }
        } else {
            if (type != null) {
                LogUtils.d(type.name(), "pre login failed, strategy type = " + mode + ", errcode = " + errorCode);
            }

            if (listener != null) {
                handler.post(new LoginErrorRunnable(this, errorCode, params));
            }
            
            if (mode == MODE_REAUTH) {
                onActionResult(false, errorCode, extras.getInt("action_id"), extras.getBundle("action_bundle"));
            }
        }
    }

    public static interface ActionCallback {
        /**
         * @param success     是否认证成功
         * @param errorCode   错误码
         * @param inputData   原始输入数据
         */
        void onResult(boolean success, int errorCode, Bundle inputData);
    }

    /**
     * 登陆返回后检测是否需要执行某些操作，默认不执行
     *
     * @param user     登陆返回的user
     * @param data     后端返回的原始数据
     * @param callback 回调
     * @return true表示需要执行某操作，需要自己处理callback的回调
     */
    public boolean executeAfterLogin(User user, JSONObject data, LoginCallback callback) {
        return false;
    }

    public String getLoginName() {
        return null;
    }

    /**
     * 执行 auth 验证({@link #startActionReAuth})结束后回调
     */
    public void onActionResult(boolean success, int errCode, int actionId, Bundle data) {
    }

    public void doAction(int actionId, Bundle data, ActionCallback callback) {
    }

    /**
     * Creates the user_extra bundle lazily inside extras, so it is dropped whenever a start method
     * clears extras.
     */
    protected Bundle getUserExtras() {
        if (extras.containsKey("user_extra")) {
            return extras.getBundle("user_extra");
        }

        Bundle bundle = new Bundle();
        extras.putBundle("user_extra", bundle);
        return bundle;
    }

    protected void putUserExtra(String key, String value) {
        // Null or empty keys are ignored; a null value is still stored.
        if (TextUtils.isEmpty(key)) {
            return;
        }

        getUserExtras().putString(key, value);
    }

    /**
     * A dialog that is still showing is dismissed before a new one replaces it. An empty message
     * leaves setMessage uncalled.
     */
    protected void showLoading(Activity activity, String message) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        loadingDialog = new LoadingDialog(activity);

        if (!TextUtils.isEmpty(message)) {
            loadingDialog.setMessage(message);
        }

        loadingDialog.show();
    }

    protected void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
