/*
 * Default look for the toolbar and tab bar: sets titles, builds a tinted back arrow on demand, and
 * styles each tab item with a tinted top icon and a label. On Lollipop and later, drawables are
 * loaded with the context theme, and older releases use the theme-less getDrawable overload. Close
 * button and menu requests are accepted and ignored.
 */
package sh.lilith.lilithchat.config;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.common.ui.TintedLayerDrawable;
import sh.lilith.lilithchat.jni.LilithChatInternal;

public class DefaultToolbarStyler implements UiConfigs.ToolbarStyler {

    @Override
    public void setTitle(Toolbar actionBar, CharSequence title) {
        // Both setTitle overloads do nothing for a null toolbar.
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    @Override
    public void setTitle(Toolbar actionBar, @StringRes int titleRes) {
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        }
    }

    @Override
    public void setBackButton(Toolbar actionBar, boolean show, View.OnClickListener listener) {
        // actionBar must not be null here, as it is read before any check.
        Drawable navigationIcon = actionBar.getNavigationIcon();
        if (show) {
            // An icon that is already present is only made visible and its listener is left as it
            // was, so a listener passed with show true takes effect only when the icon is built.
            if (navigationIcon != null) {
                navigationIcon.setVisible(true, false);
            } else {
                // The getDrawable overload that takes a theme exists from Lollipop; older releases
                // get the one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The back arrow is wrapped with the nav bar title tint color, and its
                    // resources come from LilithChatInternal's context rather than the toolbar's.
                    actionBar.setNavigationIcon(new TintedLayerDrawable(
                            new Drawable[]{
                                    LilithChatInternal.getContext().getResources().getDrawable(R.drawable.lilithchat_sdk_icon_nav_back, LilithChatInternal.getContext().getTheme())
                            },
                            LilithChatInternal.getContext().getResources().getColor(R.color.lilithchat_sdk_nav_bar_title_tint_color)));
                } else {
                    actionBar.setNavigationIcon(new TintedLayerDrawable(
                            new Drawable[]{
                                    LilithChatInternal.getContext().getResources().getDrawable(R.drawable.lilithchat_sdk_icon_nav_back)
                            },
                            LilithChatInternal.getContext().getResources().getColor(R.color.lilithchat_sdk_nav_bar_title_tint_color)));
                }

                // A null listener leaves whatever click listener the toolbar already had.
                if (listener != null) {
                    actionBar.setNavigationOnClickListener(listener);
                }
            }
        } else {
            // Hiding removes the icon from the toolbar, so a later show builds a new one.
            if (navigationIcon != null) {
                actionBar.setNavigationIcon(null);
            }
        }
    }

    @Override
    public void setCloseButton(Toolbar actionBar, boolean show, View.OnClickListener listener) {

    }

    @Override
    public void setMenuRes(Toolbar actionBar, int menuRes) {
    }

    @Override
    public void styleTabItem(Context context, View tabBarView, @DrawableRes int drawableRes, @StringRes int titleRes) {
        // The tab view has to contain this TextView id, or tv is null and the next call throws.
        TextView tv = (TextView) tabBarView.findViewById(R.id.lilithchat_sdk_tv_main_tab_bar_item);

        // The icon goes in the top slot above the label, wrapped with the tint color followed by
        // the normal tint color.
        tv.setCompoundDrawablesWithIntrinsicBounds(null,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                        new TintedLayerDrawable(new Drawable[]{context.getResources().getDrawable(drawableRes, context.getTheme())},
                                context.getResources().getColor(R.color.lilithchat_sdk_action_bar_title_tint_color),
                                context.getResources().getColor(R.color.lilithchat_sdk_action_bar_title_tint_normal_color))
                        : new TintedLayerDrawable(new Drawable[]{context.getResources().getDrawable(drawableRes)},
                                context.getResources().getColor(R.color.lilithchat_sdk_action_bar_title_tint_color),
                                context.getResources().getColor(R.color.lilithchat_sdk_action_bar_title_tint_normal_color)),
                null, null);

        tv.setText(titleRes);
    }
}
