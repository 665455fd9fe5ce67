/*
 * Response callback for one attempt on a backup server. A success is passed straight to the
 * dispatcher. An error moves on through the shared server iterator, starting from the saved index.
 */
package com.galnotra.sdk;

import android.os.Bundle;
import android.util.Pair;

import com.galnotra.sdk.common.util.LogUtils;

import java.util.Iterator;

class BackupServerRequestListener implements HttpRequestEngine.ResponseCallback {
	final RequestDispatcher dispatcher;
	final String host;
	final Iterator<String> servers;
	final int index;

	BackupServerRequestListener(RequestDispatcher request, String host, Iterator<String> servers, int index) {
		dispatcher = request;
		this.host = host;
		this.servers = servers;
		this.index = index;
	}

	@Override
	public void onSuccess(int requestId, String responseBody, Bundle userData) {
		LogUtils.re("ProxyCheckRequestListener", "backup server request to " + dispatcher.appId + " succeed, host = " + host);

		dispatcher.notifySuccess(requestId, responseBody, userData);
	}

	@Override
	public void onError(int requestId, Exception error, Bundle userData) {
		// When tryNextServer returns false, a proxy check runs against the default host and the
		// dispatcher's port with the same userData.
		if (!dispatcher.tryNextServer(servers, index, userData)) {
			dispatcher.requestProxyCheck(new Pair<String, Integer>(ActionRegistry.ApiConstants.getServerHost(), dispatcher.port), userData);
		}
	}
}
