/*
 * Deferred retry of a bundle save: when run, it looks up the owner SDK's remote service and passes
 * the bundle to saveBundle, doing nothing if no service is available yet.
 */
package com.galnotra.sdk;

import android.os.Bundle;
import android.os.RemoteException;

class ActivityDispatchRunnableAlt implements Runnable {
	final ActivityDispatchThreadAlt owner;
	final Bundle bundle;

	ActivityDispatchRunnableAlt(ActivityDispatchThreadAlt owner,
			Bundle bundle) {
		this.owner = owner;
		this.bundle = bundle;
	}

	@Override
	public void run() {
		RemoteService svc = owner.sdk.getRemoteService();
		if (svc != null) {
			try {
				svc.saveBundle(bundle);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
}
