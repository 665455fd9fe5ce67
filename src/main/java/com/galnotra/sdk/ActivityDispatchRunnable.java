/*
 * Deferred retry of a bundle send: when run, it looks up the owner SDK's remote service and passes
 * the bundle to sendBundle, doing nothing if no service is available yet.
 */
package com.galnotra.sdk;

import android.os.Bundle;
import android.os.RemoteException;

class ActivityDispatchRunnable implements Runnable {
	final ActivityDispatchThread owner;
	final Bundle bundle;

	ActivityDispatchRunnable(ActivityDispatchThread owner,
			Bundle bundle) {
		this.owner = owner;
		this.bundle = bundle;
	}

	@Override
	public void run() {
		RemoteService svc = owner.sdk.getRemoteService();
		if (svc != null) {
			try {
				svc.sendBundle(bundle);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
}
