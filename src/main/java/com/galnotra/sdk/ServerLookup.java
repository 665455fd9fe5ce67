/*
 * Works out which server type a player belongs to and reports the outcome through a
 * LookupCallback. Auto-login reads a local record count from the account database and sets the
 * server type from it, without any network call. Other login types post an HTTP lookup on the
 * request handler. Its reply is then handled by LookupSuccessTask or LookupFailureTask, and
 * results reach onResult through the callback executor.
 */
package com.galnotra.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

class ServerLookup {
    private static final String TAG = "ServerLookUpModel";

    /**
     * params holds the parameters that were sent, so both the success path and the error path can
     * report them back.
     */
    abstract static class LookupCallback implements HttpRequestEngine.ResponseCallback {
        Map<String, String> params;

        protected abstract void onResult(boolean success, int errCode, Map<String, String> params);

        void setParams(Map<String, String> map) {
            params = map;
        }

        @Override
        public void onSuccess(int requestCode, String response, Bundle extras) {
            SdkRuntime.getInstance().getThreadManager().getCallbackExecutor().execute(new LookupSuccessTask(this, response));
        }

        @Override
        public void onError(int requestCode, Exception e, Bundle extras) {
            SdkRuntime.getInstance().getThreadManager().getCallbackExecutor().execute(new LookupFailureTask(this));
        }
    }

    static void lookupServer(String playerId, LoginType loginType, Bundle bundle, LookupCallback callback) {
        // An empty player id, a null login type or TYPE_NONE fails at once with -1.
        if (!(TextUtils.isEmpty(playerId) || loginType == null || loginType == LoginType.TYPE_NONE)) {
            if (loginType == LoginType.TYPE_AUTO_LOGIN) {
                AccountDatabaseHelper dbHelper = (AccountDatabaseHelper) SdkRuntime.getInstance().getDBHelper(0);
                long uid = 0;
                try {
                    // A player id that is not a number leaves uid at 0, so records are counted for
                    // uid 0.
                    uid = Long.parseLong(playerId);
                } catch (NumberFormatException ex) {
                    LogUtils.w(TAG, "warning:", ex);
                }
                // The record count is used as the server type, and setServerType's result decides
                // between success (code 0) and failure (-1).
                if (ActionRegistry.ApiConstants.setServerType(dbHelper.countRecords(uid))) {
                    notifyLookup(callback, true, 0, null);
                } else {
                    notifyLookup(callback, false, -1, null);
                }
                return;
            }
            Map params = new HashMap();
            SdkRuntime.getInstance().fillBaseParams(params);
            params.put("player_id", playerId);
            // The login type is sent as a decimal string; auth_type is added the same way, but
            // only when it is not -1.
            params.put("type", new StringBuilder().append(loginType.getLoginType()).append("").toString());
            if (loginType.getAuthType() != -1) {
                params.put("auth_type", new StringBuilder().append(loginType.getAuthType()).append("").toString());
            }
            // The network call runs on the request handler's thread, not on the caller's.
            SdkRuntime.getInstance().getThreadManager().getRequestHandler().post(new LookupRequestTask(callback, params));
        } else {
            notifyLookup(callback, false, -1, null);
        }
    }

    private static void notifyLookup(LookupCallback callback, boolean success, int code, Map<String, String> map) {
        // A null callback drops the result; otherwise onResult runs on the callback executor.
        if (callback != null) {
            SdkRuntime.getInstance().getThreadManager().getCallbackExecutor().execute(new LookupResultTask(callback, success, code, map));
        }
    }
}
