/*
 * Adapter from the generic SDKRemoteCallback to an invite result: the error text comes from the
 * "error_msg" key of the result bundle, and a missing bundle gives a null message.
 */
package com.galnotra.sdk;

import android.os.Bundle;

/**
 * Facebook app-invite result for the game: success, error code and the message if one came.
 */
public abstract class FbAppInviteListener extends SDKRemoteCallback {

    public abstract void onFbAppInviteResult(boolean isSuccess, int errorCode, String errorMessage);

    @Override
    public void onCallback(boolean isSuccess, int errorCode, Bundle data) {
        onFbAppInviteResult(isSuccess, errorCode, data != null ? data.getString("error_msg") : null);
    }
}
