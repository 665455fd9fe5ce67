/*
 * Static checks for the account forms. Each validator hands the actual test to ResourceUtil and
 * shows a toast only when the test fails and a non-null Activity is given. Text watchers pass null
 * to get a silent yes or no, while click handlers pass the activity so the failure is explained.
 * showNetworkError maps response error codes to toasts for the response handlers.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

public class InputValidator {

    public static boolean validatePlayerId(Activity activity, CharSequence
            playerId) {
        // The ternary avoids calling toString on null, so a null id reaches
        // ResourceUtil.isValidPassword as null.
        String id = (playerId == null) ? null :
                playerId.toString();
        boolean result = ResourceUtil.isValidPassword(id);
        if (!result && activity != null) {
            // The special characters are joined in the order ResourceUtil.specialChars yields them
            // and fill the third format argument, after the limits "6" and "16".
            StringBuilder specialChars = new StringBuilder();
            for (Character chr : ResourceUtil.specialChars) {
                specialChars.append(chr);
            }
            ToastHelper.makeText(activity, activity.getString(
                    R.string.lilith_sdk_abroad_err_player_id_char, "6",
                    "16",
                    specialChars.toString()),
                    Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    public static boolean validatePassword(Activity activity, CharSequence
            password) {
        boolean result = ResourceUtil.isValidUsername(password);
        if (!result && activity != null) {
            ToastHelper.makeText(activity, activity.getString(
                    R.string.lilith_sdk_abroad_err_password_char, "6",
                    "16"),
                    Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    public static boolean validateVerifyCode(Activity activity, CharSequence
            verifyCode) {
        boolean result = ResourceUtil.isSixDigitCode(verifyCode);
        if (!result && activity != null) {
            ToastHelper.makeText(activity, activity.getString(
                    R.string.lilith_sdk_abroad_err_verify_code_format,
                    6),
                    Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    public static boolean checkProtocolAgreed(Activity activity, boolean
            protocolChecked) {
        if (!protocolChecked && activity != null) {
            ToastHelper.makeTextRes(activity,
                    R.string.lilith_sdk_abroad_err_protocol,
                    Toast.LENGTH_SHORT).show();
        }
        // The flag is returned unchanged, so this method only adds the toast for the unchecked
        // case.
        return protocolChecked;
    }

    public static final void showNetworkError(Context context, int errorCode) {
        if (context == null) {
            return;
        }
        String errText = null;
        // Example: 150 and -2 get their own strings, while 500 falls to the default and produces
        // the connection message with "500".
        switch (errorCode) {
            case 150:
                errText = context.getString(
                        R.string.lilith_sdk_abroad_err_acti_not_correct);
                break;
            case -2:
                errText = context
                        .getString(R.string.lilith_sdk_abroad_err_network);
                break;
            // 0 and 100 leave errText null, so no toast is shown for them.
            case 0:
            case 100:
                break;
            default:
                // Unknown codes show the generic connection message; the code goes with it as its
                // format argument.
                errText = context.getString(
                        R.string.lilith_sdk_abroad_err_connection,
                        "" + errorCode);
                break;
        }
        if (!TextUtils.isEmpty(errText)) {
            ToastHelper.makeText(context, errText, Toast.LENGTH_SHORT)
                    .show();
        }
    }
}
