/*
 * Scroll-to-top listener that WebBrowserPanel registers on its BrowserView; its handler performs
 * no action.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.base.web.BrowserView;

class PanelScrollTopListener implements BrowserView.ScrollTopListener {

    final WebBrowserPanel owner;

    PanelScrollTopListener(WebBrowserPanel owner) {
        this.owner = owner;
    }

    @Override
    public void onScrollTop(boolean top) {

    }
}
