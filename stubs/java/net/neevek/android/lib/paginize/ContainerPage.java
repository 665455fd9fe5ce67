package net.neevek.android.lib.paginize;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for Paginize's ContainerPage: a page showing one inner page at a time in the view its
 * InnerPageContainerLayoutName names; the page callbacks go on to the current inner page.
 */
public abstract class ContainerPage extends Page {
    private ViewGroup innerPageContainerView;
    private InnerPage currentInnerPage;
    private Set<InnerPage> innerPages = new LinkedHashSet<InnerPage>();

    public ContainerPage(PageActivity context) {
        super(context);
    }

    public void setInnerPage(InnerPage page) {
        if (page == currentInnerPage) {
            return;
        }
        if (innerPageContainerView == null) {
            innerPageContainerView = findInnerPageContainerView();
        }
        unsetInnerPage();
        innerPages.add(page);
        currentInnerPage = page;
        innerPageContainerView.addView(page.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        page.onShow();
        page.onShown();
    }

    /**
     * Takes the current inner page out of the container (it is kept for a later setInnerPage).
     */
    public void unsetInnerPage() {
        InnerPage page = currentInnerPage;
        if (page == null) {
            return;
        }
        currentInnerPage = null;
        page.onHide();
        innerPageContainerView.removeView(page.getView());
        page.onHidden();
    }

    public InnerPage getCurrentInnerPage() {
        return currentInnerPage;
    }

    @Override
    public void onShow() {
        if (currentInnerPage != null) currentInnerPage.onShow();
    }

    @Override
    public void onShown() {
        if (currentInnerPage != null) currentInnerPage.onShown();
    }

    @Override
    public void onHide() {
        if (currentInnerPage != null) currentInnerPage.onHide();
    }

    @Override
    public void onHidden() {
        if (currentInnerPage != null) currentInnerPage.onHidden();
    }

    @Override
    public void onCover() {
        if (currentInnerPage != null) currentInnerPage.onCover();
    }

    @Override
    public void onUncover(Object data) {
        if (currentInnerPage != null) currentInnerPage.onUncover(data);
    }

    @Override
    public boolean onBackPressed() {
        return currentInnerPage != null && currentInnerPage.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (currentInnerPage != null) currentInnerPage.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (currentInnerPage != null) currentInnerPage.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (currentInnerPage != null) currentInnerPage.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        for (InnerPage page : innerPages) {
            page.onDestroy();
        }
        innerPages.clear();
    }
}
