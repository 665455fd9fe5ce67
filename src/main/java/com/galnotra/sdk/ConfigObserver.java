package com.galnotra.sdk;

import java.util.Map;

import org.json.JSONObject;

/**
 * Code 303. It reads results[1] as params and skips results[2]. results[3] is read only when at
 * least four elements are present.
 */
public class ConfigObserver extends Observer2 {

	@Override
	public final void onUpdate(int requestCode, Object[] results) {
		if (requestCode != 303) {
			return;
		}

		if (results == null || results.length < 4) {
			return;
		}

		boolean status = (Boolean) results[0];

		if (status) {
			onConfigLoaded((Map) results[1], (JSONObject) results[3]);
		} else {
			onConfigFailed((Map) results[1], (Integer) results[3]);
		}
	}

	protected void onConfigLoaded(Map<String, String> params, JSONObject payload) {

	}

	protected void onConfigFailed(Map<String, String> params, int httpCode) {

	}
}
