/*
 * Forwards a bundle to the SDK's remote service. The bundle is dropped when getRemoteService
 * returns null, and a RemoteException is only printed.
 */
package com.galnotra.sdk;

import android.os.Bundle;
import android.os.RemoteException;

class RemoteCallTask
  implements Runnable
{
  final Bundle bundle;
  final LilithSDK sdk;

  RemoteCallTask(LilithSDK sdk, Bundle bundle)
  {
    this.sdk = sdk;
    this.bundle = bundle;
  }

  @Override
  public void run()
  {
    RemoteService remoteService = this.sdk.getRemoteService();
    if (remoteService == null)
      return;
    try
    {
      remoteService.notifyBundle(this.bundle);
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
  }
}
