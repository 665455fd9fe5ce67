/*
 * MapUpdateObserver for PhoneAssociateActivity that acts only on request code 5: a plain result
 * shows the connection-error toast formatted with the channel id, and a result carrying union id
 * and key shows the success toast and finishes the activity.
 */
package com.galnotra.sdk;

import android.widget.Toast;

import com.galnotra.sdk.base.activity.PhoneAssociateActivity;

import java.util.Map;

/**
 * Result of the phone association (request 5): success closes the screen, a failure shows its
 * code.
 */
public class LoginStateListenerImpl extends MapUpdateObserver {
    final PhoneAssociateActivity activity;

    public LoginStateListenerImpl(PhoneAssociateActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onMapResult(int requestCode, int channelId, Map<String, String> params) {
        // Every other request code that reaches this observer does nothing here.
        if (requestCode != 5) {
            return;
        }
        ToastHelper.makeText(activity, activity.getString(R.string.lilith_sdk_abroad_err_connection, channelId),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onMapResultWithExtra(int requestCode, int channelId, Map<String, String> params, String unionId, String unionKey) {
        if (requestCode != 5) {
            return;
        }
        ToastHelper.makeText(activity, activity.getString(R.string.lilith_sdk_associate_success), Toast.LENGTH_SHORT).show();
        activity.finish();
    }
}
