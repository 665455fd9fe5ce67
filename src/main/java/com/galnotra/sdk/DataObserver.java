package com.galnotra.sdk;

import android.os.Bundle;

import java.util.Map;

import org.json.JSONObject;

/**
 * Code 40. Index 3 holds either a JSONObject or an Integer HTTP code, depending on status. Fewer
 * than four elements are ignored.
 */
public class DataObserver extends Observer2 {

	@Override
	public final void onUpdate(int requestCode, Object[] results) {
		if (requestCode != 40) {
			return;
		}

		if (results == null || results.length < 4) {
			return;
		}

		boolean status = (Boolean) results[0];

		if (status) {
			onDataLoaded((Map) results[1], (Bundle) results[2], (JSONObject) results[3]);
		} else {
			onDataFailed((Map) results[1], (Bundle) results[2], (Integer) results[3]);
		}
	}

	protected void onDataLoaded(Map<String, String> params, Bundle requestData, JSONObject payload) {

	}

	protected void onDataFailed(Map<String, String> params, Bundle requestData, int httpCode) {

	}
}
