/*
 * Handles the error screen's retry button. With no known URL it keeps the error layout visible.
 * Otherwise it hides the layout and reloads the browser view.
 */
package com.galnotra.sdk;

import android.view.View;

class RetryClickListener implements View.OnClickListener {

    final WebBrowserPanel owner;

    RetryClickListener(WebBrowserPanel owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        if (owner.url == null) {
            WebBrowserPanel.applyErrorVisibility(owner, View.VISIBLE);
        } else {
            WebBrowserPanel.applyErrorVisibility(owner, View.GONE);
            owner.browserView.reload();
        }
    }
}
