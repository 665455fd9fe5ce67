/*
 * WebChromeClient that runs the default behaviour for progress, title, icon and touch-icon
 * callbacks and then passes each one to an optional delegate. With no delegate it behaves like a
 * plain WebChromeClient.
 */
package com.galnotra.sdk;

import android.graphics.Bitmap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class ForwardingChromeClient extends WebChromeClient {

    /**
     * May be null or be swapped at any time. Each callback reads it when it fires, so a new
     * delegate applies from the next callback on.
     */
    private WebChromeClient delegate;

    public WebChromeClient getDelegate() {
        return delegate;
    }

    public void setDelegate(WebChromeClient delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        if (delegate != null) {
            delegate.onProgressChanged(view, newProgress);
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        if (delegate != null) {
            delegate.onReceivedTitle(view,  title);
        }
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        super.onReceivedIcon(view, icon);

        if (delegate != null) {
            delegate.onReceivedIcon(view, icon);
        }

    }

    @Override
    public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
        super.onReceivedTouchIconUrl(view, url, precomposed);
        if (delegate != null) {
            delegate.onReceivedTouchIconUrl( view,  url,  precomposed);
        }
    }
}
