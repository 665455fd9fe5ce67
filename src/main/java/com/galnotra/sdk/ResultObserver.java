/*
 * Handles request code 300 only. With at least three results, the boolean in results[0] selects
 * onSuccess or onFailure, each given the code, the status Integer and the params map.
 */
package com.galnotra.sdk;

import java.util.Map;

public class ResultObserver extends Observer2 {

	@Override
	public final void onUpdate(int requestCode, Object[] results) {
		if (requestCode != 300) {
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
