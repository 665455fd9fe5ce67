/*
 * For request code 101, hands subclasses the previous and current NetworkInfo from results[0] and
 * results[1]. Shorter arrays are ignored.
 */
package com.galnotra.sdk;

import android.net.NetworkInfo;

public abstract class NetworkChangeObserver extends Observer2 {
	@Override
	public final void onUpdate(int requestCode, Object[] results) {
		if (requestCode != 101) {
			return;
		}

		if (results == null || results.length < 2) {
			return;
		}

		onNetworkChanged((NetworkInfo) results[0], (NetworkInfo) results[1]);
	}

	protected abstract void onNetworkChanged(NetworkInfo lastNetwork, NetworkInfo currentConnected);
}
