/*
 * Sends account-binding requests and applies their results to the current session. bindPlayer and
 * bindLoginType fill a parameter map with the current user's app_uid and app_token. bindPlayer
 * goes through bindDefault and sends type 3, and bindLoginType sends type 6. On a successful
 * response, handleResponse builds a new User from the response, carries state over from the
 * session manager's previous user, installs it, and writes it to the account database before
 * dispatching the event. If no user is logged in, the request methods call handleResponse
 * themselves with status false and code -3, so listeners still get a failure event.
 */
package com.galnotra.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BindHandler extends BaseProtoHandler {
    private static final String TAG = "BindHandler";

    public BindHandler() {
    }

    @Override
    protected void handleResponse(final int type,
            final Map<String, String> params, Bundle extraInfo,
            final boolean status, final int errorCode,
            final JSONObject jsonObject) {
        // Type 3 and type 6 match the codes sent by bindDefault and bindLoginType; any other type
        // is ignored without dispatching an event.
        switch (type) {
            // bind request
            case 3:
                if (status) {
                    // A success status with no body or no params still counts as a failure with
                    // code -1, because every later step reads both.
                    if (jsonObject == null || params == null) {
                        dispatchEvent(type, false, -1, params);
                        return;
                    }

                    long appUid = jsonObject.optLong("app_uid");
                    String appToken = jsonObject.optString("app_token");
                    String boundId = null;
                    long t = 0;
                    String at = null;
                    // uid and access_token are read only when present, so t stays 0 and at stays
                    // null otherwise; that later chooses saveUser over savePlatformAccount.
                    if (jsonObject.has("uid"))
                        t = jsonObject.optLong("uid");
                    if (jsonObject.has("access_token"))
                        at = jsonObject.optString("access_token");
                    if (jsonObject.has("player_id"))
                        boundId = jsonObject.optString("player_id");

                    // The server must return a positive app_uid and a non-empty app_token; an
                    // app_uid of 0 or a blank token fails with -1 even though status was true.
                    if (TextUtils.isEmpty(appToken) || appUid <= 0) {
                        dispatchEvent(type, false, -1, params);
                        return;
                    }
                    // A missing "type" or "auth_type" key leaves -1 for LoginType.parseValue; a
                    // non-numeric value makes Integer.parseInt throw NumberFormatException.
                    int loginType = -1;
                    int authType = -1;
                    // fill user object
                    if (params.containsKey("type"))
                        loginType = Integer.parseInt(params
                                .get("type"));
                    if (params.containsKey("auth_type"))
                        authType = Integer.parseInt(params
                                .get("auth_type"));
                    LoginType lt = LoginType.parseValue(loginType, authType);
                    Map<String, String> bindInfo = new HashMap<String, String>();
                    // player_id from the response is stored under bound_id only when the response
                    // carried it, so bindInfo may be empty.
                    if (boundId != null)
                        bindInfo.put("bound_id", boundId);
                    User user = new User(appUid, appToken, lt, bindInfo);
                    // extra info
                    Bundle extras = new Bundle();
                    String nickName = null;
                    ThirdPartyLoginInfo tp = null;
                    // bindPlayer puts the player id under user_name, so that id becomes the
                    // nickname unless caller extras replaced it.
                    if (extraInfo != null) {
                        if (extraInfo.containsKey("user_name")) {
                            nickName = extraInfo.getString("user_name");
                        }
                        // Third-party info is recorded only when both the open id and its access
                        // token were supplied.
                        if (extraInfo.containsKey("third_party_open_id")
                                && extraInfo.containsKey("third_party_access_token")) {
                            // third party login
                            tp = new ThirdPartyLoginInfo(appUid, lt, extraInfo.getString("third_party_open_id"), extraInfo.getString("third_party_access_token"));
                        }
                        if (extraInfo.containsKey("user_extra")) {
                            Bundle uExtra = extraInfo.getBundle("user_extra");
                            if (uExtra != null && !uExtra.isEmpty()) {
                                extras.putAll(uExtra);
                            }
                        }
                    }

                    user.setName(nickName);
                    UserSessionManager mgr = (UserSessionManager) SdkRuntime
                            .getInstance().getManager(0);
                    User preUser = mgr.getUser();
                    // The User built from the response lacks session state, so the safe flag,
                    // device limit, bound logins, ip and identified flag are copied from the user
                    // it replaces.
                    if (preUser != null) {
                        user.setSafe(preUser.isSafe());
                        user.setLimitDeviceCount(preUser.getLimitDeviceCount());
                        // add bound logins info
                        user.userInfo.addBoundLoginTypes(preUser.userInfo.getBoundInfoMap());
                        // add server ip info
                        user.userInfo.setIp(preUser.userInfo.getIp());
                        user.userInfo.setIdentified(preUser.userInfo.isIdentified());
                    }
                    // The user_extra bundle is added after the carry-over, and this user becomes
                    // current before any database write.
                    user.userInfo.putUserExtra(extras);
                    mgr.setUser(user);

                    // try save to db
                    AccountDatabaseHelper helper = (AccountDatabaseHelper) SdkRuntime.getInstance()
                            .getDBHelper(0);
                    // For example, a response with uid 1500 and a non-empty access_token saves a
                    // SessionInfo stamped 1500 through savePlatformAccount; if uid is absent or 0,
                    // only saveUser runs.
                    if (t > 0 && !TextUtils.isEmpty(at)) {
                        SessionInfo session = new SessionInfo(user);
                        session.setTimestamp(t);
                        session.setToken(at);
                        helper.savePlatformAccount(session);
                    } else {
                        helper.saveUser(user);
                    }

                    // Extras and third-party data are saved in their own calls after the account
                    // row, and only when there is something to save.
                    Map<String, String> m = user.userInfo.getUserExtra();
                    if ( m != null && !m.isEmpty()) {
                        helper.saveExtras(user, m, true);
                    }
                    if (tp != null) {
                        helper.saveThirdParty(tp, true);
                    }

                    // The bound app_uid is recorded as last_login_ID; commit() writes it
                    // synchronously before the event is dispatched.
                    SharedPreferences sp =
                            SdkRuntime.getInstance().getSharedPreferences(ActionRegistry.PrefKeys.lastLoginAccountKey, Context.MODE_PRIVATE);
                    if (sp != null)
                        sp.edit().putLong("last_login_ID", appUid).commit();

                    // Unlike the type 6 success path, this event also carries the response body.
                    dispatchEvent(type, true, 0, params, jsonObject);
                } else {
                    // This branch also handles the -3 failure raised locally by bindPlayer, in
                    // which case jsonObject is null.
                    LogUtils.re(TAG, "bind failed . errorInfo-->" + jsonObject);
                    dispatchEvent(type, false, errorCode, params, jsonObject);
                }
                break;
            // bind by login type request
            case 6:
                if (status) {
                    if (jsonObject == null || params == null) {
                        dispatchEvent(type, false, -1, params);
                        return;
                    }

                    // The same checks as type 3 apply: status with a null body, a missing
                    // app_token or an app_uid of 0 or less fails with -1.
                    long appUid = jsonObject.optLong("app_uid");
                    String appToken = jsonObject.optString("app_token");
                    long t = 0;
                    String at = null;
                    if (jsonObject.has("uid"))
                        t = jsonObject.optLong("uid");
                    if (jsonObject.has("access_token"))
                        at = jsonObject.optString("access_token");

                    if (TextUtils.isEmpty(appToken) || appUid <= 0) {
                        dispatchEvent(type, false, -1, params);
                        return;
                    }
                    int loginType = -1;
                    int authType = -1;
                    // fill user object
                    if (params.containsKey("type"))
                        loginType = Integer.parseInt(params
                                .get("type"));
                    if (params.containsKey("auth_type"))
                        authType = Integer.parseInt(params
                                .get("auth_type"));
                    LoginType lt = LoginType.parseValue(loginType, authType);
                    // No bindInfo is passed here; only bound login types and user extras are
                    // copied from the previous user.
                    User user = new User(appUid, appToken, lt);

                    UserSessionManager mgr = (UserSessionManager) SdkRuntime
                            .getInstance().getManager(0);
                    User preUser = mgr.getUser();
                    if (preUser != null) {
                        // add bound logins info
                        user.userInfo.addBoundLoginTypes(preUser.userInfo.getBoundInfoMap());

                        user.userInfo.putUserExtra(preUser.userInfo.getUserExtra());
                    }
                    // The login type is removed from the same User object that was just passed to
                    // setUser, and its third-party row is deleted after the account is saved.
                    mgr.setUser(user);
                    // remove this login type from the bound list
                    user.userInfo.removeBoundLoginType(lt);

                    // try save to db
                    AccountDatabaseHelper helper = (AccountDatabaseHelper) SdkRuntime.getInstance()
                            .getDBHelper(0);
                    if (t > 0 && !TextUtils.isEmpty(at)) {
                        SessionInfo session = new SessionInfo(user);
                        session.setTimestamp(t);
                        session.setToken(at);
                        helper.savePlatformAccount(session);
                    } else {
                        helper.saveUser(user);
                    }
                    // delete bound login info
                    helper.deleteThirdParty(user.getAppUid(), lt);

                    dispatchEvent(type, true, 0, params);
                } else {

                    // The failure event here omits the response body.
                    dispatchEvent(type, false, errorCode, params);
                }
                break;

            default:
                break;
        }
    }

    // default => bind
    public void bindDefault(Map<String, String> params, Bundle args) {
        // Base params go in first, so caller params with the same key replace them.
        Map<String, String> pars = new HashMap<String, String>();
        SdkRuntime.getInstance().fillBaseParams(pars);
        if (params != null)
            pars.putAll(params);
        sendRequestWithExtras(3, pars, args);
    }

    // bind player no
    public void bindPlayer(String playerId, String pass, Bundle extras) {
        // An empty id or password returns without sending a request or dispatching any event.
        if (TextUtils.isEmpty(playerId) || TextUtils.isEmpty(pass)) {
            return;
        }
        Map<String, String> pars = new HashMap<String, String>();
        pars.put("player_id", playerId);
        // Only the digest of the password with a fixed suffix is sent; the raw password is not
        // placed in the map.
        pars.put("pass", CryptoUtils.digest(pass + "PassHandler"));
        pars.put("is_reg", "1");
        pars.put("type", String.valueOf(LoginType.TYPE_LILITH_LOGIN.getLoginType()));
        pars.put("auth_type", String.valueOf(LoginType.TYPE_LILITH_LOGIN.getAuthType()));
        UserSessionManager mgr = (UserSessionManager) SdkRuntime.getInstance().getManager(0);
        User user = mgr.getUser();
        // Without a logged-in user, the failure is reported through the type 3 failure branch with
        // error code -3.
        if (user == null) {
            // failed
            handleResponse(3, pars, extras, false, -3, null);
            return;
        }
        pars.put("app_uid", String.valueOf(user.getAppUid()));
        pars.put("app_token", user.getAppToken());
        // save user name
        Bundle args = new Bundle();
        // Caller extras are copied after user_name, so an extras entry named user_name overrides
        // the player id.
        args.putString("user_name", playerId);
        if (null != extras)
            args.putAll(extras);
        bindDefault(pars, args);
    }

    public void bindLoginType(LoginType loginType, Bundle extras) {
        // A null login type returns silently, with no event.
        if (loginType == null)
            return;
        Map<String, String> params = new HashMap<String, String>();
        params.put("type",
                String.valueOf(loginType.getLoginType()));
        params.put("auth_type",
                String.valueOf(loginType.getAuthType()));
        SdkRuntime.getInstance().fillBaseParams(params);
        UserSessionManager mgr = (UserSessionManager) SdkRuntime.getInstance()
                .getManager(0);
        User user = mgr.getUser();
        if (user != null) {
            params.put("app_uid",
                    String.valueOf(user.getAppUid()));
            params.put("app_token", user.getAppToken());
            sendRequestWithExtras(6,
                    params, extras);
            return;
        }

        // No logged-in user: the type 6 failure branch dispatches error -3.
        handleResponse(6, params, extras,
                false, -3, null);
    }
}
