package com.galnotra.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galnotra.sdk.base.js.JSCall;
import com.galnotra.sdk.special.uiless.LilithUILess;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LilithSDKWebApi {
    private static final String JS_BRIDGE_SCHEME = "jsbridge";
    private static final String JS_BRIDGE_HOST = "com.galnotra.sdk";
    private static final String TAG = "LilithSDKWebApi";

    /**
     * Together with the locked second null check in getInstance, volatile lets the instance be
     * created once even when several threads call at the same time, and makes it visible to them
     * fully built.
     */
    private static volatile LilithSDKWebApi instance;
    public static LilithSDKWebApi getInstance() {
        if (null == instance) {
            synchronized (LilithSDKWebApi.class) {
                if (null == instance) {
                    instance = new LilithSDKWebApi();
                }
            }
        }
        return instance;
    }

    /**
     * Builds a handler for one view and registers every module from buildModules under its paired
     * service name, in list order, so a later module's call name replaces an earlier one's in the
     * same service. Callers with their own ILilithWebView can route URLs to the returned handler
     * themselves.
     */
    public LilithSDKWebHandler createHandler(Activity activity, ILilithWebView wrapper) {
        LilithSDKWebHandler handler = new LilithSDKWebHandler(wrapper);
        List<Pair<WebViewBridge, String>> pairs = buildModules(activity, wrapper);
        for (Pair<WebViewBridge, String> pair : pairs) {
            handler.apply(pair.first, pair.second);
        }
        return handler;
    }

    public void start(Activity activity, WebView webView) {
        start(activity, webView, null);
    }

    /**
     * A null webView does nothing. This replaces any client already set on the view; the given
     * wvClient, which may be null, receives every callback the bridge does not consume.
     */
    public void start(Activity activity, WebView webView, WebViewClient wvClient) {
        if (null == webView) {
            return;
        }
        WebViewWrapper wrapper = new WebViewWrapper(webView);
        LilithSDKWebHandler handler = createHandler(activity, wrapper);
        webView.setWebViewClient(new BridgeWebViewClient(wvClient, handler));
    }

    /**
     * Both modules share the service name lilith and SdkWebBridge is added first, so where
     * UILessJSBridge declares the same call name, its method is the one apply keeps.
     */
    public List<Pair<WebViewBridge, String>> buildModules(Activity activity, ILilithWebView wrapper) {
        List<Pair<WebViewBridge, String>> pairs = new ArrayList<>();
        pairs.add(new Pair<WebViewBridge, String>(new SdkWebBridge(activity, wrapper), "lilith"));
        // the UI-less edition's page calls (switch_or_link, logout events) join the same service
        if (LilithSDK.getInstance() instanceof LilithUILess) {
            pairs.add(new Pair<WebViewBridge, String>(new UILessJSBridge(activity, wrapper), "lilith"));
        }
        return pairs;
    }

    /**
     * Holds the call table for one view, filled by apply and read by shouldHandleJsBridgeUrl, plus
     * a weak reference to that view for the request notifications.
     */
    public static class LilithSDKWebHandler {
        /**
         * Service name, then call name, then entry holding the bridge object and its Method;
         * public, so outside code can read or alter the table.
         */
        public final Map<String, Map<String, MethodEntry>> methodMap = new HashMap<>();
        /**
         * Weak, so the handler does not keep the view alive; null when no wrapper was given, and
         * then no onBridgeRequested notices are sent.
         */
        private WeakReference<ILilithWebView> viewRef;

        public LilithSDKWebHandler(ILilithWebView wrapper) {
            if (null != wrapper) {
                viewRef = new WeakReference<>(wrapper);
            }
        }

        private String resolveCallName(Method method) {
            if (null == method) {
                return null;
            }
            Class<?> retType = method.getReturnType();
            if (!Void.TYPE.equals(retType)) {
                return null;
            }
            int flags = method.getModifiers();
            // 0x8 is the java.lang.reflect.Modifier.STATIC bit, so static methods are never
            // registered.
            if ((flags & 0x8) == 0x8) {
                return null;
            }
            Class<?>[] params = method.getParameterTypes();
            if ((null == params) || (params.length != 2)) {
                return null;
            }
            Class<?> arg0 = params[0];
            if (!(JSONObject.class.isAssignableFrom(arg0)
                      && WebViewBridge.WebViewReceiver.class.isAssignableFrom(params[1]))) {
                return null;
            }
            JSCall annotation = method.getAnnotation(JSCall.class);
            if (null == annotation) {
                return null;
            }
            String name = annotation.name();
            return (null == name) ? method.getName() : name;
        }

        /**
         * Registers every eligible method declared directly on the bridge's own class under
         * serviceName; getDeclaredMethods returns no inherited methods, so those are never
         * scanned. A null bridge or name does nothing.
         */
        public void apply(WebViewBridge bridge, String serviceName) {
            if ((null == bridge) || (null == serviceName)) {
                return;
            }
            Map<String, MethodEntry> methodMap;
            // An existing service map is reused, which is how two modules can share one service
            // name.
            if (this.methodMap.containsKey(serviceName)) {
                methodMap = this.methodMap.get(serviceName);
            } else {
                methodMap = new HashMap<>();
                this.methodMap.put(serviceName, methodMap);
            }
            Method[] methods = bridge.getClass().getDeclaredMethods();
            // The service map is created before this check, so a bridge with no methods still
            // leaves an empty service entry behind.
            if ((null == methods) || (0 >= methods.length)) {
                return;
            }
            for (Method method : methods) {
                String callName = this.resolveCallName(method);
                if (null == callName) {
                    continue;
                }
                MethodEntry entry = new MethodEntry();
                entry.module = bridge;
                entry.method = method;
                // Lets private and package-private bridge methods be invoked later from
                // invokeMethod.
                method.setAccessible(true);
                // A repeated call name in the same service overwrites the earlier entry, so the
                // last one registered wins.
                methodMap.put(callName, entry);
            }
        }

        /**
         * Calls the method on its module with the params and callback as given, either of which
         * may be null. Access failures and exceptions thrown by the bridge method are only
         * printed; nothing reaches the page.
         */
        private void invokeMethod(MethodEntry method, JSONObject params, WebViewBridge.WebViewReceiver callback) {
            if ((null == method) || (null == method.method) || (null == method.module)) {
                return;
            }
            try {
                method.method.invoke(method.module, params, callback);
            } catch(IllegalAccessException ae) {
                ae.printStackTrace();
            } catch(InvocationTargetException te) {
                te.printStackTrace();
            }
        }

        public boolean shouldHandleJsBridgeUrl(String url) {
            if (TextUtils.isEmpty(url)) {
                return false;
            }
            Uri u = Uri.parse(url);
            if (JS_BRIDGE_SCHEME.equals(u.getScheme()) && JS_BRIDGE_HOST.equals(u.getHost())) {
            } else {
                return false;
            }
            android.util.Log.d(TAG, String.format(Locale.US, "handling url %s", url));
            boolean handled = false;
            try {
                List<String> paths = u.getPathSegments();
                if ((null == paths) || (2 > paths.size())) {
                    android.util.Log.d(TAG, String.format(Locale.US, "js bridge format error, %s", url));
                    return false;
                }
                String serviceName = paths.get(0);
                if (!this.methodMap.containsKey(serviceName)) {
                    android.util.Log.d(TAG, String.format(Locale.US, "js bridge unknown path, %s", url));
                    return false;
                }
                Map<String, MethodEntry> serviceMethods = this.methodMap.get(serviceName);
                String calleeName = paths.get(1);
                if (!serviceMethods.containsKey(calleeName)) {
                    android.util.Log.d(TAG, String.format(Locale.US, "js bridge unknown path, %s", url));
                    return false;
                }
                // Params that are absent or not valid JSON leave jparams null, and the method is
                // still invoked with null.
                JSONObject jparams = null;
                String params = u.getQueryParameter("params");
                if (null != params) {
                    try {
                        jparams = new JSONObject(params);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
                String callbackId = u.getQueryParameter("callback_id");
                // Without callback_id the method receives a null receiver and cannot answer the
                // page through it.
                BridgeCallback callback = (null == callbackId) ? null : new BridgeCallback(this, callbackId);
                this.invokeMethod(serviceMethods.get(calleeName), jparams, callback);
                // Set as soon as invokeMethod returns, even when the bridge method itself failed,
                // since such failures are caught inside invokeMethod.
                handled = true;
            } finally {
                if (null != this.viewRef) {
                    ILilithWebView wrapper = this.viewRef.get();
                    if (null != wrapper) {
                        wrapper.llhLoadUrl(String.format(Locale.US,
                            "javascript:window.lilithBridge.onBridgeRequested('%s')",
                            escapeJsString(u.toString())));
                    }
                }
            }
            return handled;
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

        /**
         * Entry point for request-based callbacks; a request without a URL is not a bridge call.
         */
        @TargetApi(21)
        public boolean shouldHandleJsBridgeRequest(WebResourceRequest request) {
            if ((null == request) || (null == request.getUrl())) {
                return false;
            }
            return this.shouldHandleJsBridgeUrl(request.getUrl().toString());
        }
    }

    /**
     * One table entry: the bridge object a method is invoked on and the Method itself, made
     * accessible by apply.
     */
    static class MethodEntry {
        WebViewBridge module;
        Method method;

        private MethodEntry() {
        }
    }

    /**
     * Wraps the caller's client: only the two URL-loading callbacks check the bridge first, and
     * every other callback is passed unchanged to delegate, or to WebViewClient's default when
     * delegate is null. As an inner class it also keeps its enclosing LilithSDKWebApi reachable.
     */
    final class BridgeWebViewClient extends WebViewClient {

        private WebViewClient delegate;
        private LilithSDKWebHandler handler;

        private BridgeWebViewClient(WebViewClient delegate, LilithSDKWebHandler handler) {
            this.delegate = delegate;
            this.handler = handler;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from navigating to the bridge URL; a URL the
            // handler rejects, even a malformed jsbridge one, goes on to the delegate or the
            // default handling.
            if (null != this.handler && handler.shouldHandleJsBridgeUrl(url)) {
                return true;
            } else if (null == delegate) {
                return super.shouldOverrideUrlLoading(view, url);
            } else {
                return delegate.shouldOverrideUrlLoading(view, url);
            }
        }

        @Override
        @TargetApi(24)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Same check for the request-based overload; a handled request never reaches the
            // delegate.
            if ((null != handler) &&
                handler.shouldHandleJsBridgeRequest(request)) {
                return true;
            }
            if (null == delegate) {
                return super.shouldOverrideUrlLoading(view, request);
            } else {
                return delegate.shouldOverrideUrlLoading(view, request);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (null == delegate) {
                super.onPageStarted(view, url, favicon);
            } else {
                delegate.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (null == delegate) {
                super.onPageFinished(view, url);
            } else {
                delegate.onPageFinished(view, url);
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            if (null == delegate) {
                super.onLoadResource(view, url);
            } else {
                delegate.onLoadResource(view, url);
            }
        }

        @Override
        @TargetApi(23)
        public void onPageCommitVisible(WebView view, String url) {
            if (null == delegate) {
                super.onPageCommitVisible(view, url);
            } else {
                delegate.onPageCommitVisible(view, url);
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (null == delegate) {
                return super.shouldInterceptRequest(view, url);
            } else {
                return delegate.shouldInterceptRequest(view, url);
            }
        }

        @Override
        @TargetApi(21)
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (null == delegate) {
                return super.shouldInterceptRequest(view, request);
            } else {
                return delegate.shouldInterceptRequest(view, request);
            }
        }

        @Override
        public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
            if (null == delegate) {
                super.onTooManyRedirects(view, cancelMsg, continueMsg);
            } else {
                delegate.onTooManyRedirects(view, cancelMsg, continueMsg);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (null == delegate) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            } else {
                delegate.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        @Override
        @TargetApi(23)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (null == delegate) {
                super.onReceivedError(view, request, error);
            } else {
                delegate.onReceivedError(view, request, error);
            }
        }

        @Override
        @TargetApi(23)
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse err) {
            if (null == delegate) {
                super.onReceivedHttpError(view, request, err);
            } else {
                delegate.onReceivedHttpError(view, request, err);
            }
        }

        @Override
        @TargetApi(23)
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            if (null == delegate) {
                super.onFormResubmission(view, dontResend, resend);
            } else {
                delegate.onFormResubmission(view, dontResend, resend);
            }
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            if (null == delegate) {
                super.doUpdateVisitedHistory(view, url, isReload);
            } else {
                delegate.doUpdateVisitedHistory(view, url, isReload);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            if (null == delegate) {
                super.onReceivedSslError(view, handler, error);
            } else {
                delegate.onReceivedSslError(view, handler, error);
            }
        }

        @Override
        @TargetApi(21)
        public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
            if (null == delegate) {
                super.onReceivedClientCertRequest(view, request);
            } else {
                delegate.onReceivedClientCertRequest(view, request);
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            if (null == delegate) {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            } else {
                delegate.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            if (null == delegate) {
                return super.shouldOverrideKeyEvent(view, event);
            } else {
                return delegate.shouldOverrideKeyEvent(view, event);
            }
        }

        @Override
        public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
            if (null == delegate) {
                super.onUnhandledKeyEvent(view, event);
            } else {
                delegate.onUnhandledKeyEvent(view, event);
            }
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            if (null == delegate) {
                super.onScaleChanged(view, oldScale, newScale);
            } else {
                delegate.onScaleChanged(view, oldScale, newScale);
            }
        }

        @Override
        public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
            if (null == delegate) {
                super.onReceivedLoginRequest(view, realm, account, args);
            } else {
                delegate.onReceivedLoginRequest(view, realm, account, args);
            }
        }

        @Override
        @TargetApi(26)
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (null == delegate) {
                return super.onRenderProcessGone(view, detail);
            } else {
                return delegate.onRenderProcessGone(view, detail);
            }
        }
    }

    /**
     * An ILilithWebView over a real WebView held weakly, so once the view is collected llhLoadUrl
     * silently does nothing instead of keeping the view alive.
     */
    static final class WebViewWrapper implements ILilithWebView {
        private WeakReference<WebView> viewRef;
        private WebViewWrapper(WebView webView) {
            viewRef = new WeakReference<WebView>(webView);
        }
        @Override
        public void llhLoadUrl(String url) {
            if (null == viewRef) {
                return;
            }
            WebView webView = viewRef.get();
            if (null == webView) {
                return;
            }
            // Bridge replies and onBridgeRequested notices both arrive here as javascript: URLs,
            // which run script in the current page.
            webView.loadUrl(url);
        }
    }

    /**
     * The one operation the bridge needs from a view, which lets createHandler work with views
     * other than android.webkit.WebView.
     */
    public interface ILilithWebView {
        public void llhLoadUrl(String url);
    }
}
