package com.galnotra.sdk;

import java.util.Map;

import org.json.JSONObject;

/**
 * Code 1 only. It reads results[3] as the payload when present, and passes a null payload otherwise.
 */
public class LoginObserver extends BaseObserver {

	@Override
	public final void onUpdate(int requestCode, Object[] results) {
		if (requestCode != 1) {
			return;
		}

		if (results == null || results.length < 3) {
			return;
		}

		boolean status = (Boolean) results[0];
		JSONObject payload = results.length > 3 ? (JSONObject) results[3] : null;

		if (status) {
			onSuccess((Integer) results[1], (Map) results[2], payload);
		} else {
			onFailure((Integer) results[1], (Map) results[2], payload);
		}
	}

	protected void onSuccess(int status, Map<String, String> params, JSONObject payload) { }

	protected void onFailure(int status, Map<String, String> params, JSONObject payload) { }
}
