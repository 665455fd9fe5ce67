/*
 * A WebView subclass whose constructors all run the same settings setup. That setup installs a
 * BrowserWebViewClient and a ForwardingChromeClient as the view's permanent clients. Later calls
 * to setWebViewClient or setWebChromeClient only swap the delegate inside those wrappers. Touch
 * handling drops an ACTION_UP that has no ACTION_DOWN before it. An optional ScrollTopListener is
 * told after every scroll change whether the view sits at scrollY 0.
 */
package com.galnotra.sdk.base.web;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;

import com.galnotra.sdk.BrowserWebViewClient;
import com.galnotra.sdk.ForwardingChromeClient;

public class BrowserView extends WebView {
    private ForwardingChromeClient chromeClient;
    private BrowserWebViewClient webViewClient;
    private boolean isTouching = false;
    private ScrollTopListener scrollTopListener;

    public BrowserView(Context context) {
        super(context);
        initSettings();
    }

    public BrowserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSettings();
    }

    public BrowserView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSettings();
    }

    public void addOverlayView(View view, int height) {
        if (view != null) {
            // The overlay is placed at x=0, y=0, spans the full width and uses the given height. A
            // null view is ignored.
            addView(view, new AbsoluteLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    height,
                    0,
                    0));
        }
    }

    private void initSettings() {
        WebSettings webSettings = getSettings();
        webSettings.setDatabaseEnabled(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        // Cache and database files go under the app's private files directory, for example
        // <filesDir>/webcache.
        webSettings.setAppCachePath(getContext().getFilesDir() + "/webcache");
        webSettings.setAppCacheEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setLightTouchEnabled(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDatabasePath(getContext().getFilesDir() + "/localstorage");
        webSettings.setSavePassword(false);
        // The range covers API levels 14 through 17 inclusive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // drop the bridge object these WebView versions expose to JavaScript
            removeJavascriptInterface("searchBoxJavaBridge_");
        }

        setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        webViewClient = new BrowserWebViewClient();
        // super is required here, because the override below only sets a delegate on the wrapper
        // and never installs a client on the WebView.
        super.setWebViewClient(webViewClient);

        chromeClient = new ForwardingChromeClient();
        super.setWebChromeClient(chromeClient);
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        // Each call replaces the previous delegate, and the wrapper itself stays installed.
        webViewClient.setDelegate(client);
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        chromeClient.setDelegate(client);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // ACTION_MASK strips the pointer-index bits, so multi-touch events compare against the
        // plain action codes.
        int action = ev.getAction() & MotionEvent.ACTION_MASK;
        // On versions before API 14, a down or up event also pulls focus to the view.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    if (!hasFocus()) {
                        requestFocus();
                    }
                    break;
            }
        }
        // An UP passes to super only after a DOWN set isTouching. DOWN then UP goes through and
        // resets the flag; a second UP with no new DOWN returns false unhandled. Other actions,
        // CANCEL included, leave the flag as it is.
        if (action == MotionEvent.ACTION_DOWN) {
            isTouching = true;
        } else if (action == MotionEvent.ACTION_UP) {
            if (isTouching) {
                isTouching = false;
            } else {
                return false;
            }
        }

        return super.onTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The listener, when set, is called on every scroll change; true means scrollY is 0.
        if (scrollTopListener == null) {
            return;
        }
        if(getScrollY() == 0) {
            scrollTopListener.onScrollTop(true);
        } else {
            scrollTopListener.onScrollTop(false);
        }
    }

    /**
     * Passing null stops the callbacks, because onScrollChanged returns early when no listener is
     * set.
     */
    public void setOnScrollTopListener(ScrollTopListener listener) {
        scrollTopListener = listener;
    }

    public interface ScrollTopListener {
        void onScrollTop(boolean onTop);
    }

}
