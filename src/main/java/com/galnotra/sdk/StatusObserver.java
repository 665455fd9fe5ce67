/*
 * Handles request codes 4 and 7, calling onSuccess or onFailure by the boolean in results[0] with
 * the code, the Integer in results[1] and the params in results[2]. Shorter arrays are ignored.
 */
package com.galnotra.sdk;

import java.util.Map;

public class StatusObserver extends Observer2 {

	@Override
	public final void onUpdate(int requestCode, Object[] results) {
		if (requestCode != 4 && requestCode != 7) {
			return;
		}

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
