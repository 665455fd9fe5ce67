/*
 * Drives NormalWebActivity's progress bar from WebView page events: each new load resets the bar
 * to 0 and shows it, and a finished or failed load hides it. Page addresses that start with "http"
 * are handed to the activity as the load starts.
 */
package com.galnotra.sdk;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galnotra.sdk.base.activity.NormalWebActivity;

/**
 * Page-load client of NormalWebActivity: records the page's http(s) address and shows the
 * progress bar while a page loads.
 */
public class WebViewClientImpl extends WebViewClient {

    final NormalWebActivity activity;

    public WebViewClientImpl(NormalWebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The prefix test also admits https; any other scheme, such as a file or data page, leaves
        // the stored address as it was.
        if (url != null && url.startsWith("http")) {
            NormalWebActivity.setUrl(activity, url);
        }
        NormalWebActivity.getProgressBar(activity).setProgress(0);
        NormalWebActivity.getProgressBar(activity).setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        NormalWebActivity.getProgressBar(activity).setVisibility(View.GONE);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        NormalWebActivity.getProgressBar(activity).setVisibility(View.GONE);
    }
}
