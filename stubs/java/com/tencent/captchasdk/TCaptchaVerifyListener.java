package com.tencent.captchasdk;

import org.json.JSONObject;

/**
 * Stand-in for the Tencent Cloud captcha SDK's result listener (the vendor AAR is not served by a
 * public registry). The result carries "ret" (0 = verified, with "ticket" and "randstr").
 */
public interface TCaptchaVerifyListener {
    void onVerifyCallback(JSONObject result);
}
