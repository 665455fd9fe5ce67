/*
 * Handles the outcome of the verify-code send request, code 21, for FindPassByEmailActivity and
 * ignores other request codes. Success is only logged, and failure becomes a toast.
 */
package com.galnotra.sdk;

import android.text.TextUtils;
import android.widget.Toast;

import com.galnotra.sdk.abroad.activity.FindPassByEmailActivity;
import com.galnotra.sdk.common.util.LogUtils;

import java.util.Map;

public class FindPassVerifyResponseHandler extends RangeObserver {

    final FindPassByEmailActivity activity;

    public FindPassVerifyResponseHandler(FindPassByEmailActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onSuccess(int requestCode, int errorCode,
                             Map<String, String> reqParams) {
        if (requestCode == 21) {
            LogUtils.d("FindPassByEmailActivity", "send verify success");
        }
    }

    @Override
    protected void onFailure(int requestCode, int errCode,
                             Map<String, String> reqParams) {
        if (requestCode == 21) {
            LogUtils.d("FindPassByEmailActivity", "send verify failed, " +
                    "errcode = " + errCode);
            String errText = null;
            // Codes 101 and 122 both show the user-not-found string. Any other code is passed to
            // showNetworkError, which toasts on its own and leaves errText null, so no second
            // toast follows. Example: errCode 122 gives the user-not-found toast.
            switch (errCode) {
                case 101:
                case 122:
                    errText = activity.getString(
                            R.string.lilith_sdk_abroad_err_user_not_found);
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
