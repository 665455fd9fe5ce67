/*
 * RangeObserver that shows a toast with a connection-error message and the server's status code
 * over the phone binding activity when a request fails.
 */
package com.galnotra.sdk;

import android.widget.Toast;

import com.galnotra.sdk.base.activity.PhoneAssociateActivity;

import java.util.Map;

/**
 * Result of the SMS-code request of the phone binding screen (event 22, PlayerRecordApi.bindRecord):
 * a failure is shown as a connection error with the server's code.
 */
public class SmsStateListenerImpl extends RangeObserver {
    final PhoneAssociateActivity activity;

    public SmsStateListenerImpl(PhoneAssociateActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onFailure(int requestCode, int statusCode, Map<String, String> params) {
        // Failures with any other request code are ignored, so only the event 22 request raises
        // this toast.
        if (requestCode != 22) {
            return;
        }
        ToastHelper.makeText(activity, activity.getString(R.string.lilith_sdk_abroad_err_connection, statusCode),
                Toast.LENGTH_SHORT).show();
    }
}
