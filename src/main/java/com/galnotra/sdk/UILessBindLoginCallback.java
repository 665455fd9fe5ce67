package com.galnotra.sdk;

import com.galnotra.sdk.common.util.LogUtils;
import com.galnotra.sdk.special.uiless.UILessBindActivity;

import java.util.Map;

import org.json.JSONObject;

/**
 *
 * 登录成功/失败之后的处理中心
 *
 */
public class UILessBindLoginCallback extends LoginObserver {

    final UILessBindActivity activity;

    public UILessBindLoginCallback(UILessBindActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onSuccess(int reqCode, Map<String, String> userInfo, JSONObject data) {
        LogUtils.d("UILessBindActivity", "Login success...");
        // A successful login sends the user result for the activity that owns this callback.
        UILessBindActivity.sendUserResultFor(this.activity);
    }

    @Override
    protected void onFailure(int reqCode, Map<String, String> userInfo, JSONObject data) {
        LogUtils.d("UILessBindActivity", "onLoginFail, errCode=" + reqCode);
        // The failure carries the activity's login type together with the request code.
        UILessBindActivity.sendFailureResultFor(
                this.activity, UILessBindActivity.getLoginType(activity),
                reqCode
        );
    }
}
