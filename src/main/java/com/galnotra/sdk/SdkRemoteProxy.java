/*
 * Binder-side implementation of the remote service interface: each incoming call becomes work on
 * the SdkRuntime singleton, such as the user session manager, the report center, the managers or
 * the writable config. Calls that need the network start a thread or executor task, whose callback
 * later answers through sendResult. sendResult wraps data and errMsg into one
 * RemoteCallback.onResult call. Lifecycle reporting tasks are posted to the main looper, several
 * interface methods throw the SDK exception, and subclasses supply handleIntent.
 */
package com.galnotra.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.galnotra.sdk.base.BaseActivity;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.model.UserInfo;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.exception.LilithSDKException;
import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.common.util.DeviceUtils;
import com.galnotra.sdk.common.util.LogUtils;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK的跨进程调用实现
 */
public abstract class SdkRemoteProxy extends RemoteService.RemoteServiceStub {

    private static final String TAG = "SDKRemoteProxy";
    /**
     * Held weakly so the proxy does not keep the Context alive. It stays null if the constructor
     * got a null context, and getContext handles that.
     */
    private WeakReference<Context> contextRef;

    public SdkRemoteProxy(Context context) {
        if (context == null) {
            return;
        }
        this.contextRef = new WeakReference<>(context);
    }

    protected Context getContext() {
        if (contextRef == null) {
            return null;
        }
        return contextRef.get();
    }

    /**
     * Result path shared by the request callbacks. data is copied first and errMsg written after,
     * so a non-empty rt overrides any errMsg in data; sendResult(l, false, 4, "No user logged in",
     * null) calls onResult(false, 4, {errMsg}). A null listener drops the result, and a
     * RemoteException is only logged, so worker threads never see it.
     */
    public final void sendResult(RemoteCallback listener, boolean isSuccess, int rc, String rt,
                                 Bundle data) {
        if (listener == null) {
            return;
        }
        Bundle resultBundle = new Bundle();
        if (data != null) {
            resultBundle.putAll(data);
        }
        if (!TextUtils.isEmpty(rt)) {
            resultBundle.putString("errMsg", rt);
        }
        try {
            listener.onResult(isSuccess, rc, resultBundle);
        } catch (RemoteException e) {
            LogUtils.w(TAG, "warning:", e);
        }
    }

    /**
     * Builds the same bundle as sendResult, but a RemoteException from the listener propagates to
     * the caller.
     */
    protected final void sendResultOrThrow(RemoteCallback listener, boolean isSuccess,
                                           int rc, String rt, Bundle data)
        throws RemoteException {
        if (listener == null) {
            return;
        }
        Bundle resultBundle = new Bundle();
        if (data != null) {
            resultBundle.putAll(data);
        }
        if (!TextUtils.isEmpty(rt)) {
            resultBundle.putString("errMsg", rt);
        }
        listener.onResult(isSuccess, rc, resultBundle);
    }

    @Override
    public void setTimestamp(long base) {
        SdkRuntime.getInstance().runOnMainDelayed(base);
    }

    @Override
    public void setConfig(Bundle config) {
        SdkRuntime.getInstance().addOuterConfig(config);
    }

    /**
     * An empty language leaves the locale as it is, and a missing country becomes "", so ("zh",
     * null) sets Locale("zh", "").
     */
    @Override
    public void putString(String language, String countryCode) {
        if (TextUtils.isEmpty(language)) {
            return;
        }
        BaseActivity.setLocale(new Locale(language, TextUtils.isEmpty(countryCode) ? ""
            : countryCode));
    }

    @Override
    public void setMode(int code) {
        BaseActivity.setDefaultOrientation(code);
    }

    @Override
    public void removeKey(String notifyUrl) {
        if (TextUtils.isEmpty(notifyUrl)) {
            return;
        }
        // 0: 用户会话管理器
        UserSessionManager userSessionManager =
            (UserSessionManager) SdkRuntime.getInstance().getManager(0);
        // Stored as a session extra under "notify_url"; an empty URL is ignored rather than
        // clearing a stored one.
        userSessionManager.putExtra("notify_url", notifyUrl);
    }

    /**
     * Always returns a Bundle, which holds the User under "User" only while someone is logged in.
     */
    @Override
    public Bundle getInfo() {
        UserSessionManager userSessionManager =
            (UserSessionManager) SdkRuntime.getInstance().getManager(0);
        User user = userSessionManager.getUser();
        Bundle resultBundle = new Bundle();
        if (user != null) {
            resultBundle.putSerializable("User", user);
        }
        return resultBundle;
    }

    /**
     * Unlike getInfo, this returns null when no user is logged in. Otherwise it builds a UserInfo
     * from the session user, adds the extras the account database helper holds for that user, and
     * returns it under "UserInfo".
     */
    @Override
    public Bundle getStatus() {
        UserSessionManager userSessionManager =
            (UserSessionManager) SdkRuntime.getInstance().getManager(0);
        User user = userSessionManager.getUser();
        if (user == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        UserInfo brief = UserInfo.from(user.userInfo);
        AccountDatabaseHelper helper = (AccountDatabaseHelper) SdkRuntime.getInstance()
            .getDBHelper(0);
        brief.putUserExtra(helper.getExtras(user));
        bundle.putSerializable("UserInfo", brief);
        return bundle;
    }

    /**
     * Returns the logged-in user's new-registration flag, or false when there is no user.
     */
    @Override
    public boolean isReady() {
        UserSessionManager userSessionManager =
            (UserSessionManager) SdkRuntime.getInstance().getManager(0);
        User user = userSessionManager.getUser();
        if (user == null) {
            return false;
        }
        return user.userInfo.isNewReg();
    }

    @Override
    public void reset() {
        SharedPreferences sp =
            SdkRuntime.getInstance().getSharedPreferences(ActionRegistry.PrefKeys.lastLoginAccountKey,
                0);
        if (sp != null) {
            // commit writes synchronously on the calling binder thread, so the last login ID is
            // gone before reset returns.
            sp.edit().remove("last_login_ID").commit();
        }
    }

    /**
     * Forwards straight to the report center; setArrayWithId does the same for one reporter id
     * plus a session id.
     */
    @Override
    public void setStringArray(String id, String value, String[] extras) {
        ReportCenter reporterCenter = SdkRuntime.getInstance().getReporterCenter();
        reporterCenter.reportEvent(id, value, extras);
    }

    @Override
    public void setArrayWithId(int id, String sessionId, String value, String[] extras) {
        ReportCenter reporterCenter = SdkRuntime.getInstance().getReporterCenter();
        reporterCenter.reportEventTo(id, sessionId, value, extras);
    }

    /**
     * From stop down to setTag, each method makes one ReportCenter call with 1 as its first
     * argument and passes the caller's values after it unchanged.
     */
    @Override
    public void stop() {
        ReportCenter reporterCenter = SdkRuntime.getInstance().getReporterCenter();
        reporterCenter.initReporter(1);
    }

    @Override
    public void pause() {
        ReportCenter reporterCenter = SdkRuntime.getInstance().getReporterCenter();
        reporterCenter.getReporterVersion(1);
    }

    @Override
    public void setName(int level, String applicationId) {
        ReportCenter reporterCenter = SdkRuntime.getInstance().getReporterCenter();
        reporterCenter.reportBeginLogin(1, level, applicationId);
    }

    @Override
    public void configure(int level, String text, String sessionId, boolean exclusive) {
        ReportCenter reporterCenter = SdkRuntime.getInstance().getReporterCenter();
        reporterCenter.reportEndLogin(1, level, text, sessionId, exclusive);
    }

    @Override
    public void configureRemote(String text, int level, String sessionId, String state,
                                boolean exclusive) {
        ReportCenter reporterCenter = SdkRuntime.getInstance().getReporterCenter();
        reporterCenter.reportDownload(1, text, level, sessionId, state, exclusive);
    }

    @Override
    public void resume() {
        ReportCenter reporterCenter = SdkRuntime.getInstance().getReporterCenter();
        reporterCenter.dispatchPaySuccess(1);
    }

    @Override
    public void start2() {
        ReportCenter reporterCenter = SdkRuntime.getInstance().getReporterCenter();
        reporterCenter.dispatchPayFailed(1);
    }

    @Override
    public void release() {
        ReportCenter reporterCenter = SdkRuntime.getInstance().getReporterCenter();
        reporterCenter.dispatchPrePay(1);
    }

    @Override
    public void setTag(String serverId) {
        ReportCenter reporterCenter = SdkRuntime.getInstance().getReporterCenter();
        reporterCenter.dispatchErrorLog(1, serverId);
    }

    /**
     * value reaches the report center as the event's revenue; reportEventWithId sends the same
     * event through one reporter id.
     */
    @Override
    public void reportEvent(String category, String action, String label, double value,
                            String[] extras) {
        ReportCenter reporterCenter = SdkRuntime.getInstance().getReporterCenter();
        reporterCenter.reportEventWithRevenue(category, action, label, value, extras);
    }

    @Override
    public void reportEventWithId(int id, String category, String action, String label,
                                  double value, String[] extras) {
        ReportCenter reporterCenter = SdkRuntime.getInstance().getReporterCenter();
        reporterCenter.dispatchWithRevenue(id, category, action, label, value, extras);
    }

    /**
     * Dispatches event 102 with argument 1 first. Then, for every non-null manager, it resets the
     * worker and, while a user is logged in, refreshes unhandled purchases; the user is re-read
     * for each manager.
     */
    @Override
    public void updateConfig(Bundle config) {
        SdkRuntime.getInstance().dispatchEvent(102, new Object[]{1});
        UserSessionManager userSessionManager =
            (UserSessionManager) SdkRuntime.getInstance().getManager(0);
        List<BaseManager> managers =
            SdkRuntime.getInstance().getManagerCenter().getManagers();
        for (BaseManager manager : managers) {
            if (manager != null) {
                manager.invoke("resetWorker");
                if (userSessionManager.getUser() != null) {
                    manager.invoke("refreshUnHandledPurchase");
                }
            }
        }
    }

    /**
     * Does the same reset and purchase refresh as updateConfig, but only for manager 1 and without
     * dispatching an event.
     */
    @Override
    public void destroy() {
        UserSessionManager userSessionManager =
            (UserSessionManager) SdkRuntime.getInstance().getManager(0);
        BaseManager manager =
            SdkRuntime.getInstance().getManager(1);
        if (manager != null) {
            manager.invoke("resetWorker");
            if (userSessionManager.getUser() != null) {
                manager.invoke("refreshUnHandledPurchase");
            }
        }
    }

    /**
     * Event 102 is dispatched with 1 from updateConfig and 4 here. The posted tasks use 2 after
     * the resume report and 3 after the pause, new-intent and exit reports.
     */
    @Override
    public void applyConfig(Bundle config) {
        SdkRuntime.getInstance().dispatchEvent(102, new Object[]{4});
    }

    /**
     * These four methods return to the binder caller at once and run their task later on the main
     * thread. sendBundle reports a resume, saveBundle a pause, loadBundle hands the "intent"
     * parcelable over as a new intent, and sendRequest reports an exit.
     */
    @Override
    public void sendBundle(Bundle intentData) {
        new Handler(Looper.getMainLooper()).post(new LoginSuccessTask(this, intentData));
    }

    @Override
    public void saveBundle(Bundle intentData) {
        new Handler(Looper.getMainLooper()).post(new LogoutTask(this, intentData));
    }

    @Override
    public void loadBundle(Bundle intentData) {
        new Handler(Looper.getMainLooper()).post(new PayTask(this, intentData));
    }

    @Override
    public void sendRequest(Bundle intentData) {
        new Handler(Looper.getMainLooper()).post(new ExitTask(this, intentData));
    }

    @Override
    public void scheduleEvent(long time, String key, Bundle data) {
        // data must not be null. Only a Throwable stored under "ex" is logged as a crash with the
        // given time and key; anything else is dropped.
        Object obj = data.getSerializable("ex");
        if (obj instanceof Throwable) {
            LogUtils.crash(time, key, (Throwable) obj);
        }
    }

    /**
     * Each concrete proxy must handle intents itself; handleIntentDefault does nothing.
     */
    public abstract void handleIntent(Intent intent);

    public void handleIntentDefault(Intent intent) {}

    /**
     * Converts extra into a JSONObject of strings before logging it with key and data. Entries
     * with a null key or value are skipped and values go through toString, so {"lvl": 3, null:
     * "x"} becomes {"lvl":"3"}. A null or empty map still logs an empty object.
     */
    @Override
    public void putMap(String key, String data, Map extra) {
        JSONObject map = new JSONObject();
        if (extra != null && !extra.isEmpty()) {
            Iterator iterator = extra.keySet().iterator();
            while (iterator.hasNext()) {
                Object k = iterator.next();
                if (k != null && extra.get(k) != null) {
                    try {
                        map.put(k.toString(), extra.get(k).toString());
                    } catch (JSONException e) {
                        LogUtils.w(TAG, "warning:", e);
                    }
                }
            }
        }
        LogUtils.re(key, data, map);
    }

    @Override
    public void setPriority(int resId) {
        // A positive resource id is stored for the login background; zero or a negative id removes
        // the stored key.
        if (resId > 0) {
            SdkRuntime.getInstance().getWritableConfig()
                .putInt("lilith_sdk_login_bg_res_id", resId);
        } else {
            SdkRuntime.getInstance().getWritableConfig()
                .remove("lilith_sdk_login_bg_res_id");
        }
    }

    @Override
    public void setRange(int reqId, int feeType) {
        SdkRuntime.getInstance().requestPoolInfo(reqId, feeType);
    }

    /**
     * Starts a quick-login reset. No user gives rc 4 and a user without the quick login type gives
     * rc 5, both answered at once. Otherwise the user's uid and token are put before the runtime's
     * base params, and ResetQuickLoginThread sends them; its callback answers with 0, -1, -2 or
     * the server's code.
     */
    @Override
    public void releaseCallback(final RemoteCallback listener) {
        Map params = new HashMap();
        UserSessionManager userSessionManager =
            (UserSessionManager) SdkRuntime.getInstance().getManager(0);
        User user = userSessionManager.getUser();
        if (user == null) {
            sendResult(listener, false, 4, "No user logged in", null);
            return;
        }
        if (!user.userInfo.containsLoginType(LoginType.TYPE_QUICK_LOGIN)) {
            sendResult(listener, false, 5, "Incorrect login type", null);
            return;
        }
        params.put("app_uid", "" + user.getAppUid());
        params.put("app_token", user.getAppToken());

        SdkRuntime.getInstance().fillBaseParams(params);
        new ResetQuickLoginThread(this, listener, params).start();
    }

    /**
     * Collects unhandled transactions from every manager. A manager returning null or anything
     * other than a List adds nothing.
     */
    @Override
    public List getItems() {
        List purchases = new ArrayList();
        List<BaseManager> managers =
            SdkRuntime.getInstance().getManagerCenter().getManagers();
        for (BaseManager manager : managers) {
            if (manager != null) {
                Object obj = manager.invoke("getUnHandledTransactions");
                if (obj != null && obj instanceof List) {
                    purchases.addAll((List) obj);
                }
            }
        }
        return purchases;
    }

    /**
     * Calling this throws the SDK's runtime exception. registerListeners, bindCallback,
     * startWithCallback, addCallback, registerListener, isConnected, removeCallback,
     * unregisterListener, subscribe, unsubscribe and setPairs do the same.
     */
    @Override
    public boolean hasPermission(String permission) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * Needs a positive action and non-empty url, path and extra; data is not checked. Valid input
     * only queues an EmptyRequestTask on the executor and returns, and only invalid input gets a
     * callback, rc -1 with "Invalid parameter".
     */
    @Override
    public void request(int action, String url, String path, String data, String extra,
                        RemoteCallback listener) {
        if (action > 0 && !TextUtils.isEmpty(url) && !TextUtils.isEmpty(path)
                && !TextUtils.isEmpty(extra)) {
            SdkRuntime.getInstance().getThreadManager().getExecutor()
                .execute(new EmptyRequestTask(this));
            return;
        }
        sendResult(listener, false, -1, "Invalid parameter", null);
    }

    /**
     * Builds the verification request. No user gives rc 4; otherwise the uid, the app id and the
     * action and batch_time strings from params go into the form, so params must not be null.
     * action 1 selects the register request in the verification thread and any other value the
     * validate one. The caller's params bundle goes along so that a successful validation returns
     * it.
     */
    @Override
    public void performAction(int action, Bundle params,
                              RemoteCallback listener) {
        UserSessionManager userSessionManager = (UserSessionManager) SdkRuntime.getInstance()
            .getManager(0);
        User user = userSessionManager.getUser();
        if (user == null) {
            sendResult(listener, false, 4, "No user infor", null);
            return;
        }

        Map reqParams = new HashMap();
        reqParams.put("app_uid", user.getAppUid() + "");
        reqParams.put("app_id", AppUtils
            .getConfigValue(SdkRuntime.getInstance().getContext(), "lilith_sdk_app_id", null));
        reqParams.put("action", params.getString("action"));
        reqParams.put("batch_time", params.getString("batch_time"));
        // 2: 极验二次校验
        if (action == 2) {
            reqParams.put("geetest_challenge", params.getString("geetest_challenge"));
            reqParams.put("geetest_validate", params.getString("geetest_validate"));
            reqParams.put("geetest_seccode", params.getString("geetest_seccode"));
        }
        new GeetestThread(this, action, listener, reqParams, params).start();
    }

    /**
     * Spends points, with checks in this order: no user gives rc 4, an amount above the cached
     * balance gives rc -50, and a non-positive amount or empty desc gives rc -44. With a balance
     * of 100, an amount of 150 fails with -50, while 0 passes the balance check and fails with
     * -44. Requests that pass go out through ConsumePointsTask, and ConsumePointsCallback later
     * stores the server's remaining balance.
     */
    @Override
    public void requestWith(int itemValue, String desc, final RemoteCallback listener) {
        UserSessionManager userSessionManager = (UserSessionManager) SdkRuntime.getInstance()
            .getManager(0);
        User user = userSessionManager.getUser();
        if (user == null) {
            sendResult(listener, false, 4, "No user infor", null);
            return;
        }

        if (itemValue > user.userInfo.getRestPoint()) {
            sendResult(listener, false, -50, "not enough for pay", null);
            return;
        }

        Map params = new HashMap();
        if (itemValue <= 0 || TextUtils.isEmpty(desc)) {
            sendResult(listener, false, -44, "Invalid parameter", null);
            return;
        }
        params.put("app_uid", user.getAppUid() + "");
        params.put("app_token", user.getAppToken());
        params.put("app_id",
            AppUtils.getConfigValue(SdkRuntime.getInstance().getContext(), "lilith_sdk_app_id",
                null));
        params.put("device_id1",
            DeviceUtils.getGoogleAdId(SdkRuntime.getInstance().getContext()));
        // device_id2 is sent only when an Android ID is available, while device_id1 is put even if
        // the ad ID lookup returns null.
        String androidId = DeviceUtils.getAndroidId(SdkRuntime.getInstance().getContext());
        if (!TextUtils.isEmpty(androidId)) {
            params.put("device_id2", androidId);
        }
        params.put("plat_type", "1");
        params.put("context", desc);
        params.put("amount", itemValue + "");

        SdkRuntime.getInstance().getThreadManager().getExecutor()
            .execute(new ConsumePointsTask(this, listener, params));
    }

    /**
     * Returns 1 when the event recorder handles the KeyEvent stored under "key_event", and 0
     * otherwise, including for a null Bundle or a missing key.
     */
    @Override
    public long queryLong(int keyCode, Bundle event) {
        if (event != null && event.containsKey("key_event")) {
            KeyEvent keyEvent = event.getParcelable("key_event");
            boolean handled =
                    SdkRuntime.getInstance().getEventRecorder().onInputEvent(1L,
                            keyEvent, keyCode);
            return handled ? 1 : 0;
        }
        return 0;
    }

    /**
     * Adds one more URL for the diagnoser; the value under "url" must be a java.net.URL, and a
     * Bundle without that key is ignored.
     */
    @Override
    public void notifyBundle(Bundle intentData) {
        if (intentData != null && intentData.containsKey("url")) {
            SdkRuntime.getInstance().getDiagnoser()
                .addExtraUrl((URL) intentData.getSerializable("url"));
        }
    }

    @Override
    public boolean isActive() {
        // Runs the whole diagnosis on this binder thread and returns whether the report was sent.
        return SdkRuntime.getInstance().getDiagnoser().sendDiagnose();
    }

    @Override
    public void registerListeners(String[] eventsParams, RemoteCallback listener) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    @Override
    public void bindCallback(String text, int index, RemoteCallback listener) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    @Override
    public void startWithCallback(Bundle extra, RemoteCallback listener)
        throws RemoteException {
        throw new LilithSDKException("Invalid method invocation...");
    }

    @Override
    public void addCallback(RemoteCallback onStatusListener) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * Registers the listener with the runtime and returns the token string the runtime gives for
     * it.
     */
    @Override
    public String fetchToken(RemoteCallback listener) {
        return SdkRuntime.getInstance().registerCallback(listener);
    }

    @Override
    public void registerListener(String event, RemoteCallback listener) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    @Override
    public boolean isConnected() {
        throw new LilithSDKException("Invalid method invocation...");
    }

    @Override
    public void removeCallback(RemoteCallback onStatusListener) throws RemoteException {
        throw new LilithSDKException("Invalid method invocation...");
    }

    @Override
    public void unregisterListener(String event, RemoteCallback listener) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    @Override
    public void subscribe(String token, String event, int id, RemoteCallback listener) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    @Override
    public void unsubscribe(String token, int id, RemoteCallback listener) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    @Override
    public void setPairs(String[] tabList, String[] positionList) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    @Override
    public void flush() {
        SdkRuntime.getInstance().getStatusCenter().finishAll();
    }
}
