/*
 * Passes its bundle to the SDK remote service's loadBundle when a service is available; a
 * RemoteException is printed, and with no service the call is skipped.
 */
package com.galnotra.sdk;

import android.os.Bundle;
import android.os.RemoteException;

class SdkSyncRunnable implements Runnable {
	final LilithSDK sdk;
	final Bundle bundle;

	SdkSyncRunnable(LilithSDK sdk,
			Bundle bundle) {
		this.sdk = sdk;
		this.bundle = bundle;
	}

	@Override
	public void run() {
		RemoteService svc = sdk.getRemoteService();
		if (svc != null) {
			try {
				svc.loadBundle(bundle);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
}
