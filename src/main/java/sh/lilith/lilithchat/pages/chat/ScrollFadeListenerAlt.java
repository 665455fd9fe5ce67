/*
 * Another form of the same fade-once scroll behaviour. It reaches the chat page's items and list
 * view through the held ChatPage$7 object's this$0 and fades that object's val$titleTextView. The
 * end of the animation is handled by a ScrollFadeListenerAlt$1 built with this listener.
 */
package sh.lilith.lilithchat.pages.chat;

import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;

class ScrollFadeListenerAlt implements AbsListView.OnScrollListener {
    final ChatPage$7 this$1;
    /**
     * -1 until the first scroll with items records the list's first visible position.
     */
    int firstVisiblePosition = -1;

    ScrollFadeListenerAlt(ChatPage$7 outer) {
        this$1 = outer;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    // Fades the view out once the list has moved 10 or more items away from where it started.
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (this$1.this$0.items != null && this$1.this$0.items.size() != 0) {
            if (this.firstVisiblePosition == -1) {
                this.firstVisiblePosition = this$1.this$0.listView.getFirstVisiblePosition();
            }
            // The trigger is 10 or more rows from the baseline in either direction.
            if (Math.abs(this.firstVisiblePosition - firstVisibleItem) >= 10) {
                // The listener detaches itself first, so the fade starts only once.
                this$1.this$0.listView.setOnScrollListener(null);
                AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                alphaAnimation.setAnimationListener(new ScrollFadeListenerAlt$1(this));
                // The fade takes 1000 ms.
                alphaAnimation.setDuration(1000);
                this$1.val$titleTextView.startAnimation(alphaAnimation);
            }
        }
    }
}
