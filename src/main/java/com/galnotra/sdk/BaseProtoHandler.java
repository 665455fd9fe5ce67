/*
 * Base class for handlers that send form requests by command number and receive parsed JSON.
 * sendRequest looks up the command's URL in ActionRegistry.ApiConstants.REQUEST_URLS and posts a
 * RequestTask to the SDK's request thread. That task gives the HTTPS engine a ResponseCallback,
 * which maps every outcome to onProtoResponse and then to the subclass's handleResponse.
 */
package com.galnotra.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.common.util.LogUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * HTTP请求处理器基类.
 */
public abstract class BaseProtoHandler {
    private static final String TAG = "BaseProtoHandler";

    /**
     * Inner rather than static so it can call onProtoResponse and showError on its handler;
     * RequestTask creates it with owner.new.
     */
    class ResponseCallback implements HttpRequestEngine.ResponseCallback {
        private int requestCmd;
        private Map<String, String> requestParams;

        ResponseCallback(int cmd, Map<String, String> requestParams) {
            this.requestCmd = cmd;
            this.requestParams = requestParams;
        }

        @Override
        public void onSuccess(int what, String data, Bundle extras) {
            HttpRequestEngine.ApiResponse res = HttpRequestEngine.ApiResponse.parse(data);

            // Failure codes are -1 for a body that cannot be parsed, -2 for a transport error
            // (onError), and the server's own code for an API failure; success always reports 0.
            if (res == null) {
                onProtoResponse(requestCmd, requestParams, extras, false, -1, null);
            } else if (!res.isSuccess()) {
                // The toast for a server error is shown before the subclass handles the response.
                showError(res.getCode(), res.getMessage());
                onProtoResponse(requestCmd, requestParams, extras, false, res.getCode(), res.getJson());
            } else {
                onProtoResponse(requestCmd, requestParams, extras, true, 0, res.getJson());
            }
        }

        @Override
        public void onError(int what, Exception e, Bundle extras) {
            onProtoResponse(requestCmd, requestParams, extras, false, -2, null);
        }
    }

    protected BaseProtoHandler() {
    }

    protected final void sendRequest(int cmd, Map<String, String> params) {
        String url = ActionRegistry.ApiConstants.REQUEST_URLS.get(cmd);
        sendRequestToUrl(cmd, url, params, null);
    }

    protected final void sendRequestWithExtras(int cmd, Map<String, String> params, Bundle extras) {
        String url = ActionRegistry.ApiConstants.REQUEST_URLS.get(cmd);
        sendRequestToUrl(cmd, url, params, extras);
    }

    protected final void sendRequestToUrl(final int cmd, final String url, final Map<String, String> params, final Bundle extras) {
        // An unknown command or an empty URL drops the request silently, so no callback runs and
        // no event is dispatched.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        SdkRuntime.getInstance().getThreadManager().getRequestHandler().post(new RequestTask(this, url, params, extras, cmd));

    }
    
    protected final void dispatchEvent(int resultCode, Object...args) {
        SdkRuntime.getInstance().dispatchEvent(resultCode, args);
    }

    protected abstract void handleResponse(int cmd, Map<String, String> requestParams, Bundle requestExtras, boolean success, int code, JSONObject json);
    
    protected void showError(int errCode, String errMsg) {
        ResourceUtil.showToastForCode(errCode, errMsg, SdkRuntime.getInstance().getContext());
    }

    /**
     * Synchronized on the handler instance, so one handler processes one response at a time even
     * if callbacks arrive on different threads.
     */
    protected final synchronized void onProtoResponse(int cmd, Map<String, String> requestParams, Bundle requestExtras, boolean success, int code, JSONObject json) {
        LogUtils.d(TAG, "https request received, cmd = " + cmd + ", bSuccess = " + success
                + ", errCode = " + code);
        handleResponse(cmd, requestParams, requestExtras, success, code, json);
    }
}
