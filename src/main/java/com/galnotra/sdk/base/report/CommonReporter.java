/*
 * Forwards every reporting call to the shared LogManager instance, either unchanged or, for
 * generic events, reshaped into a list of values plus an immediate flag. Revenue reports and both
 * process-creation hooks do nothing here.
 */
package com.galnotra.sdk.base.report;

import android.text.TextUtils;

import com.galnotra.sdk.BaseReporter;
import com.galnotra.sdk.logger.LogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CommonReporter extends BaseReporter {

    @Override
    public void onCreateInSdkProcess() {}

    @Override
    public void onCreateInMainProcess() {}

    /**
     * 按照给定的各种参数上报事件
     *
     * @param event  上报的事件名称
     * @param token  事件类型标识，为 "immediate" 时立即上报
     * @param params 随该事件上报的参数
     */
    @Override
    public void report(String event, String token, Map<String, String> params) {
        // Events without a name are dropped before params is read.
        if (TextUtils.isEmpty(event)) return;
        // Only event_value1 to event_value5 are sent, in that order. Absent keys are skipped
        // rather than filled, so later values shift forward: params holding event_value1="a" and
        // event_value3="c" yield ["a", "c"]. Presence is tested with containsKey, so a key mapped
        // to null still adds a null entry.
        List<String> eventValues = new ArrayList<>();
        if (params.containsKey("event_value1")) {
            eventValues.add(params.get("event_value1"));
        }
        if (params.containsKey("event_value2")) {
            eventValues.add(params.get("event_value2"));
        }
        if (params.containsKey("event_value3")) {
            eventValues.add(params.get("event_value3"));
        }
        if (params.containsKey("event_value4")) {
            eventValues.add(params.get("event_value4"));
        }
        if (params.containsKey("event_value5")) {
            eventValues.add(params.get("event_value5"));
        }
        // Only the exact token "immediate" sets the third argument to true; any other token,
        // including null, gives false.
        LogManager.getInstance().report(event, eventValues, "immediate".equals(token));
    }

    @Override
    public void reportWithRevenue(String event, String token, String currency,
                                  double value, Map<String, String> params) {

    }

    @Override
    public void reportInit() {
        LogManager.getInstance().reportInit();
    }

    @Override
    public void reportGetVersion() {
        LogManager.getInstance().reportGetVersion();
    }

    @Override
    public void reportBeginLogin(int loginMode, String loginType) {
        LogManager.getInstance().reportBeginLogin(loginMode, loginType);
    }

    @Override
    public void reportEndLogin(int loginMode, String loginType, String tag,
                               boolean isSuccess) {
        // The tag argument is not passed on.
        LogManager.getInstance().reportEndLogin(loginMode, loginType, isSuccess);
    }

    @Override
    public void reportDownload(String url, int type, String destPath,
                               String openType, boolean isAsync) {
        LogManager.getInstance().reportDownload(url, type, destPath, openType, isAsync);
    }

    @Override
    public void reportPrePay() {
        LogManager.getInstance().reportPrePay();
    }

    @Override
    public void reportPaySuccess() {
        LogManager.getInstance().reportPaySuccess();
    }

    @Override
    public void reportPayFailed() {
        LogManager.getInstance().reportPayFailed();
    }

    @Override
    public void reportErrorLog(String errorLog) {
        LogManager.getInstance().reportErrorLog(errorLog);
    }
}
