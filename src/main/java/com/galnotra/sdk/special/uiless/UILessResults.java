/*
 * Builds and sends the single broadcast through which the UI-less activities report a result,
 * addressed by an action from ActionRegistry and limited to the app's own package. A success adds
 * the current user's uid, token and login type when a user is held. A failure adds the given login
 * type and error code. The type constants tell the receiver a login (3) from a bind (4).
 */
package com.galnotra.sdk.special.uiless;

import android.app.Activity;
import android.content.Intent;

import com.galnotra.sdk.ActionRegistry;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.UserSessionManager;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.LoginType;

/**
 * The result broadcasts of the UI-less screens, in the form LilithSDK's receiver reads: type 3 login,
 * type 4 bind; a success carries the current user, a failure the login type and error code.
 */
final class UILessResults {
    static final int TYPE_LOGIN = 3;
    static final int TYPE_BIND = 4;

    private UILessResults() {
    }

    static void send(Activity activity, int type, boolean success, LoginType loginType, int errCode) {
        Intent intent = new Intent(ActionRegistry.ExtraKeys.getSdkPackageName(activity));
        // setPackage restricts delivery to receivers in the host app's own package.
        intent.setPackage(activity.getPackageName());
        intent.putExtra("type", type);
        intent.putExtra("success", success);
        if (success) {
            User user = ((UserSessionManager) SdkRuntime.getInstance().getManager(0)).getUser();
            if (user != null) {
                intent.putExtra("uid", user.getAppUid());
                intent.putExtra("token", user.getAppToken());
                intent.putExtra("login_type", user.getLoginType());
            }
        } else {
            intent.putExtra("login_type", loginType);
            // LilithSDK's receiver reads a failure's code under this key
            intent.putExtra("", errCode);
        }
        activity.sendBroadcast(intent);
    }
}
