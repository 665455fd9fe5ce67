/*
 * Exit action for the second protocol dialog, matching ProtocolExitClickListener step for step. It
 * broadcasts the type 2 intent named by the SDK package name, closes all activities, then calls
 * runOnMainDelayed with 300 ms. The dialog is not dismissed here.
 */
package com.galnotra.sdk;

import android.content.DialogInterface;
import android.content.Intent;

import com.galnotra.sdk.abroad.activity.ProtocolV2Activity;
import com.galnotra.sdk.base.BaseActivity;

public class ProtocolV2ExitClickListener implements
        DialogInterface.OnClickListener {
    final ProtocolV2Activity activity;

    public ProtocolV2ExitClickListener(ProtocolV2Activity activity) {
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
