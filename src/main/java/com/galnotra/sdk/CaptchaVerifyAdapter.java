/*
 * Translates the captcha listener's JSON result into CaptchaManager's callback. A ret of 0 gives
 * onSuccess with the ticket and randstr fields, defaulting to empty strings. Any other value,
 * including a missing ret read as -1, gives onDismiss. Depends on startVerify having set the
 * callback first.
 */
package com.galnotra.sdk;

import com.tencent.captchasdk.TCaptchaVerifyListener;

import org.json.JSONObject;

class CaptchaVerifyAdapter implements TCaptchaVerifyListener {
    final CaptchaManager manager;

    CaptchaVerifyAdapter(CaptchaManager manager) {
        this.manager = manager;
    }

    @Override
    public void onVerifyCallback(JSONObject result) {
        int resultCode = result.optInt("ret", -1);
        if (resultCode == 0) {
              String ticket = result.optString("ticket", "");
              String randstr = result.optString("randstr", "");
              manager.callback.onSuccess(ticket, randstr);
        }else if(resultCode == -1001) {
              manager.callback.onDismiss();
        }else {
              manager.callback.onDismiss();
        }
    }
}
