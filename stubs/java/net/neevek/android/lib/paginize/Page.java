package net.neevek.android.lib.paginize;

import android.os.Bundle;
import android.view.View;

import net.neevek.android.lib.paginize.anim.PageAnimator;

/**
 * Stand-in for Paginize's Page: a screen pushed on the PageActivity's page stack.
 */
public abstract class Page extends ViewWrapper {
    private Bundle bundle;
    private Object returnData;

    public Page(PageActivity context) {
        super(context);
    }

    public Bundle getBundle() {
        if (bundle == null) {
            bundle = new Bundle();
        }
        return bundle;
    }

    public void show() {
        show(false);
    }

    public void show(boolean animated) {
        getContext().getPageManager().pushPage(this, animated);
    }

    public void hide() {
        hide(false);
    }

    public void hide(boolean animated) {
        getContext().getPageManager().popPage(this, animated);
    }

    /**
     * Handed to the page below in onUncover when this page is popped.
     */
    public void setReturnData(Object data) {
        returnData = data;
    }

    public Object getReturnData() {
        return returnData;
    }

    /**
     * Returns true when the page animates the views itself; the default is no animation.
     */
    public boolean onPushPageAnimation(View currentView, View newView, PageAnimator.AnimationDirection animationDirection) {
        return false;
    }

    public boolean onPopPageAnimation(View currentView, View newView, PageAnimator.AnimationDirection animationDirection) {
        return false;
    }

    public int getAnimationDuration() {
        return 0;
    }
}
