/*
 * Delivers a bridge method's result back to the page: onReceive turns the code, this callback id
 * and the JSON result into a call to window.lilithBridge.handleCallbacks, sent as a javascript:
 * URL through the given view; a null view drops the result.
 */
package com.galnotra.sdk;

import java.util.Locale;

import org.json.JSONObject;

class BridgeCallback implements WebViewBridge.WebViewReceiver {

    final LilithSDKWebApi.LilithSDKWebHandler handler;
    final String callbackId;

    BridgeCallback(LilithSDKWebApi.LilithSDKWebHandler handler, String callbackId) {
        this.handler = handler;
        this.callbackId = callbackId;
    }

    @Override
    public void onReceive(String code, LilithSDKWebApi.ILilithWebView webView, JSONObject result) {
        if (null == webView) {
            return;
        }
        // A null result is escaped to the text null, so the page receives the quoted string 'null'
        // rather than a JSON object.
        String rs = (null == result) ? null : result.toString();
        webView.llhLoadUrl(String.format(Locale.US,
           "javascript:window.lilithBridge.handleCallbacks('%s', '%s', '%s')",
           escapeJsString(code), escapeJsString(this.callbackId), escapeJsString(rs)));
    }

    private static String escapeJsString(String value) {
        if (null == value) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '_' || c == '-' || c == '.' || c == ',' || c == ':') {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }
}
