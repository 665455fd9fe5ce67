/*
 * Turns generic updates for request codes 3 and 6 into typed success or failure callbacks that
 * subclasses override. The boolean in results[0] picks the branch, and the request code decides
 * whether the variant that also takes a JSON payload is used.
 */
package com.galnotra.sdk;

import java.util.Map;

import org.json.JSONObject;

/**
 * Handles codes 3 and 6. Code 3 also reads results[3] as a JSONObject when it was sent; a
 * three-element result gives null there.
 */
public class AccountObserver extends Observer2 {

	@Override
	public final void onUpdate(int requestCode, Object[] results) {
		switch (requestCode) {
		case 3:
		case 6:
			break;
		default:
			return;
		}

		// Fewer than three results are dropped silently, so no callback fires. Each branch below
		// casts results[1] to Integer and results[2] to Map, and a value of another type throws
		// ClassCastException.
		if (results == null || results.length < 3) {
			return;
		}

		boolean status = (Boolean) results[0];

		if (status) {
			if (requestCode == 3) {
				onSuccessWithData(((Integer) results[1]).intValue(), (Map) results[2], results.length > 3 ? (JSONObject) results[3] : null);
			} else if (requestCode == 6) {
				onSuccess(((Integer) results[1]).intValue(), (Map) results[2]);
			}
		} else {
			if (requestCode == 3) {
				onFailureWithData(((Integer) results[1]).intValue(), (Map) results[2], results.length > 3 ? (JSONObject) results[3] : null);
			} else if (requestCode == 6) {
				onFailure(((Integer) results[1]).intValue(), (Map) results[2]);
			}
		}
	}

	protected void onSuccess(int statusCode, Map<String, String> params) { }

	protected void onSuccessWithData(int statusCode, Map<String, String> params, JSONObject payload) { }

	protected void onFailure(int statusCode, Map<String, String> params) { }

	protected void onFailureWithData(int statusCode, Map<String, String> params, JSONObject payload) { }
}
