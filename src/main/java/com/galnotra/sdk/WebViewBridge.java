/*
 * Pushes events into a web view's JavaScript by loading a javascript: URL that calls
 * window.lilithBridge.handleReceivers with the event name and the JSON text. The activity is held
 * weakly, so getActivity returns null if the activity was never given or has been collected.
 */
package com.galnotra.sdk;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONObject;

public abstract class WebViewBridge {
	private WeakReference<Activity> activityRef;
	private LilithSDKWebApi.ILilithWebView webView;

	public WebViewBridge(Activity activity, LilithSDKWebApi.ILilithWebView lilithWebView) {
		if (activity != null) {
			this.activityRef = new WeakReference<>(activity);
		}

		if (lilithWebView != null)
			this.webView = lilithWebView;
	}

	protected Activity getActivity() {
		if (this.activityRef == null) {
			return null;
		}
		return this.activityRef.get();
	}

	public LilithSDKWebApi.ILilithWebView getWebView() {
		return this.webView;
	}

	public void dispatchEvent(String eventName, JSONObject json) {
		LilithSDKWebApi.ILilithWebView webView = getWebView();
		if (webView == null) {
			return;
		}

		String jsonString = json == null ? null : json.toString();
		// Both arguments are escaped so that quotes or line breaks cannot end the quoted strings
		// early. A null json is formatted by %s as null, so the script receives the text 'null'.
		// Locale.US keeps the formatting independent of the device locale.
		String url = String.format(Locale.US, "javascript:window.lilithBridge.handleReceivers('%s', '%s')",
				new Object[] { escapeJsString(eventName), escapeJsString(jsonString) });

		webView.llhLoadUrl(url);
	}

	// Escapes text for use inside a single-quoted JavaScript string literal
	private static String escapeJsString(String text) {
		if (text == null) {
			return null;
		}
		// Backslashes are escaped first, so the backslashes added for quotes and line breaks are
		// not doubled; for example, it's becomes it\'s.
		return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	public static abstract interface WebViewReceiver {
		public abstract void onReceive(String eventName, LilithSDKWebApi.ILilithWebView webView, JSONObject json);
	}
}
