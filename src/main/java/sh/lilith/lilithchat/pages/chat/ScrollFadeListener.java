/*
 * Scroll listener for a chat page that fades out a toolbar title once the user has scrolled far
 * enough. The first scroll event that sees items records the list's first visible position as a
 * baseline. When the reported first item is 10 or more rows from that baseline in either
 * direction, the listener removes itself from the list. It then plays a one-second fade and hides
 * the title when the fade ends.
 */
package sh.lilith.lilithchat.pages.chat;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;

class ScrollFadeListener implements AbsListView.OnScrollListener {
    final ChatPage page;
    final View toolbarTitle;
    /**
     * -1 means no baseline has been recorded yet.
     */
    int firstVisiblePosition = -1;

    ScrollFadeListener(ChatPage page, View toolbarTitle) {
        this.page = page;
        this.toolbarTitle = toolbarTitle;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    // Fades the view out once the list has moved 10 or more items away from where it started.
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Events while the page has no items are ignored, so the baseline is not taken from an
        // empty list.
        if (page.items != null && page.items.size() != 0) {
            if (this.firstVisiblePosition == -1) {
                this.firstVisiblePosition = page.listView.getFirstVisiblePosition();
            }
            // With baseline 3, a first visible item of 13 gives 10 and triggers the fade, and 12
            // gives 9 and does not; 0 and -7 count the same through abs.
            if (Math.abs(this.firstVisiblePosition - firstVisibleItem) >= 10) {
                // Removing the listener makes the fade happen once; later scrolls cannot restart
                // it.
                page.listView.setOnScrollListener(null);
                AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The alpha animation does not keep its end state, so the view is set to
                        // INVISIBLE to stay hidden while keeping its space in the layout.
                        toolbarTitle.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                alphaAnimation.setDuration(1000);
                toolbarTitle.startAnimation(alphaAnimation);
            }
        }
    }
}
