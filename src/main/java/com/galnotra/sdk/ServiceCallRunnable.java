/*
 * Runnable that pushes a config Bundle to the sdk object's remote service. Nothing happens when
 * the service is null, and a RemoteException is only printed.
 */
package com.galnotra.sdk;

import android.os.Bundle;
import android.os.RemoteException;

class ServiceCallRunnable implements Runnable {
	final LilithSDK sdk;
	final Bundle bundle;

	ServiceCallRunnable(LilithSDK object, Bundle b) {
		sdk = object;
		bundle = b;
	}

	@Override
	public void run() {
		RemoteService remoteService = sdk.getRemoteService();

		if (remoteService != null) {
			try {
				remoteService.updateConfig(bundle);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
}
