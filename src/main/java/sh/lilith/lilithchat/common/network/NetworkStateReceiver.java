/*
 * Receives connectivity broadcasts and hands them to NetworkUtils, which reclassifies the network
 * and notifies listeners.
 */
package sh.lilith.lilithchat.common.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkUtils.onNetworkStateChanged(context);
    }
}
