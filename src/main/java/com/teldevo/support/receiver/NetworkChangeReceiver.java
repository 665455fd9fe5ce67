/*
 * Passes every broadcast it receives to the background service's connectivity handler, which
 * rereads the network state itself; the intent contents are ignored.
 */
package com.teldevo.support.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.teldevo.support.service.DaikeBackgroundService;

public class NetworkChangeReceiver extends BroadcastReceiver {

  private static final String TAG = "DaiKe";

  @Override
  public void onReceive(final Context context, final Intent intent) {
    DaikeBackgroundService.connectivityChanged();
  }

}
