/*
 * Exits from the protocol dialog. The click broadcasts an intent named by the SDK package name
 * with extra type 2, closes every activity through BaseActivity.closeAllActivities, then calls
 * runOnMainDelayed with 300 ms. The dialog itself is not dismissed here.
 */
package com.galnotra.sdk;

import android.content.DialogInterface;
import android.content.Intent;

import com.galnotra.sdk.abroad.activity.ProtocolActivity;
import com.galnotra.sdk.base.BaseActivity;

public class ProtocolExitClickListener implements
        DialogInterface.OnClickListener {
    final ProtocolActivity activity;

    public ProtocolExitClickListener(ProtocolActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent i = new Intent(
                ActionRegistry.ExtraKeys.getSdkPackageName(
                        activity));
        i.putExtra("type", 2);
        activity.sendBroadcast(i);
        BaseActivity.closeAllActivities();
        SdkRuntime.getInstance().runOnMainDelayed(300L);
    }
}
