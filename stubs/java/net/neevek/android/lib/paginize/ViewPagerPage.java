package net.neevek.android.lib.paginize;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Paginize's ViewPagerPage: inner pages as the tabs of a ViewPager put into the view
 * named by InnerPageContainerLayoutName, with a tab bar whose items select them. The current inner
 * page gets the page callbacks; all get onDestroy.
 */
public abstract class ViewPagerPage extends Page {
    private ViewPager viewPager;
    private ViewGroup tabContainer;
    private boolean smoothScroll;
    private List<InnerPage> pages = new ArrayList<InnerPage>();
    private List<View> tabViews = new ArrayList<View>();
    private int currentIndex = -1;

    public ViewPagerPage(PageActivity context) {
        super(context);
        viewPager = new ViewPager(context);
        viewPager.setId(View.generateViewId());
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // a tab may have no page (a page factory may give none): it shows nothing
                View view = pages.get(position) != null ? pages.get(position).getView() : new View(container.getContext());
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                switchTo(position);
            }
        });
        findInnerPageContainerView().addView(viewPager, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The tab items added with addPage go into the view with the given id; smoothScroll tells
     * whether a tab click scrolls to its page.
     */
    protected void setupTabLayout(int tabContainerId, boolean smoothScroll) {
        tabContainer = (ViewGroup) findViewById(tabContainerId);
        this.smoothScroll = smoothScroll;
    }

    protected void addPage(InnerPage page, View tabView) {
        final int index = pages.size();
        pages.add(page);
        tabViews.add(tabView);
        if (tabContainer != null && tabView != null) {
            tabContainer.addView(tabView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            tabView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentPage(index, ViewPagerPage.this.smoothScroll);
                }
            });
        }
        viewPager.getAdapter().notifyDataSetChanged();
        if (index == 0) {
            switchTo(0);
        }
    }

    public void setCurrentPage(int index, boolean smoothScroll) {
        if (index < 0 || index >= pages.size()) {
            return;
        }
        viewPager.setCurrentItem(index, smoothScroll);
        switchTo(index);
    }

    public int getCurrentPageIndex() {
        return currentIndex;
    }

    public InnerPage getCurrentInnerPage() {
        return currentIndex < 0 ? null : pages.get(currentIndex);
    }

    private void switchTo(int index) {
        if (index == currentIndex) {
            return;
        }
        InnerPage old = getCurrentInnerPage();
        boolean shown = isAttached();
        if (old != null && shown) {
            old.onHide();
            old.onHidden();
        }
        currentIndex = index;
        for (int i = 0; i < tabViews.size(); ++i) {
            if (tabViews.get(i) != null) {
                tabViews.get(i).setSelected(i == index);
            }
        }
        if (shown && pages.get(index) != null) {
            pages.get(index).onShow();
            pages.get(index).onShown();
        }
    }

    @Override
    public void onShow() {
        if (getCurrentInnerPage() != null) getCurrentInnerPage().onShow();
    }

    @Override
    public void onShown() {
        if (getCurrentInnerPage() != null) getCurrentInnerPage().onShown();
    }

    @Override
    public void onHide() {
        if (getCurrentInnerPage() != null) getCurrentInnerPage().onHide();
    }

    @Override
    public void onHidden() {
        if (getCurrentInnerPage() != null) getCurrentInnerPage().onHidden();
    }

    @Override
    public void onCover() {
        if (getCurrentInnerPage() != null) getCurrentInnerPage().onCover();
    }

    @Override
    public void onUncover(Object data) {
        if (getCurrentInnerPage() != null) getCurrentInnerPage().onUncover(data);
    }

    @Override
    public boolean onBackPressed() {
        return getCurrentInnerPage() != null && getCurrentInnerPage().onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (getCurrentInnerPage() != null) getCurrentInnerPage().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        for (InnerPage page : pages) {
            if (page != null) page.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        for (InnerPage page : pages) {
            if (page != null) page.onRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    public void onDestroy() {
        for (InnerPage page : pages) {
            if (page != null) page.onDestroy();
        }
    }
}
