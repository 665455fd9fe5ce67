package net.neevek.android.lib.paginize;

import android.view.View;
import android.view.ViewGroup;

import net.neevek.android.lib.paginize.anim.PageAnimator;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Paginize's PageManager: the page stack of one PageActivity. Pages' views are
 * stacked in the activity's container; the top one is on top and takes the touches.
 */
public class PageManager {
    private ViewGroup container;
    private List<Page> pages = new ArrayList<Page>();

    PageManager(ViewGroup container) {
        this.container = container;
    }

    public int getPageCount() {
        return pages.size();
    }

    public Page getTopPage() {
        return pages.isEmpty() ? null : pages.get(pages.size() - 1);
    }

    public void pushPage(Page page, boolean animated) {
        if (pages.contains(page)) {
            return;
        }
        Page oldTop = getTopPage();
        View newView = page.getView();
        newView.setClickable(true);
        container.addView(newView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        pages.add(page);

        if (oldTop != null) {
            oldTop.onHide();
        }
        page.onShow();
        // The page's own onPushPageAnimation is called and its result is ignored, so nothing else
        // animates and no duration is waited for; Paginize runs its page animator when animated is
        // true.
        if (animated) {
            page.onPushPageAnimation(oldTop == null ? null : oldTop.getView(), newView, PageAnimator.AnimationDirection.FROM_RIGHT);
        }
        if (oldTop != null) {
            oldTop.onHidden();
            oldTop.onCover();
        }
        page.onShown();
    }

    /**
     * Pops the top page.
     */
    public void popPage(boolean animated) {
        Page top = getTopPage();
        if (top != null) {
            popPage(top, animated);
        }
    }

    public void popPage(Page page, boolean animated) {
        int index = pages.indexOf(page);
        if (index < 0) {
            return;
        }
        boolean wasTop = index == pages.size() - 1;
        pages.remove(index);
        Page newTop = wasTop ? getTopPage() : null;

        page.onHide();
        if (newTop != null) {
            newTop.onShow();
            // As with push, only the popped page's onPopPageAnimation is tried; Paginize would
            // animate with its page animator.
            if (animated) {
                page.onPopPageAnimation(page.getView(), newTop.getView(), PageAnimator.AnimationDirection.FROM_LEFT);
            }
        }
        container.removeView(page.getView());
        page.onHidden();
        if (newTop != null) {
            newTop.onShown();
            newTop.onUncover(page.getReturnData());
        }
        page.onDestroy();
    }

    /**
     * Pops the top n pages; only the page left on top is shown again.
     */
    public void popTopNPages(int n, boolean animated) {
        n = Math.min(n, pages.size());
        if (n <= 0) {
            return;
        }
        for (int i = 0; i < n - 1; ++i) {
            Page page = pages.remove(pages.size() - 2);
            container.removeView(page.getView());
            page.onDestroy();
        }
        popPage(animated);
    }

    /**
     * Lets the top page handle back; else pops it unless it is the last one. Returns false when
     * nothing handled it.
     */
    public boolean onBackPressed() {
        Page top = getTopPage();
        if (top == null) {
            return false;
        }
        if (top.onBackPressed()) {
            return true;
        }
        if (pages.size() > 1) {
            popPage(top, true);
            return true;
        }
        return false;
    }

    public boolean onMenuPressed() {
        Page top = getTopPage();
        return top != null && top.onMenuPressed();
    }

    List<Page> getPages() {
        return pages;
    }

    void destroy() {
        for (int i = pages.size() - 1; i >= 0; --i) {
            Page page = pages.remove(i);
            container.removeView(page.getView());
            page.onDestroy();
        }
    }
}
