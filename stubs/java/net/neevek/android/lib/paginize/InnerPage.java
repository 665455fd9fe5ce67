package net.neevek.android.lib.paginize;

/**
 * Stand-in for Paginize's InnerPage: a page shown inside a container page (ContainerPage or a tab
 * of ViewPagerPage) rather than on the page stack.
 */
public abstract class InnerPage extends ViewWrapper {
    private ViewWrapper innerPageContainer;

    public InnerPage(ViewWrapper innerPageContainer) {
        super(innerPageContainer.getContext());
        this.innerPageContainer = innerPageContainer;
    }

    public ViewWrapper getInnerPageContainer() {
        return innerPageContainer;
    }
}
