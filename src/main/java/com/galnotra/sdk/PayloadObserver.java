/*
 * Handles request code 2, choosing onSuccess or onFailure from the boolean in results[0] and
 * passing the status code, params and an optional JSON payload.
 */
package com.galnotra.sdk;

import java.util.Map;

import org.json.JSONObject;

public class PayloadObserver extends Observer2 {

	@Override
	public final void onUpdate(int requestCode, Object[] results) {
		if (requestCode != 2) {
			return;
		}

		// Under three results nothing is called. Exactly three results give a null payload.
		if (results == null || results.length < 3) {
			return;
		}

		boolean status = (Boolean) results[0];
		// Failures can come without a payload (three results).
		JSONObject payload = results.length > 3 ? (JSONObject) results[3] : null;

		if (status) {
			onSuccess((Integer) results[1], (Map) results[2], payload);
		} else {
			onFailure((Integer) results[1], (Map) results[2], payload);
		}
	}

	protected void onSuccess(int statusCode, Map<String, String> params, JSONObject payload) { }

	protected void onFailure(int statusCode, Map<String, String> params, JSONObject payload) { }
}
