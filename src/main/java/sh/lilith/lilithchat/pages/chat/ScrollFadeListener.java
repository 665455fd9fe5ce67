package sh.lilith.lilithchat.pages.chat;

import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;

/**
 * Scroll listener that fades the toolbar title out after the list has scrolled far enough from
 * where it was when scrolling was first seen.
 */
class ScrollFadeListener implements AbsListView.OnScrollListener {
    final ChatPage$5 this$1;
    int firstVisiblePosition = -1;

    ScrollFadeListener(ChatPage$5 outer) {
        this$1 = outer;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    // Fades the view out once the list has moved 10 or more items away from where it started.
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (this$1.this$0.items != null && this$1.this$0.items.size() != 0) {
            // The starting position is captured lazily on the first scroll callback with a
            // non-empty list, so -1 means "not yet captured".
            if (this.firstVisiblePosition == -1) {
                this.firstVisiblePosition = this$1.this$0.listView.getFirstVisiblePosition();
            }
            if (Math.abs(this.firstVisiblePosition - firstVisibleItem) >= 10) {
                // Unregistering before starting the fade stops later scroll callbacks from
                // starting the animation again.
                this$1.this$0.listView.setOnScrollListener(null);
                AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                alphaAnimation.setAnimationListener(new ScrollFadeListener$1(this));
                alphaAnimation.setDuration(1000);
                this$1.val$toolbarTitle.startAnimation(alphaAnimation);
            }
        }
    }
}
