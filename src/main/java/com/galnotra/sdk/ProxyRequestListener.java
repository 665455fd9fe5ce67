/*
 * Response callback for a request sent through a proxy. A success is logged with the proxy's first
 * element and passed to the dispatcher. An error is reported to the dispatcher directly, with no
 * further attempt here.
 */
package com.galnotra.sdk;

import android.os.Bundle;
import android.util.Pair;

import com.galnotra.sdk.common.util.LogUtils;

class ProxyRequestListener implements HttpRequestEngine.ResponseCallback {
	final RequestDispatcher dispatcher;
	final Pair proxy;

	ProxyRequestListener(RequestDispatcher request, Pair p) {
		dispatcher = request;
		proxy = p;
	}

	@Override
	public void onSuccess(int requestId, String responseBody, Bundle userData) {
		LogUtils.re("ProxyCheckRequestListener", "proxy request to " + dispatcher.appId + " succeed, proxy = " + (String) proxy.first);

		dispatcher.notifySuccess(requestId, responseBody, userData);
	}

	@Override
	public void onError(int requestId, Exception error, Bundle userData) {
		dispatcher.notifyError(requestId, error, userData);
	}
}
