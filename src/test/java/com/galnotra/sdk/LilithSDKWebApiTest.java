/*
 * Checks which methods of a WebViewBridge subclass LilithSDKWebHandler exposes to pages, and how a
 * jsbridge URL reaches them. PageBridge has three methods: an annotated one taking a
 * WebViewReceiver, an annotated one whose second parameter is a String, and one with no
 * annotation. After apply registers the bridge under the name "page", only "greet" may be listed.
 * A jsbridge URL naming page/greet must call it with the decoded JSON params, and the other URLs
 * must be refused.
 */
package com.galnotra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galnotra.sdk.base.js.JSCall;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LilithSDKWebApiTest {

    public static class PageBridge extends WebViewBridge {
        String lastCall;

        public PageBridge() {
            super(null, null);
        }

        @JSCall(name = "greet")
        public void greet(JSONObject params, WebViewBridge.WebViewReceiver callback) {
            lastCall = "greet " + params.optString("who");
        }

        // The second parameter is not a receiver, so the page must not reach it.
        @JSCall(name = "plain")
        public void plain(JSONObject params, String other) {
            lastCall = "plain";
        }

        public void notExported(JSONObject params, WebViewBridge.WebViewReceiver callback) {
            lastCall = "notExported";
        }
    }

    @Test
    public void onlyAnnotatedMethodsTakingAReceiverAreCallable() {
        LilithSDKWebApi.LilithSDKWebHandler handler = new LilithSDKWebApi.LilithSDKWebHandler(null);
        PageBridge bridge = new PageBridge();
        handler.apply(bridge, "page");

        // methodMap is keyed first by the name given to apply, then by the @JSCall name.
        Map<String, ?> methods = handler.methodMap.get("page");
        assertEquals(1, methods.size());
        assertTrue(methods.containsKey("greet"));

        // The params decode to {"who":"ann"}, so greet records "greet ann" and the handler returns
        // true.
        assertTrue(handler.shouldHandleJsBridgeUrl("jsbridge://com.galnotra.sdk/page/greet?params=%7B%22who%22%3A%22ann%22%7D"));
        assertEquals("greet ann", bridge.lastCall);
        // "plain" was never registered, so the URL is refused; an https URL with the same path is
        // refused as well.
        assertFalse(handler.shouldHandleJsBridgeUrl("jsbridge://com.galnotra.sdk/page/plain?params=%7B%7D"));
        assertFalse(handler.shouldHandleJsBridgeUrl("https://com.galnotra.sdk/page/greet"));
    }
}
