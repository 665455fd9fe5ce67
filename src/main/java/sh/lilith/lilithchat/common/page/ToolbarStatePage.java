/*
 * A toolbar page whose content area switches between content, loading and error views, in the same
 * way as InnerStatePage. There are no animate flags here: every switch plays its fades. The
 * constructor adds back and close buttons when the activity already holds pages. The back button
 * hides the soft keyboard when it measures it as visible, then finishes all activities. The close
 * button and the system back key hide only this page. getAppBarContainer resolves, once, a view
 * group the host app may name by resource id, and falls back to the toolbar.
 */
package sh.lilith.lilithchat.common.page;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Looper;
import android.support.annotation.DrawableRes;
import android.support.annotation.MenuRes;
import android.support.annotation.StringRes;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import net.neevek.android.lib.paginize.Page;
import net.neevek.android.lib.paginize.PageActivity;
import net.neevek.android.lib.paginize.annotation.InjectViewByName;
import net.neevek.android.lib.paginize.annotation.PageLayoutName;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.common.anim.FadeAnimations;
import sh.lilith.lilithchat.common.network.NetworkType;
import sh.lilith.lilithchat.common.network.NetworkUtils;
import sh.lilith.lilithchat.config.UiConfigs;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.util.ViewUtils;

@PageLayoutName("lilithchat_sdk_page_common")
public abstract class ToolbarStatePage extends Page {
    @InjectViewByName("lilithchat_sdk_toolbar")
    private Toolbar toolbar;

    @InjectViewByName("lilithchat_sdk_layout_content_container")
    private View contentView;
    private View loadingView;
    private View errorView;

    /**
     * Cached result of getAppBarContainer. It stays null until the first call.
     */
    private ViewGroup appBarContainer;

    public ToolbarStatePage(PageActivity context) {
        super(context);

        // A nonzero page count means other pages already exist when this one is built. The first
        // page therefore gets neither button.
        if (getContext().getPageCount() > 0) {
            showCloseButton(true);
            showBackButton(true);
        }
    }

    private void onKeyboardDismissed() {
        // Every back-button click ends here, whether or not the keyboard was hidden.
        LilithChatInternal.getInstance().finishAllActivities();
    }

    protected void showLoading() {
        showLoading(0);
    }

    protected void showLoading(@StringRes final int textRes) {
        // Returning here when loading is already visible means a second call changes nothing. For
        // example, showLoading(a) then showLoading(b) keeps text a and replays no fades.
        if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
            return;
        }

        if (getContext().getMainLooper() == Looper.myLooper()) {
            showLoadingNow(textRes);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    showLoadingNow(textRes);
                }
            });
        }
    }

    protected void showError() {
        // Defaults are: keep the message, show the retry button with its current text, and keep
        // the image.
        showError(0, true, 0, 0);
    }

    protected void showError(@StringRes final int msgRes, final boolean showRetryButton, @StringRes final int retryBtnTextResId, @DrawableRes final int bgImage) {
        // On the main looper the error view changes at once. From other threads the call is posted
        // to the UI thread.
        if (getContext().getMainLooper() == Looper.myLooper()) {
            showErrorNow(msgRes, showRetryButton, retryBtnTextResId, bgImage);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    showErrorNow(msgRes, showRetryButton, retryBtnTextResId, bgImage);
                }
            });
        }
    }

    /**
     * The visibility is read on the main thread, after any state change posted before it.
     */
    protected void showContent() {
        if (getContext().getMainLooper() == Looper.myLooper()) {
            // Skipping the switch when content is already visible avoids replaying its fade-in.
            if (isContentShown()) {
                return;
            }
            showContentNow();
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    if (!isContentShown()) {
                        showContentNow();
                    }
                }
            });
        }
    }

    private void showLoadingNow(@StringRes int textResId) {
        if (loadingView == null) {
            // inflate works only once per stub, so the inflated view is kept and reused by later
            // calls.
            loadingView = ((ViewStub)findViewById(R.id.lilithchat_sdk_stub_loading)).inflate();
        }

        if (errorView != null && errorView.getVisibility() != View.GONE) {
            errorView.setVisibility(View.GONE);
            errorView.startAnimation(FadeAnimations.getFadeOut());
        }

        // A text resource of 0 keeps the loading text from the layout or the last call.
        if (textResId != 0) {
            ((TextView)loadingView.findViewById(R.id.lilithchat_sdk_tv_loading_text)).setText(textResId);
        }

        // Content is hidden and faded out here without checking its current visibility.
        contentView.setVisibility(View.GONE);
        contentView.startAnimation(FadeAnimations.getFadeOut());

        loadingView.setVisibility(View.VISIBLE);
    }

    private void showErrorNow(@StringRes final int msgId, final boolean showRetryButton, @StringRes int retryBtnTextResId, @DrawableRes int bgImage) {
        if (errorView == null) {
            errorView = ((ViewStub)findViewById(R.id.lilithchat_sdk_layout_stub_error)).inflate();
        }

        // Each call replaces the retry listener. A button hidden by an earlier call is shown again.
        if (showRetryButton) {
            final Button retryButton = (Button)errorView.findViewById(R.id.lilithchat_sdk_btn_retry);
            retryButton.setVisibility(View.VISIBLE);
            if (retryBtnTextResId != 0) {
                retryButton.setText(retryBtnTextResId);
            }

            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRetry();
                }
            });
        } else {
            // A later call with showRetryButton true makes this button visible again.
            errorView.findViewById(R.id.lilithchat_sdk_btn_retry).setVisibility(View.GONE);
        }

        // An image of 0 leaves the error image unchanged.
        if (bgImage != 0) {
            final ImageView errorImg = (ImageView)errorView.findViewById(R.id.lilithchat_sdk_iv_error);
            errorImg.setImageResource(bgImage);
        }

        if (loadingView != null && loadingView.getVisibility() != View.GONE) {
            loadingView.setVisibility(View.GONE);
            loadingView.startAnimation(FadeAnimations.getFadeOut());
        }

        // No network overrides msgId. With the network up and msgId 0, the previous error text
        // stays.
        if (NetworkUtils.getNetworkType(getContext()) == NetworkType.UNAVAILABLE) {
            ((TextView)errorView.findViewById(R.id.lilithchat_sdk_tv_error_text)).setText(R.string.lilithchat_sdk_network_unavailable);
        } else if (msgId != 0) {
            ((TextView)errorView.findViewById(R.id.lilithchat_sdk_tv_error_text)).setText(msgId);
        }

        if (contentView.getVisibility() != View.GONE) {
            contentView.setVisibility(View.GONE);
            contentView.startAnimation(FadeAnimations.getFadeOut());
        }

        errorView.setVisibility(View.VISIBLE);
        // The error view always fades in, even when it was already visible.
        errorView.startAnimation(FadeAnimations.getFadeIn());
    }

    private void showContentNow() {
        if (loadingView != null && loadingView.getVisibility() != View.GONE) {
            loadingView.setVisibility(View.GONE);
            loadingView.startAnimation(FadeAnimations.getFadeOut());
        }

        if (errorView != null && errorView.getVisibility() != View.GONE) {
            errorView.setVisibility(View.GONE);
            errorView.startAnimation(FadeAnimations.getFadeOut());
        }

        contentView.setVisibility(View.VISIBLE);
        contentView.startAnimation(FadeAnimations.getFadeIn());
    }

    protected boolean isContentShown() {
        // Only VISIBLE counts as shown, so INVISIBLE content lets showContent run.
        return contentView.getVisibility() == View.VISIBLE;
    }

    protected Toolbar getToolbar() {
        return toolbar;
    }

    protected ViewGroup getAppBarContainer() {
        // The id is looked up by name at runtime, so it only exists if the app's resources define
        // it. getIdentifier returns 0 when they do not.
        final String APP_BAR_CONTAINER_NAME = "lilithchat_app_bar_container";
        if (appBarContainer == null) {
            Resources res = getContext().getResources();
            String pkg = getContext().getPackageName();
            int viewId = res.getIdentifier(APP_BAR_CONTAINER_NAME, "id", pkg);
            View v = null;
            if (viewId > 0) {
                // We found the container defined by host app.
                v = toolbar.findViewById(viewId);
            }
            // Toolbar extends ViewGroup, so the fallback always satisfies the cast below.
            if (v == null || !(v instanceof  ViewGroup)) {
                // Could not find the container from host app, use SDK container.
                v = toolbar;
            }
            // Cached, so the resource lookup runs only on the first call.
            appBarContainer = (ViewGroup)v;
        }
        return appBarContainer;
    }

    protected void setTitle(@StringRes int titleResId) {
        UiConfigs.getInstance().getToolbarStyler().setTitle(toolbar, titleResId);
    }

    protected void setTitle(CharSequence title) {
        UiConfigs.getInstance().getToolbarStyler().setTitle(toolbar, title);
    }

    protected void inflateMenu(@MenuRes int menuRes) {
        toolbar.inflateMenu(menuRes);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                return onMenuItemSelected(menuItem);
            }
        });
    }

    protected void showBackButton(boolean show) {
        UiConfigs.getInstance().getToolbarStyler().setBackButton(toolbar, show, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any exception is swallowed, and the finally block still finishes all activities.
                // getCurrentFocus can return null, for example, and the resulting exception is
                // caught here.
                try {
                    Rect r = new Rect();
                    getContext().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                    int screenHeight = getContext().getWindow().getDecorView().getHeight();

                    // r.bottom is the position above soft keypad or device button.
                    // if keypad is shown, the r.bottom is smaller than that before.
                    int keypadHeight = screenHeight - r.bottom;

                    // Consider the soft keypad is visible if the keypad height is higher than 10px
                    boolean isKeypadShown = keypadHeight > 10;

                    // For example, a decor height of 1920 with r.bottom at 1200 gives 720, so the
                    // keyboard is hidden. r.bottom at 1920 gives 0, so nothing is hidden.
                    if (isKeypadShown) {
                        InputMethodManager manager = (InputMethodManager)LilithChatInternal.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        manager.hideSoftInputFromWindow(getContext().getWindow().getCurrentFocus().getApplicationWindowToken(), 0);
                    }
                } catch (Exception ignored) {
                } finally {
                    onKeyboardDismissed();
                }
            }
        });
    }

    protected void showCloseButton(boolean show) {
        UiConfigs.getInstance().getToolbarStyler().setCloseButton(toolbar, show, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
    }

    protected void close() {
        // Hides only this page. Compare the back button, which finishes all activities.
        hide(true);
    }

    @Override
    public void onHide() {
        ViewUtils.hideSoftKeyboard(getView());
    }

    @Override
    public boolean onBackPressed() {
        // Back is always consumed by hiding this page with animation.
        hide(true);
        return true;
    }

    protected boolean onMenuItemSelected(MenuItem menuItem) {
        // Default returns false, leaving menu clicks unhandled.
        return false;
    }

    protected boolean onRetry() {
        // Default hook for the retry button. Its return value is ignored by the caller.
        return false;
    }
}
