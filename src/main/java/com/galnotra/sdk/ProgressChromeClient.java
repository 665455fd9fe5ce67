/*
 * Copies WebView load progress into the panel's progress bar, which has a maximum of 100. It also
 * routes page titles into the header text and the error text.
 */
package com.galnotra.sdk;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

class ProgressChromeClient extends WebChromeClient {

    final WebBrowserPanel owner;

    ProgressChromeClient(WebBrowserPanel owner) {
        this.owner = owner;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        owner.progressBar.setProgress(newProgress);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        // The page title replaces the header text only when setTitle never stored a title, or when
        // the load has failed. On failure it also becomes the error message.
        if (owner.hasError || owner.title == null) {
            owner.titleText.setText(title);
        }
        if (owner.hasError) {
            owner.errorText.setText(title);
        }
    }
}
