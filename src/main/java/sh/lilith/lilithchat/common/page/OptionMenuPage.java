package sh.lilith.lilithchat.common.page;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import net.neevek.android.lib.paginize.Page;
import net.neevek.android.lib.paginize.PageActivity;
import net.neevek.android.lib.paginize.anim.PageAnimator;
import net.neevek.android.lib.paginize.annotation.PageLayoutName;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.common.anim.FadeAnimations;

/**
 * Option menu page whose content container is animated on push and pop. Back, the menu key and
 * taps on the page's root layout all dismiss it; a tap on an item reports the item's index.
 */
@PageLayoutName("lilithchat_sdk_warthog_menu_container")
public class OptionMenuPage extends Page implements View.OnClickListener {

    public interface OnOptionMenuItemClickListener {
        public void onOptionMenuItemClicked(int index);
    }

    private OnOptionMenuItemClickListener menuItemClickListener;

    private ViewGroup container;

    private int animationDuration;

    private Animation pushAnimation;
    private Animation popAnimation;

    public OptionMenuPage(PageActivity context) {
        super(context);
        container = (ViewGroup) findViewById(R.id.lilithchat_sdk_layout_menu_items);
        findViewById(R.id.layout_menu_page_layout).setOnClickListener(this);
        pushAnimation = FadeAnimations.getFadeIn();
        popAnimation = FadeAnimations.getFadeOut();
        animationDuration = (int) pushAnimation.getDuration();
    }

    /**
     * Items are numbered in the order they are added, from 0; a highlighted item is drawn in the
     * warning colour.
     */
    public OptionMenuPage addItem(String text, boolean highlight) {
        TextView item = (TextView) getContext().getLayoutInflater().inflate(R.layout.lilithchat_sdk_menu_item, container, false);
        item.setText(text);
        if (highlight) {
            item.setTextColor(getContext().getResources().getColor(R.color.lilithchat_sdk_menu_item_highlight));
        }
        item.setTag(container.getChildCount());
        item.setOnClickListener(this);
        container.addView(item);
        return this;
    }

    public OptionMenuPage setOnOptionMenuItemClickListener(OnOptionMenuItemClickListener listener) {
        menuItemClickListener = listener;
        return this;
    }

    public void showMenu(Object arg) {
        show(true);
    }

    @Override
    public boolean onBackPressed() {
        hide(true);
        return true;
    }

    @Override
    public boolean onMenuPressed() {
        hide(true);
        return true;
    }

    /**
     * A click on a menu item closes the menu before calling the listener. That way the listener
     * runs with the menu already hidden.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.layout_menu_page_layout) {
            hide(true);
        } else if (id == R.id.lilithchat_sdk_tv_menu_item) {
            // The item id is carried in the view tag. A view with no tag is ignored, and the menu
            // stays open.
            final Integer tag = (Integer)v.getTag();
            if (tag != null) {
                hide(true);
                menuItemClickListener.onOptionMenuItemClicked(tag);
            }
        }
    }

    /**
     * Returning true tells the framework that this page supplies its own push animation. Returning
     * false, with no animation set, falls back to the default.
     */
    @Override
    public boolean onPushPageAnimation(View currentView, View newView, PageAnimator.AnimationDirection animationDirection) {
        if (pushAnimation != null) {
            container.startAnimation(pushAnimation);
            return true;
        }
        return false;
    }

    @Override
    public boolean onPopPageAnimation(View currentView, View newView, PageAnimator.AnimationDirection animationDirection) {
        if (popAnimation != null) {
            container.startAnimation(popAnimation);
            return true;
        }
        return false;
    }

    /**
     * This duration is reported to the framework for both push and pop.
     */
    @Override
    public int getAnimationDuration() {
        return animationDuration;
    }
}
