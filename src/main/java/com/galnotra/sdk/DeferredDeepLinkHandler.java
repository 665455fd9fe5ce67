/*
 * Receives Facebook's deferred app link result and passes its target URI to
 * ReportCenter.setDeepLinkUri. Observers are notified only for a non-null URI, and a null result
 * is ignored.
 */
package com.galnotra.sdk;

import com.facebook.applinks.AppLinkData;
import com.galnotra.sdk.base.report.facebook.FacebookReporter;

public class DeferredDeepLinkHandler implements AppLinkData.CompletionHandler {
	final FacebookReporter reporter;
	final ReportCenter reportCenter;

	public DeferredDeepLinkHandler(FacebookReporter reporter, ReportCenter reportCenter) {
		this.reporter = reporter;
		this.reportCenter = reportCenter;
	}

	@Override
	public void onDeferredAppLinkDataFetched(AppLinkData data) {
		if (data != null) {
			reportCenter.setDeepLinkUri(data.getTargetUri());
		}
	}
}
