/*
 * Builds and sends the login request (code 1) and turns the server's reply into a signed-in User.
 * login() gathers base params, language, the stored activation code and caller extras, then hands
 * them to device-info collection, whose LoginRetryTask sends the request. handleResponse parses
 * the reply's account, binding, identity and charge-limit fields into a User. A login strategy
 * held by weak reference may take over through executeAfterLogin and later resume through
 * LoginResultCallback; otherwise finishLogin and redirectToRegion run directly. Failures may post
 * an activation-code dialog or an error dialog to the main thread instead of dispatching the
 * failure event.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.common.util.LogUtils;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginHandler extends BaseProtoHandler {

    private static final String TAG = "LoginHandler";

    /**
     * Held weakly so a finished login screen can be collected. login() replaces it and
     * finishLogin() clears it, so every read must handle a null or cleared reference.
     */
    private WeakReference<BaseLoginStrategy> strategyRef;

    /**
     * 发起登录请求
     *
     * @param extraParams 特殊登录需要额外的参数
     */
    public void login(final Map<String, String> extraParams, Bundle extras,
                      BaseLoginStrategy strategy) {

        // Set before the request goes out so the response can reach the strategy that started this
        // login.
        this.strategyRef = new WeakReference<>(strategy);

        final Map<String, String> params = new HashMap<>();
        SdkRuntime.getInstance().fillBaseParams(params);

        // 多语言的问题
        int language =
                ActionRegistry.LocaleCodes.languageIndex(AppUtils.getAppLocale(SdkRuntime.getInstance().getContext()));
        // The language is sent as the decimal string of the index from languageIndex.
        params.put("lang", "" + language);

        // 读取激活码
        UserSessionManager sessionManager =
                (UserSessionManager) SdkRuntime.getInstance().getManager(0);
        if (sessionManager.hasExtra("activate_code")) {
            String code = sessionManager.getExtra("activate_code");
            // An empty stored code is skipped, so activation_code is sent only when there is a
            // value.
            if (!TextUtils.isEmpty(code))
                params.put("activation_code", code);
        }

        // Caller values are put after the base, language and activation fields, so they replace
        // any key with the same name, including activation_code.
        if (extraParams != null)
            params.putAll(extraParams);
        if (extraParams != null && extraParams.containsKey("player_id")) {
            // player_id is also copied into the bundle, which is created if the caller passed
            // null, so it travels in the extras sent with the request.
            if (extras == null) {
                extras = new Bundle();
            }
            extras.putString("player_id", extraParams.get("player_id"));
        }
        // 采集设备信息
        DeviceInfoHelper.collectDeviceInfo(params, SdkRuntime.getInstance().getContext(),
                new LoginRetryTask(this, params, extras));
    }

    /**
     * Only request code 1 is handled; replies for any other code pass through with no event.
     */
    @Override
    protected void handleResponse(final int requestCode, final Map<String, String> requestParams,
                                  final Bundle extras, boolean successful, int errorCode, final JSONObject allInfo) {

        // 登录
        if (requestCode == 1) {
            if (successful) {
                final User user;
                // Both the reply body and the original parameters are needed. If either is null,
                // the login is reported as failed with error -1.
                if (allInfo != null && requestParams != null) {
                    long appUid = allInfo.optLong("app_uid");
                    String appToken = allInfo.optString("app_token");
                    boolean isNewReg = allInfo.optBoolean("is_reg");
                    // 是否实名以及是否成年的字段
                    boolean isIdentify = false;
                    // Stays true unless the identity object carries is_adult set to true.
                    boolean isAdult = true;
                    // uid and access_token stay 0 and null unless present. finishLogin uses them
                    // to choose between saving a platform account and saving a plain user.
                    long uid = 0;
                    String access_token = null;
                    String associateEmail = null;
                    String associatePhone = null;
                    String region = null;
                    String ip = null;
                    int restPoints = 0;
                    // Each entry maps a bound login type to extra data. Type-1 sub-bindings may
                    // carry bound_id; other types get an empty map.
                    Map<LoginType, Map<String, String>> boundLoginTypes = new HashMap<>();

                    if (allInfo.has("uid")) {
                        uid = allInfo.optLong("uid");
                    }
                    if (allInfo.has("access_token")) {
                        access_token = allInfo.optString("access_token");
                    }
                    if (allInfo.has("email")) {
                        associateEmail = allInfo.optString("email");
                    }
                    if (allInfo.has("phone")) {
                        associatePhone = allInfo.optString("phone");
                    }
                    if (allInfo.has("region")) {
                        region = allInfo.optString("region");
                    }

                    if (allInfo.has("ip")) {
                        ip = allInfo.optString("ip");
                    }

                    if (allInfo.has("rest_points")) {
                        restPoints = allInfo.optInt("rest_points");
                    }

                    if (allInfo.has("bindings")) {
                        JSONArray bindings = allInfo.optJSONArray("bindings");
                        if (bindings != null && bindings.length() > 0) {
                            for (int i = 0; i < bindings.length(); i++) {
                                // Non-int entries become -1 and are skipped, as is anything above
                                // 11. For example, [1, 3, 12] processes 1 and 3 and drops 12.
                                int loginType = bindings.optInt(i, -1);
                                if (loginType > -1 && loginType <= 11) {
                                    // Type 1 is expanded through a second array whose objects
                                    // carry a sub-type and an optional id.
                                    if (loginType == 1) {
                                        if (allInfo.has("lilith_bindings")) {
                                            JSONArray lilithBindings = allInfo.optJSONArray("lilith_bindings");
                                            if (lilithBindings != null && lilithBindings.length() > 0) {
                                                for (int j = 0; j < lilithBindings.length(); j++) {
                                                    JSONObject object = lilithBindings.optJSONObject(j);
                                                    if (object != null && object.has("type")) {
                                                        // parseValue receives the outer type 1 and the
                                                        // object's sub-type. A null result skips the object.
                                                        int type = object.optInt("type", -1);
                                                        final LoginType lilithType = LoginType
                                                                .parseValue(loginType, type);

                                                        if (null != lilithType) {
                                                            Map<String, String> mapvule = new HashMap<>();
                                                            if (object.has("id")) {
                                                                String bound_id = object.optString("id");
                                                                mapvule.put("bound_id", bound_id);
                                                            }
                                                            // A later entry that resolves to the same type
                                                            // replaces the earlier one in the map.
                                                            boundLoginTypes.put(lilithType, mapvule);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        // Other binding types are resolved with sub-type -1.
                                        final LoginType resultType = LoginType
                                                .parseValue(loginType, -1);
                                        if (null != resultType) {
                                            Map<String, String> mapvule = new HashMap<>();
                                            boundLoginTypes.put(resultType, mapvule);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (allInfo.has("identity")) {


                        final JSONObject identity = allInfo.optJSONObject("identity");
                        if (identity != null) {
                            // 是否实名
                            if (identity.has("is_rn")) {
                                isIdentify = identity.optBoolean("is_rn", false);
                            }

                            //预防反诈功能是否开启
                            if (identity.has("is_adult")) {
                                // The stored flag is the negation of is_adult. It stays true when
                                // identity or is_adult is missing.
                                isAdult = !identity.optBoolean("is_adult", false);
                            }
                        }

                    }


                    // A non-empty app_token and a positive app_uid are both required. Otherwise
                    // failure -1 is dispatched even though the request itself succeeded.
                    if (!TextUtils.isEmpty(appToken) && appUid > 0) {
                        int type = -1, authType = -1;
                        if (requestParams.containsKey("type")) {
                            // Integer.parseInt throws NumberFormatException on a non-numeric
                            // value, and this method does not catch it.
                            type = Integer.parseInt(requestParams.get("type"));
                        }
                        if (requestParams.containsKey("auth_type")) {
                            authType = Integer.parseInt(requestParams.get("auth_type"));
                        }
                        // 记录最后登录的平台账号ID
                        SharedPreferences sharedPref =
                                SdkRuntime.getInstance().getSharedPreferences(ActionRegistry.PrefKeys.lastLoginAccountKey,
                                        Context.MODE_PRIVATE);
                        if (sharedPref != null) {
                            // commit() writes synchronously, so the app UID is stored before any
                            // strategy takes over or any event is dispatched.
                            sharedPref.edit().putLong("last_login_ID", appUid).commit();
                        }

                        ThirdPartyLoginInfo thirdPartyInfo = null;
                        String playerName = null;
                        // 扩展信息
                        Bundle tmpExtra = new Bundle();
                        if (extras != null) {
                            if (extras.containsKey("type")) {
                                // Values in the bundle are read after the request params, so type
                                // and auth_type from the extras take precedence.
                                type = Integer.parseInt(extras.getString("type"));
                            }
                            if (extras.containsKey("auth_type")) {
                                authType = Integer.parseInt(extras.getString("auth_type"));
                            }
                            if (extras.containsKey("user_name")) {
                                playerName = extras.getString("user_name");
                            }
                            // 第三方登录信息
                            if (extras.containsKey("third_party_open_id")
                                    && extras.containsKey("third_party_access_token")) {
                                // Built only when both open ID and access token are present. Its
                                // login type uses the type pair as resolved at this point.
                                thirdPartyInfo = new ThirdPartyLoginInfo(
                                        appUid,
                                        LoginType.parseValue(type, authType),
                                        extras.getString("third_party_open_id"),
                                        extras.getString("third_party_access_token")
                                );
                            }
                            if (extras.containsKey("user_extra")) {
                                final Bundle extra = extras.getBundle("user_extra");
                                // Only a non-empty user_extra bundle is copied. tmpExtra is later
                                // attached to the user and saved by finishLogin.
                                if (extra != null && !extra.isEmpty())
                                    tmpExtra.putAll(extra);
                            }
                        }

                        boolean isSafe = true;
                        int deviceCount = 0;
                        JSONObject limit = allInfo.optJSONObject("charge_limit");
                        if (limit != null) {
                            // A missing is_safe counts as safe; only a non-zero value marks the
                            // user unsafe. A charge_limit that is null or not an object is
                            // ignored.
                            isSafe = !limit.has("is_safe") || limit.optInt("is_safe", 0) == 0;
                            // limit_devices stays 0 when absent.
                            if (limit.has("limit_devices")) {
                                deviceCount = limit.optInt("limit_devices");
                            }
                        }

                        // The User's login type comes from the same type and auth_type pair used
                        // for the third-party info.
                        user = new User(appUid,
                                appToken, LoginType.parseValue(type, authType));
                        // 玩家名称
                        user.setName(playerName);
                        // 是否需要安全认证
                        user.setSafe(isSafe);
                        // 限制的设备数
                        user.setLimitDeviceCount(deviceCount);
                        // 设置是否为新注册用户
                        user.userInfo.setNewReg(isNewReg);
                        // 设置用户是否实名
                        user.userInfo.setIdentified(isIdentify);
                        // 设置用户是否阻止反诈限制
                        user.userInfo.setAbusePrevented(isAdult);
                        // 设置用户区域
                        user.userInfo.setUserRegion(region);
                        // 设置用户ip地址
                        user.userInfo.setIp(ip);
                        // 剩余点数
                        user.userInfo.setRestPoint(restPoints);
                        if (!TextUtils.isEmpty(associatePhone)) {
                            user.userInfo.setAssociatePhone(associatePhone);
                        }
                        if (!TextUtils.isEmpty(associateEmail)) {
                            user.userInfo.setAssociateEmail(associateEmail);
                        }

                        // For a mobile login, the binding type named on the next line is dropped
                        // from the parsed set.
                        if (user.getLoginType() == LoginType.TYPE_MOBILE_LOGIN)
                            boundLoginTypes.remove(LoginType.TYPE_LILITH_LOGIN);

                        // Every known type is removed first, so the user's bindings end up exactly
                        // the set parsed from this reply.
                        for (LoginType loginType : LoginType.values()) {
                            user.userInfo.removeBoundLoginType(loginType);
                        }
                        user.userInfo.addBoundLoginTypes(boundLoginTypes);
                        user.userInfo.putUserExtra(tmpExtra);

                        // 登录策略可接管登录后的处理
                        final ThirdPartyLoginInfo finalThirdPartyInfo = thirdPartyInfo;
                        // These final copies go into the callback so a strategy can later finish
                        // the login with the same uid, token and region.
                        final String finalAccessToken = access_token;
                        final long finalUid = uid;
                        final String finalRegion = region;

                        BaseLoginStrategy loginStrategy = getStrategy();
                        LoginResultCallback callback = new LoginResultCallback(this, finalThirdPartyInfo, finalUid,
                                finalAccessToken, requestCode, requestParams, allInfo, finalRegion);
                        // When the strategy returns true, it owns the rest: finishLogin and
                        // redirectToRegion run only when it calls the callback. A null or
                        // collected strategy means no interception.
                        boolean intercepted =
                                loginStrategy != null && loginStrategy.executeAfterLogin(user, allInfo, callback);
                        if (!intercepted) {
                            // finishLogin runs before redirectToRegion, so the success event is
                            // dispatched before the region broadcast.
                            finishLogin(user, uid, access_token, finalThirdPartyInfo, requestCode, requestParams, allInfo);
                            redirectToRegion(region);
                        }
                    } else {//登录渠道正常，但用户id解析错误

                        dispatchEvent(requestCode, false, -1, requestParams, allInfo);
                    }
                } else {
                    dispatchEvent(requestCode, false, -1, requestParams, allInfo);
                }
            } else {// 请求登录失败的情况

                handleLoginFailure(requestCode, errorCode, requestParams, extras, allInfo);
            }
        }
    }

    /**
     * Completes a successful login in a fixed order: clear the strategy reference, set the session
     * user, save to the account database, save extras and third-party info, notify managers,
     * report register or login, then dispatch success with code 0. It is called directly from
     * handleResponse or from LoginResultCallback after a strategy intercepted.
     */
    void finishLogin(
            final User user,
            long uid,
            String access_token,
            ThirdPartyLoginInfo finalThirdPartyInfo,
            int requestCode,
            Map<String, String> requestParams,
            JSONObject allInfo
    ) {
        // Once cleared, a later failure with no new login() call takes the plain dispatch path in
        // handleLoginFailure.
        if (strategyRef != null)
            strategyRef.clear();
        final UserSessionManager sessionManager =
                (UserSessionManager) SdkRuntime.getInstance().getManager(0);
        sessionManager.setUser(user);

        AccountDatabaseHelper dbHelper =
                (AccountDatabaseHelper) SdkRuntime.getInstance().getDBHelper(0);
        // 第三方登录成功时uid大于0，并且access_token不为空
        if (uid > 0 && !TextUtils.isEmpty(access_token)) {
            // With both uid and access_token present, the account is saved as a platform account
            // carrying them. Otherwise only the User is saved.
            SessionInfo mSessionInfo = new SessionInfo(user);
            mSessionInfo.setTimestamp(uid);
            mSessionInfo.setToken(access_token);
            dbHelper.savePlatformAccount(mSessionInfo);
        } else {
            dbHelper.saveUser(user);
        }

        // 将扩展参数保存到数据库
        Map<String, String> tmpExtra = user.userInfo.getUserExtra();
        if (tmpExtra != null && !tmpExtra.isEmpty()) {
            dbHelper.saveExtras(user, tmpExtra, true);
        }

        // 需要保存当前用户的第三方登录信息
        if (finalThirdPartyInfo != null) {
            dbHelper.saveThirdParty(finalThirdPartyInfo, true);
        }

        // 登录成功后通知各manager
        final ManagerCenter managerCenter = SdkRuntime.getInstance().getManagerCenter();
        final Collection<BaseManager> managers1 = managerCenter.getManagers();
        // Managers are invoked by method name, and null entries are skipped. Every doAfterLogin
        // call finishes before any reConsumePurchased call.
        for (BaseManager manager : managers1) {
            if (manager != null)
                manager.invoke("doAfterLogin");
        }
        final Collection<BaseManager> managers = managerCenter.getPayManagers();
        for (BaseManager manager : managers) {
            if (manager != null)
                manager.invoke("reConsumePurchased");
        }
        final boolean isNewRegistered = user.userInfo.isNewReg();
        // A new registration reports a register event instead of a login event, never both.
        if (isNewRegistered) {
            SdkRuntime.getInstance().getReporterCenter().dispatchRegister();
        } else {
            SdkRuntime.getInstance().getReporterCenter().dispatchLogin();
        }
        // 派发登录结果
        dispatchEvent(requestCode, true, 0, requestParams, allInfo);
    }

    /**
     * Broadcasts a region change. A null or empty region does nothing; otherwise an intent whose
     * action is the SDK package name carries type 7 and the region.
     */
    void redirectToRegion(String region) {
        if (TextUtils.isEmpty(region)) {
            return;
        }
        final Intent intent = new Intent(
                ActionRegistry.ExtraKeys.getSdkPackageName(SdkRuntime.getInstance().getContext()));
        intent.putExtra("type", 7);
        intent.putExtra("region", region);
        SdkRuntime.getInstance().sendBroadcast(intent);
    }

    /**
     * Decides how a failed login is surfaced. UI appears only with a live strategy whose activity
     * exists and is not finishing: error 150 posts the activation dialog task, and a reply whose
     * error object has error_code posts an error dialog, both without dispatching failure. Every
     * other path logs and dispatches failure with the original errorCode.
     */
    private void handleLoginFailure(int requestCode, final int errorCode,
                                    final Map<String, String> requestParams,
                                    final Bundle extras,
                                    final JSONObject allInfo) {
        if (strategyRef != null) {
            BaseLoginStrategy strategy = strategyRef.get();
            if (strategy != null) {
                final Activity activity = strategy.getActivity();
                if (activity != null && !activity.isFinishing()) {
                    // 激活码错误时弹出激活码弹窗
                    if (errorCode == 150) {
                        // Posted to the main looper so the toast and dialog are created on the UI
                        // thread, whatever thread delivered the response.
                        new Handler(Looper.getMainLooper()).post(new ActivityMismatchDialogTask(this, activity, requestParams, requestCode, extras));
                        return;

                    }
                    if (allInfo == null) {
                        LogUtils.re(TAG, "login failed, errCode = " + errorCode +
                                ", allInfo -->" + allInfo);
                        dispatchEvent(requestCode, false, errorCode, requestParams, allInfo);
                        return;
                    }
                    JSONObject error = null;
                    try {
                        // The error field is read as a string and parsed again as JSON. A missing
                        // key or bad JSON leaves error null and falls through to a plain failure.
                        error = new JSONObject(allInfo.getString("error"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // 没有错误码
                    if (error == null || error.isNull("error_code")) {
                        LogUtils.re(TAG, "login failed, errCode = " + errorCode +
                                ", allInfo -->" + allInfo);
                        dispatchEvent(requestCode, false, errorCode, requestParams, allInfo);
                        return;
                    }
                    try {

                        // On a missing url, or any other exception below, the error is logged
                        // and the failure event is dispatched.
                        final String url = allInfo.getString("url");
                        final int error_code = error.getInt("error_code");
                        final boolean isForeign = SdkRuntime.getInstance().isForeign();
                        final String tip;
                        // Error code 1001 shows the server's own message. Any other code shows a
                        // packaged string resource.
                        if (error_code == 1001) {
                            tip = error.getString("message");
                        } else {
                            tip = ResourceUtil.resolveStringResource(activity, isForeign,
                                    "lilith_sdk_never_register_from_china",
                                    "lilith_sdk_never_register_from_china");
                        }
                        // The dialog's button opens url and finishes the activity. No failure
                        // event is dispatched on this path.
                        new Handler(Looper.getMainLooper()).post(new ShowLoginErrorTask(this, activity, tip, url));

                    } catch (Exception e) {
                        Log.e("CommonWidgetUtils", "error = " + e.getMessage());
                        e.printStackTrace();
                        dispatchEvent(requestCode, false, errorCode, requestParams, allInfo);
                    }
                    // Reached after posting the error dialog or dispatching from the catch block,
                    // so the generic dispatch below does not also run.
                    return;
                }
            }
        }

        // Reached when there is no strategy, it was collected or cleared, or its activity is null
        // or finishing.
        LogUtils.re(TAG, "login failed, errCode = " + errorCode +
                ", allInfo -->" + allInfo);
        dispatchEvent(requestCode, false, errorCode, requestParams, allInfo);
    }

    /**
     * Returns null both before the first login() call and after the referent is collected or
     * cleared.
     */
    private BaseLoginStrategy getStrategy() {
        if (strategyRef == null) return null;
        return strategyRef.get();
    }
}
