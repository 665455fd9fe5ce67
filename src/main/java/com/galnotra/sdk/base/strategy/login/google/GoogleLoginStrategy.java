/*
 * Handles Google sign-in as one login option. The constructor reads the server client id from the
 * SDK runtime config, and if the id is missing it sets up nothing, so every later login attempt
 * fails. Otherwise it registers a GoogleActivityHandler lifecycle listener and builds a
 * GoogleSignInClient that asks for an id token, email and profile. validateParams merges the
 * caller's params into extraParams, then revokes earlier access and hands the result to
 * GoogleSignInStarter. Failures go through handlePreLoginResult, which also posts an error handler
 * to the main thread. Static accessors expose the private state to those helper classes.
 */
package com.galnotra.sdk.base.strategy.login.google;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.galnotra.sdk.GoogleActivityHandler;
import com.galnotra.sdk.GoogleLoginErrorHandler;
import com.galnotra.sdk.GoogleSignInStarter;
import com.galnotra.sdk.LifeCycleObserver;
import com.galnotra.sdk.R;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.abroad.widget.CommonLoginButton;
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.common.constant.LoginType;

import java.util.HashMap;
import java.util.Map;

public class GoogleLoginStrategy extends BaseLoginStrategy {
    /**
     * Request code for the sign-in intent that is launched directly when revokeAccess throws.
     */
    private static final int REQUEST_SIGN_IN = 20001;
    private static final int REQUEST_REVOKE_ACCESS = 20002;
    private static final String TAG = "GoogleLoginStrategy";
    private GoogleSignInClient signInClient;

    private GoogleSignInOptions signInOptions;
    /**
     * This map is kept for the life of the strategy, so keys from earlier validateParams calls
     * stay in it, and a repeated key takes the newest value.
     */
    private final Map<String, String> extraParams = new HashMap<String, String>();

    /**
     * Stays null when the activity is null or the client id key is missing.
     */
    private LifeCycleObserver loginCallback = null;

    protected GoogleLoginStrategy(Activity activity, LoginType type, PreLoginListener loginListener) {
        super(activity, type, loginListener);

        if (activity != null) {

            Bundle metadata = SdkRuntime.getInstance().getReadableConfig();
            // Returning here leaves both signInClient and loginCallback null, so validateParams
            // then reports failure with -1.
            if (!metadata.containsKey("lilith_sdk_google_server_client_id")) {
                return;
            }

            loginCallback = new GoogleActivityHandler(this, activity.getClass().getName());
            // The listener is registered before the client is built, so if the builder below
            // throws, the listener stays registered while signInClient is still null.
            SdkRuntime.getInstance().addEventListener(loginCallback, 1);

            try {
                signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(metadata.getString("lilith_sdk_google_server_client_id"))
                        .requestEmail()
                        .requestProfile()
                        .build();

                signInClient = GoogleSignIn.getClient(activity, signInOptions);
            } catch (Exception e) {
                // After this catch, signInClient is still null, so logins fail with -1 instead of
                // crashing.
                Log.e("GoogleLoginStrategy", "mGoogleSignInClient == " + e.getMessage());
            }

        }
    }

    @Override
    public View createLoginView(int id) {
        Activity activity = getActivity();
        // No view is made without an activity, and callers must handle the null.
        if (activity == null) {
            return null;
        }

        CommonLoginButton button = new CommonLoginButton(activity);
        button.setBackgroundResource(R.drawable.lilith_sdk_abroad_google_logo);
        button.setText(R.string.lilith_sdk_google_login_title);
        button.setTextColor(R.color.lilith_sdk_abroad_font_gray);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        button.setLayoutParams(params);
        return button;
    }

    @Override
    public String getLoginName() {
        Activity activity = getActivity();
        if (activity != null) {
            return activity.getResources().getString(R.string.lilith_sdk_google_login_name);
        }
        else {
            // With no activity to read resources from, the base class name is used.
            return super.getLoginName();
        }
    }

    @Override
    public void validateParams(Map<String, String> params) {
        if (params != null) {
            extraParams.putAll(params);
        }

        // A missing activity or client fails at once with code -1, and the params merged so far
        // are passed along.
        if (getActivity() == null || signInClient == null) {
            handlePreLoginResult(false, -1, extraParams);
        }
        else {
            revokeAccessAndSignIn();
        }
    }

    private void revokeAccessAndSignIn() {

        Activity activity = this.getActivity();
        if (activity != null && signInClient != null) {
            // Any earlier Google grant is revoked first. The listener is bound to the activity, so
            // the Tasks API drops it when that activity stops.
            try {
                signInClient.revokeAccess()
                        .addOnCompleteListener(this.getActivity(), new GoogleSignInStarter(this, activity));
            }
            catch (Exception e) {
                e.printStackTrace();
                // If revokeAccess throws right away, the revoke step is skipped and the sign-in
                // intent is started directly.
                activity.startActivityForResult(signInClient.getSignInIntent(), REQUEST_SIGN_IN);
            }
        }
        else {
            handlePreLoginResult(false, -1, extraParams);
        }
    }

    @Override
    public void handlePreLoginResult(boolean success, int errorCode, Map<String, String> params) {
        // The error handler runs only on failure and only when the inherited handlePreLoginError
        // flag is set. It is posted, so it runs later on the main thread, while the base handling
        // below runs at once on the calling thread.
        if (!success && handlePreLoginError) {
            new Handler(Looper.getMainLooper()).post(new GoogleLoginErrorHandler(this, errorCode));
        }
        super.handlePreLoginResult(success, errorCode, params);
    }

    // Accessors for GoogleActivityHandler and GoogleSignInStarter.
    public static Map<String, String> getExtraParams(GoogleLoginStrategy strategy) {
        return strategy.extraParams;
    }

    public static Bundle getExtras(GoogleLoginStrategy strategy) {
        // Returns the inherited extras bundle itself, not a copy.
        return strategy.extras;
    }

    public static GoogleSignInClient getSignInClient(GoogleLoginStrategy strategy) {
        return strategy.signInClient;
    }

    public static LifeCycleObserver getLoginCallback(GoogleLoginStrategy strategy) {
        return strategy.loginCallback;
    }
}
