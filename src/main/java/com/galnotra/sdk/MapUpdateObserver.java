/*
 * Dispatches request codes 60 and 5. A true status calls onMapResultWithExtra with two optional
 * strings, and a false one calls onMapResult with only the channel id and params.
 */
package com.galnotra.sdk;

import java.util.Map;

public abstract class MapUpdateObserver extends Observer2 {

	@Override
	public final void onUpdate(int requestCode, Object[] results) {
		switch (requestCode) {
		case 60:
		case 5:
			break;
		default:
			return;
		}

		if (results == null || results.length < 3) {
			return;
		}

		boolean status = (Boolean) results[0];
		int channelId = (Integer) results[1];
		Map<String, String> params = (Map) results[2];

		if (status) {
			String openId = null;
			String openToken = null;

			// The two strings are read only when at least five results arrive. For example, a
			// four-element success still reaches the callback, with both strings null.
			if (results.length >= 5) {
				openId = (String) results[3];
				openToken = (String) results[4];
			}

			onMapResultWithExtra(requestCode, channelId, params, openId, openToken);
		} else {
			onMapResult(requestCode, channelId, params);
		}
	}
	
	protected void onMapResult(int requestCode, int channelId, Map<String, String> params) {
		
	};
	
	protected void onMapResultWithExtra(int requestCode, int channelId, Map<String, String> params, String unionId, String unionKey) {
		
	};
}
