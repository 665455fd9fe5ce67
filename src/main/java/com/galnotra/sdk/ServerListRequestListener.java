/*
 * Callback for a response that may carry a server list. A successful response with a usable list
 * hands the request to those servers. Any other response is passed through as a success. A
 * transport error falls back to a proxy check against the default host.
 */
package com.galnotra.sdk;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

class ServerListRequestListener implements HttpRequestEngine.ResponseCallback {
	final RequestDispatcher dispatcher;

	ServerListRequestListener(RequestDispatcher request) {
		dispatcher = request;
	}

	@Override
	public void onSuccess(int requestId, String responseBody, Bundle userData) {
		HttpRequestEngine.ApiResponse result = HttpRequestEngine.ApiResponse.parse(responseBody);
		boolean serverListParsed = false;

		// A non-empty server_list hands the request over to those backup servers
		if (result != null && result.isSuccess()) {
			JSONObject obj = result.getJson();

			if (obj.has("server_list")) {
				JSONArray list = obj.optJSONArray("server_list");

				if (list != null && list.length() > 0) {
					// A LinkedHashSet drops repeated hosts and keeps their order, so [a, b, a] is
					// tried as a then b. Empty entries are filtered out before they are added.
					LinkedHashSet<String> items = new LinkedHashSet<String>();

					for (int i = 0; i < list.length(); i++) {
						String s = list.optString(i);

						if (!TextUtils.isEmpty(s)) {
							items.add(s);
						}
					}

					if (!items.isEmpty()) {
						if (dispatcher.tryNextServer(items.iterator(), dispatcher.port, userData)) {
							serverListParsed = true;
						}
					}
				}
			}
		}

		// Also reached when tryNextServer declines the list, so the original body still arrives as
		// a success.
		if (!serverListParsed) {
			dispatcher.notifySuccess(requestId, responseBody, userData);
		}
	}

	@Override
	public void onError(int requestId, Exception error, Bundle userData) {
		dispatcher.requestProxyCheck(new Pair<String, Integer>(ActionRegistry.ApiConstants.getServerHost(), dispatcher.port), userData);
	}
}
