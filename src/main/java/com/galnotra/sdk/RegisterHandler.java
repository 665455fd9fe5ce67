/*
 * Sends the account registration request (code 2) and sets up the session from the reply.
 * register() builds base fields, language, auth type, user name, a hashed password and any stored
 * activation code, then hands them to device-info collection, whose RegisterRetryTask sends the
 * request. A successful reply with a token and a positive app_uid becomes a new-registration User
 * kept in the session, database and preferences; managers are then notified, success is dispatched
 * and the region is broadcast. Failures either post the activation task for error 150 or dispatch
 * a failure event.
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

import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.common.util.LogUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterHandler extends BaseProtoHandler {

    private static final String TAG = "RegisterHandler";

    /**
     * 发送注册请求
     */
    public void register(String username, String password,
                         LoginType type) {
        // Returns silently when either value is empty: no request is sent and no event is
        // dispatched.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            return;
        }

        final Map<String, String> params = new HashMap<>();
        SdkRuntime.getInstance().fillBaseParams(params);

        // 多语言的问题
        int language =
                ActionRegistry.LocaleCodes.languageIndex(AppUtils.getAppLocale(SdkRuntime.getInstance().getContext()));
        params.put("lang", "" + language);

        // 登录平台类型
        params.put("auth_type", (type == null ? -1 : type.getAuthType()) + "");

        params.put("player_id", username);

        // The pass field holds a hash of the password with a fixed suffix appended, not the
        // password itself.
        String pass_tmp = password + "PassHandler";
        pass_tmp = CryptoUtils.hash(pass_tmp);

        params.put("pass", pass_tmp);

        // handleResponse reads user_name and type from its extras, while auth_type goes in the
        // params.
        final Bundle extras = new Bundle();
        extras.putString("user_name", username);
        extras.putString("type", (type != null ? type.getLoginType() : -1) + "");

        // 读取激活码
        UserSessionManager manager =
                (UserSessionManager) SdkRuntime.getInstance().getManager(0);
        if (manager.hasExtra("activate_code")) {
            String code = manager.getExtra("activate_code");
            // An empty stored code is skipped, as in login().
            if (!TextUtils.isEmpty(code))
                params.put("activation_code", code);
        }

        // 采集设备信息
        DeviceInfoHelper.collectDeviceInfo(params, SdkRuntime.getInstance().getContext(),
                new RegisterRetryTask(this, params, extras));
    }


    @Override
    protected void handleResponse(int requestCode, Map<String, String> requestParams,
                                  Bundle extras, boolean successful, int errorCode, JSONObject allInfo) {

        // 注册
        if (requestCode == 2) {
            // Only request code 2 is handled here.
            if (successful) {
                if (allInfo != null && requestParams != null) {
                    long appUid = allInfo.optLong("app_uid");
                    long uid = allInfo.optLong("uid");
                    String app_token = allInfo.optString("app_token");
                    String region = allInfo.optString("region");
                    String access_token = allInfo.optString("access_token");
                    // A non-empty app_token and a positive app_uid are required. Otherwise failure
                    // -1 is dispatched without the reply body.
                    if (!TextUtils.isEmpty(app_token) && appUid > 0) {
                        String playerName = null;
                        int type = -1, authType = -1;
                        if (extras != null) {
                            if (extras.containsKey("user_name")) {
                                playerName = extras.getString("user_name");
                            }
                            if (extras.containsKey("type"))
                                type = Integer.parseInt(extras.getString("type"));
                        }
                        // auth_type comes only from the request params and type only from the
                        // extras. A missing value becomes -1.
                        authType = requestParams.containsKey("auth_type") ? Integer.parseInt(requestParams.get("auth_type")) : -1;

                        boolean isSafe = true;
                        int deviceCount = 0;
                        if (allInfo.has("charge_limit")) {
                            JSONObject limit = allInfo.optJSONObject("charge_limit");
                            // Same rule as login: a missing is_safe or a value of 0 means safe.
                            isSafe = !limit.has("is_safe") || limit.optInt("is_safe", 0) == 0;
                            if (limit.has("limit_devices")) {
                                deviceCount = limit.optInt("limit_devices");
                            }
                        }

                        User user = new User(appUid, app_token, LoginType.parseValue(type, authType));
                        user.setName(playerName); // 玩家名称
                        user.setSafe(isSafe); // 是否需要安全认证
                        user.setLimitDeviceCount(deviceCount); // 限制的设备数
                        // Always marked new, unlike login, which reads is_reg from the reply.
                        user.userInfo.setNewReg(true);
                        user.userInfo.setUserRegion(region);
                        // 注册之后设置sessionInfo
                        UserSessionManager sessionManager =
                                (UserSessionManager) SdkRuntime.getInstance().getManager(0);
                        // 记录本地对象
                        sessionManager.setUser(user);
                        AccountDatabaseHelper dbHelper =
                                (AccountDatabaseHelper) SdkRuntime.getInstance().getDBHelper(0);
                        // Saved only with a positive uid and a non-empty access_token. Otherwise
                        // nothing is written to the account database here, unlike finishLogin,
                        // which falls back to saveUser.
                        if (uid > 0 && !TextUtils.isEmpty(access_token)) {
                            SessionInfo mSessionInfo = new SessionInfo(user);
                            mSessionInfo.setTimestamp(uid);
                            mSessionInfo.setToken(access_token);
                            dbHelper.savePlatformAccount(mSessionInfo);
                        }

                        // 记录最后登录的平台账号ID
                        SharedPreferences sharedPref =
                                SdkRuntime.getInstance().getSharedPreferences(ActionRegistry.PrefKeys.lastLoginAccountKey,
                                        Context.MODE_PRIVATE);
                        if (sharedPref != null) {
                            sharedPref.edit().putLong("last_login_ID", appUid).commit();
                        }

                        // 注册成功后通知各manager
                        final ManagerCenter managerCenter = SdkRuntime.getInstance().getManagerCenter();
                        // Same manager notifications as finishLogin, but no register or login
                        // report goes to the reporter center.
                        final Collection<BaseManager> managers1 = managerCenter.getManagers();
                        for (BaseManager _manager : managers1) {
                            if (_manager != null)
                                _manager.invoke("doAfterLogin");
                        }
                        final Collection<BaseManager> managers = managerCenter.getPayManagers();
                        for (BaseManager _manager : managers) {
                            if (_manager != null)
                                _manager.invoke("reConsumePurchased");
                        }
                        // 派发注册结果
                        dispatchEvent(requestCode, true, 0, requestParams, allInfo);
                        // The region broadcast follows the success event.
                        redirectToRegion(region);
                    } else {
                        dispatchEvent(requestCode, false, -1, requestParams);
                    }
                } else {
                    dispatchEvent(requestCode, false, -1, requestParams);
                }
            } else {
                // 请求注册失败的情况
                handleRegisterFailure(requestCode, errorCode, requestParams, extras, allInfo);
            }
        }
    }

    /**
     * Same broadcast as LoginHandler.redirectToRegion: skipped for an empty region, otherwise type
     * 7 plus the region under the SDK package action.
     */
    private void redirectToRegion(String region) {
        if (TextUtils.isEmpty(region)) {
            return;
        }
        final Intent intent = new Intent(
                ActionRegistry.ExtraKeys.getSdkPackageName(SdkRuntime.getInstance().getContext()));
        intent.putExtra("type", 7);
        intent.putExtra("region", region);
        SdkRuntime.getInstance().sendBroadcast(intent);
    }

    private void handleRegisterFailure(int requestCode, final int errorCode,
                                       final Map<String, String> requestParams,
                                       final Bundle extras,
                                       final JSONObject allInfo) {
        // The activity comes from the status center's top entry rather than from a login strategy.
        final Activity activity = SdkRuntime.getInstance().getStatusCenter().top();
        // 激活码错误时弹出激活码弹窗
        if (activity != null && !activity.isFinishing()) {
            // Error 150 with a live activity posts the activation task to the main thread and
            // returns without dispatching. Everything else logs and dispatches failure.
            if (errorCode == 150) {
                new Handler(Looper.getMainLooper()).post(new ActivationErrorTask(this, activity, requestParams, requestCode, extras));
                return;
            }
        }

        LogUtils.re(TAG, "register failed, errCode = " + errorCode);
        dispatchEvent(requestCode, false, errorCode, requestParams, allInfo);
    }
}
