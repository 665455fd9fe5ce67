/*
 * For request codes 304 and 305, reads results[1] as params, and results[2] as a JSONObject on
 * success or as an Integer HTTP code on failure.
 */
package com.galnotra.sdk;

import java.util.Map;

import org.json.JSONObject;

public class ProfileUpdateObserver extends Observer2 {

	public ProfileUpdateObserver() {
		super();
	}

	@Override
	public void onUpdate(int requestCode, Object[] results) {
		// Unlike most observers here, this onUpdate is not final, so subclasses may replace the
		// dispatch.
		if (requestCode == 304 || requestCode == 305) {
			boolean status = (Boolean) results[0];

			if (status) {
				onProfileLoaded((Map<String, String>) results[1], (JSONObject) results[2]);
			} else {
				onProfileFailed((Map<String, String>) results[1], (Integer) results[2]);
			}
		}
	}

	protected void onProfileLoaded(Map<String, String> params, JSONObject userInfo) {

	}

	protected void onProfileFailed(Map<String, String> params, int httpCode) {

	}
}
