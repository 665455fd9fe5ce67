/*
 * WebViewClient that WebBrowserPanel installs to drive its loading UI. A page start resets the
 * progress bar and the error and animation flags, and animates a GONE header back in. An error
 * hides the progress bar and shows the error layout. A finished page hides the error layout unless
 * an error was recorded since the last start.
 */
package com.galnotra.sdk;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class PageLoadClient extends WebViewClient {

    final WebBrowserPanel owner;

    PageLoadClient(WebBrowserPanel owner) {
        this.owner = owner;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {

        // Only http-prefixed addresses replace owner.url, which RetryClickListener checks before
        // reloading.
        if (url.startsWith("http")) {
            owner.url = url;
        }

        owner.progressBar.setProgress(0);
        owner.progressBar.setVisibility(View.VISIBLE);
        owner.hasError = false;
        owner.hiding = false;
        owner.showing = false;
        // clearAnimation drops any running or filled animation before applyHeaderAnimation with
        // false runs the slide-down.
        if ( owner.header.getVisibility() == View.GONE) {
            owner.header.clearAnimation();
            WebBrowserPanel.applyHeaderAnimation(owner, false);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // hasError is cleared at each page start, so only an error during the current load keeps
        // the error layout shown.
        if (!owner.hasError){
            WebBrowserPanel.applyErrorVisibility(owner, View.GONE);
        }
        owner.pageFinished = true;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        owner.progressBar.setVisibility(View.INVISIBLE);
        owner.hasError = true;
        WebBrowserPanel.applyErrorVisibility(owner, View.VISIBLE);
    }
}
