/*
 * Shows a captcha dialog over an activity and hands its verdict to a caller-supplied callback
 * through CaptchaVerifyAdapter, which reads the callback field. One instance is shared
 * process-wide. Each getInstance call replaces its activity, so the dialog opens over the activity
 * passed most recently.
 */
package com.galnotra.sdk;

import android.app.Activity;

import com.tencent.captchasdk.TCaptchaDialog;
import com.tencent.captchasdk.TCaptchaVerifyListener;

public class CaptchaManager {
    private static CaptchaManager instance;
    private static String captchaAppId = "YOUR_CAPTCHA_APP_ID";
    private TCaptchaDialog dialog;
    private Activity activity;

    private CaptchaManager(Activity activity) {
        this.activity = activity;
    }

    public static CaptchaManager getInstance(Activity activity) {
        if (instance == null) {
            synchronized (CaptchaManager.class) {
                if (instance == null) {
                    instance = new CaptchaManager(activity);
                }
            }
        }
        // This runs on every call, not only on creation, so a later activity replaces the earlier
        // one.
        instance.activity = activity;
        return instance;
    }

    /**
     * Package-private so the adapter can read it. It is set just before the dialog is shown, and a
     * new startVerify replaces it.
     */
    CaptchaCallback callback;
    private TCaptchaVerifyListener verifyListener = new CaptchaVerifyAdapter(this);

    public void startVerify(CaptchaCallback callback) {
        dialog = null;
        // Each call builds a fresh dialog bound to the current activity. Back and outside touches
        // are disabled, so the dialog ends only through the verify listener.
        dialog = new TCaptchaDialog(activity, captchaAppId, verifyListener,"");
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        if (dialog != null && verifyListener != null) {
            this.callback = callback;
            dialog.show();
        }
    }

    public interface CaptchaCallback {
        void onSuccess(String ticket, String randStr);
        void onDismiss();
    }
}
