/*
 * Handles request code 302 only, passing the status code and params to onSuccess or onFailure
 * according to the boolean in results[0]. Updates with fewer than three results are ignored.
 */
package com.galnotra.sdk;

import java.util.Map;

public class ItemObserver extends Observer2 {

	@Override
	public final void onUpdate(int requestCode, Object[] results) {
		if (requestCode != 302) {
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

	protected void onFailure(int requestCode, int type, Map<String, String> params) { }
}
