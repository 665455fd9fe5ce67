package com.galnotra.sdk;

import com.galnotra.sdk.common.util.LogUtils;
import com.galnotra.sdk.special.uiless.UILessAutoLoginActivity;

import java.util.Map;

import org.json.JSONObject;

/**
 * UILessAutoLoginActivity的绑定结果回调处理
 *
 */
public class UILessAutoLoginCallback extends AccountObserver {

    final UILessAutoLoginActivity activity;

    public UILessAutoLoginCallback(UILessAutoLoginActivity activity) {
        this.activity = activity;
    }

    /**
     * Any success moves the activity on, and the response data is not read.
     */
    @Override
    protected void onSuccessWithData(int reqCode, Map<String, String> params, JSONObject data) {
        LogUtils.d("UILessAutoLoginActivity", "Bind success...");
        UILessAutoLoginActivity.sendAuthSuccess(this.activity);
    }

    @Override
    protected void onFailureWithData(int reqCode, Map<String, String> params, JSONObject data) {
        // The value logged as errCode is the request code, and the failure is sent without it.
        LogUtils.d("UILessAutoLoginActivity", "Bind failed, errCode = " + reqCode);
        UILessAutoLoginActivity.sendAuthFailure(this.activity);
    }
}
