/*
 * Runs the base auto-login flow inside the shared login layout and shows a connecting dialog
 * before each attempt. On success it broadcasts the session user's uid, token and login type to
 * this app's package and finishes. If no user is found after a reported success, or the login
 * fails, it falls back to LoginActivity. shouldAutoLogin can stop the automatic flow and open
 * ProtocolV2Activity instead, and only an OK result from that screen moves on to LoginActivity.
 */
package com.galnotra.sdk.abroad.activity;

import android.content.Intent;
import android.os.Bundle;

import com.galnotra.sdk.R;
import com.galnotra.sdk.LoadingDialog;
import com.galnotra.sdk.ActionRegistry;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.UserSessionManager;
import com.galnotra.sdk.base.activity.CommonAutoLoginActivity;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.util.AppUtils;

import java.util.Map;

/**
 * Auto login activity.
 */
public class AbroadAutoLoginActivity extends CommonAutoLoginActivity {

    /**
     * Request code used to recognise the protocol screen's result in onActivityResult.
     */
    private static final int REQUEST_PROTOCOL = 1000;
    /**
     * Dialog for the current attempt. beforeLogin replaces it, so any previous instance is
     * dismissed first and never left on screen.
     */
    private LoadingDialog loadingDialog2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lilith_sdk_abroad_activity_login);
    }

    @Override
    public void onLoginSuccess(Map<String, String> extraInfo) {
        super.onLoginSuccess(extraInfo);
        if (loadingDialog2 != null && loadingDialog2.isShowing()) {
            loadingDialog2.dismiss();
        }

        // The user is read from the session manager, not from extraInfo, and a null user here is
        // handled as a failure.
        UserSessionManager sessionManger = (UserSessionManager) SdkRuntime.getInstance().getManager(0);
        User loginuser = sessionManger.getUser();

        if (loginuser != null) {
            Intent intent = new Intent(ActionRegistry.ExtraKeys.getSdkPackageName(this));
            // setPackage limits delivery to receivers inside this app.
            intent.setPackage(getPackageName());
            intent.putExtra("type", 3);
            intent.putExtra("uid", loginuser.getAppUid());
            intent.putExtra("token", loginuser.getAppToken());
            intent.putExtra("login_type", loginuser.getLoginType());
            sendBroadcast(intent);
            finish();
        } else {
            // The -1 code runs onLoginFail, which also calls super.onLoginFail, so the base class
            // sees this success as a failure as well.
            onLoginFail(-1, null);
        }
    }

    @Override
    public void onLoginFail(int errCode, Map<String, String> extraInfo) {
        super.onLoginFail(errCode, extraInfo);
        if (loadingDialog2 != null && loadingDialog2.isShowing()) {
            loadingDialog2.dismiss();
        }

        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void beforeLogin(User user) {
        super.beforeLogin(user);
        if (loadingDialog2 != null && loadingDialog2.isShowing()) {
            loadingDialog2.dismiss();
        }
        loadingDialog2 = new LoadingDialog(this, true).setMessageRes(R.string.lilith_sdk_abroad_connecting);
        loadingDialog2.show();
    }

    /**
     * Opens the protocol page first when it has to be shown; returns false to stop the auto login.
     */
    @Override
    protected boolean shouldAutoLogin() {
        SdkRuntime rt = SdkRuntime.getInstance();
        // The config value defaults to true, so a missing key means the protocol is shown whenever
        // the runtime flag is set.
        if (rt.isShowLilith()
                && AppUtils.getConfigValue(this, "lilith_sdk_abroad_show_protocol_before_register", Boolean.class, true)) {
            if (loadingDialog2 != null && loadingDialog2.isShowing()) {
                loadingDialog2.dismiss();
            }
            Intent intent = new Intent(this, ProtocolV2Activity.class);
            intent.putExtra("protocol_style", 2);
            startActivityForResult(intent, REQUEST_PROTOCOL);
            // Returning false stops the auto login. The flow continues only through
            // onActivityResult.
            return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as the user backing out, leaves this activity open with no login
        // started.
        if (requestCode == REQUEST_PROTOCOL && resultCode == RESULT_OK) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
