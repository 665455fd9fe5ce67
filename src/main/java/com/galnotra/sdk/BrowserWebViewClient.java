package com.galnotra.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URISyntaxException;

public class BrowserWebViewClient extends WebViewClient {

    private static final String TAG = "md";

    /**
     * Optional and may be null. Every forwarding callback checks it first, so with no delegate the
     * client still filters URLs and saves cookies.
     */
    private WebViewClient delegate;

    public WebViewClient getDelegate() {
        return delegate;
    }

    public void setDelegate(WebViewClient delegate) {
        this.delegate = delegate;
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        if (delegate != null) {
            delegate.doUpdateVisitedHistory(view, url, isReload);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The "http" prefix covers both http and https. Returning false lets the WebView load the
        // page itself.
        if (url != null && url.startsWith("http")) {
            return false;
        }
        if (url != null && url.startsWith("intent://")) {
            try {
                Context context = view.getContext();
                Intent intent = Intent.parseUri(url,  Intent.URI_INTENT_SCHEME);
                if (intent != null) {
                    // BROWSABLE is added and the component and selector are cleared. The intent
                    // then resolves only through its action, data and categories, not through an
                    // explicit target written in the URL.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    view.stopLoading();

                    PackageManager packageManager = context.getPackageManager();
                    // With MATCH_DEFAULT_ONLY, resolveActivity returns null when no
                    // default-category activity accepts the intent. In that case the
                    // browser_fallback_url extra is loaded in the WebView instead.
                    ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    if (info != null) {
                        context.startActivity(intent);
                    } else {
                        String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                        view.loadUrl(fallbackUrl);

                    }
                    return true;
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

        }
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (delegate != null) {
            delegate.onPageFinished(view,url);
        }

        // On API 21 and newer, CookieManager.flush writes cookies to storage. Older devices use
        // CookieSyncManager.sync.
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (url != null && url.startsWith("http")) {
            super.onPageStarted(view, url, favicon);
            if (delegate != null) {
                delegate.onPageStarted(view,url,favicon);
            }
        } else {
            // A start for a non-http URL is cancelled and never reaches the delegate.
            view.stopLoading();
        }

    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        if (delegate != null) {
            delegate.onReceivedError(view,errorCode,description,failingUrl);
        }
        Log.e(TAG, "received error: " + errorCode + ", desc: " + description);
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {

        // When the delegate consumes the key, the default handling is skipped.
        if (delegate != null && delegate.shouldOverrideKeyEvent(view, event)) {
            return true;
        }

        return super.shouldOverrideKeyEvent(view, event);
    }
}
