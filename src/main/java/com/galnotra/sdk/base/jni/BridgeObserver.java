/*
 * Turns each SDK callback into a call to one of the owning JniBridge's native methods. Login, bind
 * and pay results are flattened to plain arguments: a success flag, an error code, an error
 * message, login and auth type integers, the uid as a decimal string, and the token. A null
 * LoginType is replaced by TYPE_NONE before its values are read. Region, identity, launch URL and
 * protocol-view callbacks pass their single value straight through.
 */
package com.galnotra.sdk.base.jni;

import com.galnotra.sdk.SDKObserver;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.constant.PayType;

/**
 * JniBridge's observer, it receives callbacks from the SDK and forwards them to native code.
 */
class BridgeObserver extends SDKObserver {

    /**
     * Bridge whose native callbacks receive every forwarded event; set once in the constructor.
     */
    final JniBridge jniBridge;

    /**
     * Constructor.
     *
     * @param jniBridge JniBridge this observer belongs to.
     */
    BridgeObserver(JniBridge jniBridge) {
        super();
        this.jniBridge = jniBridge;
    }

    @Override
    protected void onLoginFinish(final long uid, final String token, final LoginType lastLoginType) {
        LoginType loginType = lastLoginType;
        if (loginType == null) {
            loginType = LoginType.TYPE_NONE;
        }
        // Success reports code 0 and a null message; String.valueOf turns uid 12345 into "12345".
        jniBridge.callLoginFinished(true, 0, null, loginType.getLoginType(),
                loginType.getAuthType(), String.valueOf(uid), token);
    }

    @Override
    protected void onLoginFailed(final LoginType lastLoginType,  int errorCode) {
        LoginType loginType = lastLoginType;
        if (loginType == null) {
            loginType = LoginType.TYPE_NONE;
        }
        // The SDK's error code is passed through, and uid and token are sent as null.
        jniBridge.callLoginFinished(false, errorCode, "Login failed",
                loginType.getLoginType(), loginType.getAuthType(), null, null);
    }

    @Override
    protected void onBindFinish(final boolean successed,
                                final long uid,
                                final String token,
                                LoginType loginType) {
        if (loginType == null) {
            loginType = LoginType.TYPE_NONE;
        }
        if (successed) {
            jniBridge.callBindFinished(true, 0, null, loginType.getLoginType(),
                    loginType.getAuthType(), String.valueOf(uid), token);
        } else {
            // A failed bind reports the fixed code -1, yet still forwards the uid and token it
            // received.
            jniBridge.callBindFinished(false, -1, "bind error",
                    loginType.getLoginType(), loginType.getAuthType(), String.valueOf(uid), token);
        }
    }

    @Override
    protected void onPayFinish(final boolean isSuccess,
                               final int price,
                               final String contentId,
                               final PayType payType) {
        // Success sends code 0 with no message; failure sends -1 with "pay failed". Price and
        // contentId are forwarded unchanged in both cases.
        if (isSuccess) {
            jniBridge.callPayFinished(isSuccess, 0, null, price, contentId, payType.getPayType());
        } else {
            jniBridge.callPayFinished(isSuccess, -1, "pay failed", price, contentId, payType.getPayType());
        }
    }

    @Override
    protected void onRegionNotified(String region) {
        jniBridge.callRegionResult(region);
    }

    @Override
    protected void onIdentified() {
        jniBridge.callIdentified();
    }

    @Override
    protected void onLaunchUrlUpdated(String updatedUrl) {
        jniBridge.callLauchUrlUpdated(updatedUrl);
    }

    @Override
    protected void userDoInProtocolView(boolean agreeOrCancel) {
        jniBridge.callUserDoInProtocolView(agreeOrCancel);
    }
}
