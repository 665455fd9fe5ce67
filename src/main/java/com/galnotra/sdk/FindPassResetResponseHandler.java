/*
 * Reacts to the result of a password reset request for FindPassByEmailActivity and ignores every
 * request code other than 4. Both outcomes first close the activity's loading dialog if it is
 * showing. Success then shows a confirmation toast and schedules ResetPassSuccessRunnable. Failure
 * turns the error code into a toast.
 */
package com.galnotra.sdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.galnotra.sdk.abroad.activity.FindPassByEmailActivity;
import com.galnotra.sdk.common.util.LogUtils;

import java.util.Map;

public class FindPassResetResponseHandler extends StatusObserver {
    final FindPassByEmailActivity activity;

    public FindPassResetResponseHandler(FindPassByEmailActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onSuccess(int requestCode, int errCode,
                             Map<String, String> reqParams) {
        if (requestCode == 4) {
            // The getter is called again for each use, and a null dialog skips the dismiss.
            if (FindPassByEmailActivity.getLoadingDialog(activity) != null && FindPassByEmailActivity.getLoadingDialog(activity)
                    .isShowing()) {
                FindPassByEmailActivity.getLoadingDialog(activity)
                        .dismiss();
            }
            ToastHelper
                    .makeTextRes(activity, R.string
                            .lilith_sdk_abroad_notice_reset_pass_success,
                            Toast.LENGTH_SHORT)
                    .show();
            // The runnable is posted to the main looper and runs 2000 ms later, after the success
            // toast has been shown.
            new Handler(Looper.getMainLooper()).postDelayed(new ResetPassSuccessRunnable(this),
                    2000L);
        }
    }

    @Override
    protected void onFailure(int requestCode, int errCode,
                             Map<String, String> reqParams) {
        if (requestCode == 4) {
            if (FindPassByEmailActivity.getLoadingDialog(activity) != null && FindPassByEmailActivity.getLoadingDialog(activity)
                    .isShowing()) {
                FindPassByEmailActivity.getLoadingDialog(activity)
                        .dismiss();
            }
            LogUtils.d("FindPassByEmailActivity", "reset pass failed, " +
                    "errcode = " + errCode);
            String errText = null;
            // Codes 101 and 116 each map to their own string. Any other code goes to
            // showNetworkError, which shows its own toast (or none for 0 and 100) and leaves
            // errText null, so the check below never adds a second toast.
            switch (errCode) {
                case 101:
                    errText = activity.getString(
                            R.string.lilith_sdk_abroad_err_user_not_found);
                    break;
                case 116:
                    errText = activity.getString(
                            R.string.lilith_sdk_abroad_err_verify_code);
                    break;
                default:
                    InputValidator.showNetworkError(activity, errCode);
                    break;
            }
            if (!TextUtils.isEmpty(errText)) {
                ToastHelper.makeText(activity, errText,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

}
