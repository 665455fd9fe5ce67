/*
 * startPolling launches at most one VoucherPollThread at a time, using the volatile polling flag.
 * That thread calls queryVoucher, which retries itself every ten seconds under this object's
 * monitor. The thread clears retryCount and polling once the exception ends the loop. A changed
 * balance is stored on the user and broadcast.
 */
package com.galnotra.sdk;

import android.content.Intent;

import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Polls the point balance until it changes, the retry cap is passed, the user signs out or the wait
 * is interrupted. Every ending is signalled by VoucherQueryException.
 */
public class PullGameVoucher implements Lifecycle {
    private static final String TAG = "PullGameVoucher";
    private static final int MAX_RETRY_COUNT = 10;
    /**
     * Shared with VoucherPollThread, which resets both when a poll ends; they are volatile so new
     * values are seen across threads.
     */
    volatile int retryCount;
    volatile boolean polling;

    @Override
    public void onCreate() {
        retryCount = 0;
        polling = false;
    }

    public void startPolling() {
        // Reset even when a poll is running, so a later call gives the current poll a full set of
        // retries again.
        retryCount = 0;
        if (!polling) {
            polling = true;
            new VoucherPollThread(this).start();
        }
    }

    final synchronized void queryVoucher() throws VoucherQueryException {
        // Counts 0 to 10 each make one query, so one poll sends at most 11 requests before ending
        // here.
        if (retryCount > MAX_RETRY_COUNT) {
            throw new VoucherQueryException();
        }
        LogUtils.i(TAG, "querying voucher, count = " + retryCount);
        SdkRuntime sdkRuntime = SdkRuntime.getInstance();
        UserSessionManager sessionManager = (UserSessionManager) sdkRuntime.getManager(0);
        User user = sessionManager.getUser();
        // Signed out: the poll ends, so a later startPolling starts a new one.
        if (user == null) {
            throw new VoucherQueryException();
        }
        int oldPoint = user.userInfo.getRestPoint();
        Map<String, String> params = new HashMap<>();
        SdkRuntime.getInstance().fillBaseParams(params);
        params.put("app_uid", user.getAppUid() + "");
        params.put("app_token", user.getAppToken());
        // 查询米点
        HttpRequestEngine.HttpResult result = SdkRuntime.getInstance().getHttpsEngine().requestDefaultHostSimple(
                "/api/sdk/pay/query_lilith_points", params);
        if (result != null && result.isSuccess()) {
            HttpRequestEngine.ApiResponse apiResponse = HttpRequestEngine.ApiResponse.parse(result.getBody());
            if (apiResponse != null && apiResponse.getJson() != null) {
                String restPointStr = apiResponse.getJson().optString("rest_points");
                String resultStr = apiResponse.getJson().optString("result");
                LogUtils.i(TAG, "voucher received, count = " + retryCount + ", point = " + restPointStr);
                if ("success".equals(resultStr)) {
                    int restPoint = 0;
                    try {
                        restPoint = Integer.parseInt(restPointStr);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    // An unparsable rest_points leaves restPoint at 0, which is then compared like
                    // any other value.
                    if (restPoint != oldPoint) {
                        user.userInfo.setRestPoint(restPoint);
                        // 发送米点变化的广播
                        sendVoucherBroadcast(restPoint);
                        // 直接退出
                        throw new VoucherQueryException();
                    }
                    // 重试
                }
            }
        }
        // 延迟
        try {
            // wait releases the monitor during the ten-second pause, and the recursive call below
            // adds one stack frame per retry, at most 11 deep.
            wait(10000);
        } catch (InterruptedException e) {
            throw new VoucherQueryException(e);
        }
        // 累计加1
        retryCount++;
        queryVoucher();
    }

    /**
     * The action comes from the SDK package name via ActionRegistry, and price carries the new
     * balance.
     */
    void sendVoucherBroadcast(int price) {
        Intent intent = new Intent(ActionRegistry.ExtraKeys.getSdkPackageName(SdkRuntime.getInstance().getContext()));
        intent.putExtra("type", 11);
        intent.putExtra("price", price);
        SdkRuntime.getInstance().sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
    }

    static class VoucherQueryException extends Exception {
        private VoucherQueryException() {
            super();
        }

        private VoucherQueryException(Throwable cause) {
            super(cause);
        }
    }
}
