package com.tencent.captchasdk;

import android.app.Dialog;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Tencent Cloud captcha dialog (the vendor AAR is not served by a public
 * registry). The real dialog loads the captcha page from Tencent's servers; with no captcha
 * service here, showing it answers the listener at once with ret -1001 (captcha not available)
 * and closes, so the caller goes on as if the user dismissed it.
 */
public class TCaptchaDialog extends Dialog {
    public static final int RET_UNAVAILABLE = -1001;

    private final String appId;
    private final TCaptchaVerifyListener listener;

    public TCaptchaDialog(Context context, String appId, TCaptchaVerifyListener listener, String bizState) {
        super(context);
        this.appId = appId;
        this.listener = listener;
    }

    @Override
    public void show() {
        super.show();
        JSONObject result = new JSONObject();
        try {
            result.put("ret", RET_UNAVAILABLE);
            result.put("appid", appId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dismiss();
        if (listener != null) {
            listener.onVerifyCallback(result);
        }
    }
}
