/*
 * Links the SDK object to its remote service. On connect it stores the service proxy and flushes
 * the SDK's pending state; on disconnect it clears the proxy.
 */
package com.galnotra.sdk;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class LilithServiceConnection implements ServiceConnection
{
    final LilithSDK sdk;

    LilithServiceConnection(LilithSDK s)
    {
        sdk = s;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        sdk.remoteService = RemoteService.RemoteServiceStub.asInterface(service);
        sdk.flushPendingState();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        sdk.remoteService = null;
    }
}
