/*
 * Handles request codes 20 through 24. It forwards the code, the Integer in results[1] and the
 * params map in results[2] to onSuccess or onFailure, according to results[0].
 */
package com.galnotra.sdk;

import java.util.Map;

public class RangeObserver extends Observer2 {

	@Override
	public final void onUpdate(int requestCode, Object[] results) {
		if (requestCode != 20 && requestCode != 21
			&& requestCode != 22 && requestCode != 23
			&& requestCode != 24) {
			return;
		}

		// Fewer than three results means no callback.
		if (results == null || results.length < 3) {
			return;
		}

		boolean status = (Boolean) results[0];
		if (status) {
			onSuccess(requestCode, (Integer) results[1], (Map) results[2]);
		} else {
			onFailure(requestCode, (Integer) results[1], (Map) results[2]);
		}
	}

	protected void onSuccess(int requestCode, int statusCode, Map<String, String> params) { }

	protected void onFailure(int requestCode, int statusCode, Map<String, String> params) { }
}
