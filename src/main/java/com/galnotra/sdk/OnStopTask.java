/*
 * Runnable that, when run, fetches the SDK's remote service and passes the stored Bundle to its
 * applyConfig; a RemoteException is only printed, never thrown on.
 */
package com.galnotra.sdk;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Replays a stop of the game's activity on the remote service once it is bound. Nothing happens
 * when the service is still not bound.
 */
class OnStopTask implements Runnable {
	final LilithSDK sdk;
	final Bundle bundle;

	OnStopTask(LilithSDK object, Bundle b) {
		sdk = object;
		bundle = b;
	}

	@Override
	public void run() {
		// Looked up at run time, not at construction, so a service bound between the two is used.
		RemoteService remoteService = sdk.getRemoteService();

		if (remoteService != null) {
			try {
				remoteService.applyConfig(bundle);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
}
