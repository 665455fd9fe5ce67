package com.galnotra.sdk;

import android.view.View;

import com.galnotra.sdk.abroad.activity.FindPassByEmailActivity;
import com.galnotra.sdk.abroad.widget.VerifyWidget;

/**
 * Decides whether a verify-code request may start when the acquire button is tapped. The entered
 * account name must pass validatePlayerId, which toasts on failure; then handler 3 from
 * SdkRuntime, cast to PlayerRecordApi, is called with linkPlayer, that name and 1.
 */
public class FindPassVerifyClickListener implements
        VerifyWidget.OnAcquireClickListener {
    final FindPassByEmailActivity activity;

    public FindPassVerifyClickListener(FindPassByEmailActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onAcquireClick(View v) {
        CharSequence playerId = FindPassByEmailActivity.getAccountName(
                activity);
        if (InputValidator.validatePlayerId(activity, playerId)) {
            PlayerRecordApi playerRecordApi = (PlayerRecordApi) SdkRuntime
                    .getInstance().getHandler(3);
            playerRecordApi.linkPlayer(FindPassByEmailActivity.getAccountName(
                    activity), 1);
            // Returning true lets VerifyWidgetClickListener start its 60-second countdown; false
            // leaves the button idle.
            return true;
        }
        return false;
    }

}
