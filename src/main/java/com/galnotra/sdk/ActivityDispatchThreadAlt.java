/*
 * Background thread that packs the given activity's launching intent into a bundle under "intent"
 * and saves it through the SDK's remote service; a null activity still saves an empty bundle.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.RemoteException;

class ActivityDispatchThreadAlt extends Thread {
	final LilithSDK sdk;
	final Activity activity;

	ActivityDispatchThreadAlt(LilithSDK sdk,
			Activity activity) {
		this.sdk = sdk;
		this.activity = activity;
	}

	@Override
	public void run() {
		super.run();
		Bundle bundle = new Bundle();
		if (activity != null) {
			bundle.putParcelable("intent", activity.getIntent());
		}
		RemoteService svc = sdk.getRemoteService();
		if (svc != null) {
			try {
				svc.saveBundle(bundle);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			// No service yet, so the save is queued; the queued runnable tries once more and drops
			// the bundle if the service is still missing.
			sdk.pendingTasks.offer(new ActivityDispatchRunnableAlt(
					this, bundle));
		}
	}
}
