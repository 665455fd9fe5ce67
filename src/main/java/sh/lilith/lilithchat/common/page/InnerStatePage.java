/*
 * Switches an inner page between three panes: the content container from the layout, a loading
 * view and an error view. The loading and error views start as ViewStubs and are inflated the
 * first time they are needed. Each public show method checks the calling thread. On the main
 * looper it changes the views at once; on any other thread it posts the same work, so the views
 * are only touched on the UI thread. Each private *Now method hides the other panes and makes its
 * own visible, with optional fades. The retry button on the error pane calls onRetry, which
 * subclasses override.
 */
package sh.lilith.lilithchat.common.page;

import android.os.Looper;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import net.neevek.android.lib.paginize.InnerPage;
import net.neevek.android.lib.paginize.ViewWrapper;
import net.neevek.android.lib.paginize.annotation.InjectViewByName;
import net.neevek.android.lib.paginize.annotation.PageLayoutName;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.common.anim.FadeAnimations;
import sh.lilith.lilithchat.common.network.NetworkType;
import sh.lilith.lilithchat.common.network.NetworkUtils;

@PageLayoutName("lilithchat_sdk_inner_page_common")
public abstract class InnerStatePage extends InnerPage {

    /**
     * Read without null checks everywhere, so it must be injected before any show method runs.
     */
    @InjectViewByName("lilithchat_sdk_layout_content_container")
    private View contentView;
    /**
     * Stays null until the first showLoadingNow inflates the stub. Other methods treat null as
     * "never shown" and skip it.
     */
    private View loadingView;
    /**
     * Stays null until the first showErrorNow inflates its stub, and is treated the same way.
     */
    private View errorView;

    public InnerStatePage(ViewWrapper container) {
        super(container);
    }

    protected void showLoading(boolean animate) {
        // A text resource of 0 makes showLoadingNow keep whatever text the loading view already
        // has.
        showLoading(0, animate);
    }

    protected void showLoading(@StringRes final int textRes, final boolean animate) {
        // Looper.myLooper() returns null on a thread without a looper. That also fails this
        // comparison, so such callers take the posting branch.
        if (getContext().getMainLooper() == Looper.myLooper()) {
            showLoadingNow(textRes, animate);
        } else {
            // Posted work runs later on the UI thread. Calls from background threads therefore
            // take effect in the order they were posted.
            post(new Runnable() {
                @Override
                public void run() {
                    showLoadingNow(textRes, animate);
                }
            });
        }
    }

    protected void showError() {
        // Defaults are: keep the current message, show the retry button with its current text, and
        // keep the current image.
        showError(0, true, 0, 0);
    }

    protected void showError(@StringRes final int msgId, final boolean showRetrButton, @StringRes final int retryBtnTextResId, @DrawableRes final int bgImage) {
        if (getContext().getMainLooper() == Looper.myLooper()) {
            showErrorNow(msgId, showRetrButton, retryBtnTextResId, bgImage);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    showErrorNow(msgId, showRetrButton, retryBtnTextResId, bgImage);
                }
            });
        }
    }

    /**
     * The check reads visibility on the main thread, after any state change posted before it.
     */
    protected void showContent(final boolean animate) {
        if (getContext().getMainLooper() == Looper.myLooper()) {
            // Returning early when content is already visible avoids restarting its fade-in.
            if (isContentShown()) {
                return;
            }
            showContentNow(animate);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    if (!isContentShown()) {
                        showContentNow(animate);
                    }
                }
            });
        }
    }

    private void showLoadingNow(@StringRes int textRes, final boolean animate) {
        if (loadingView == null) {
            // ViewStub.inflate removes the stub from the hierarchy and can succeed only once. The
            // inflated view is therefore cached and the stub is never looked up again.
            loadingView = ((ViewStub)findViewById(R.id.lilithchat_sdk_stub_loading)).inflate();
        }

        // The check hides the error view only if it is VISIBLE or INVISIBLE, so no fade starts on
        // a view that is already gone.
        if (errorView != null && errorView.getVisibility() != View.GONE) {
            errorView.setVisibility(View.GONE);
            if (animate) {
                errorView.startAnimation(FadeAnimations.getFadeOut());
            }
        }

        if (textRes != 0) {
            ((TextView)loadingView.findViewById(R.id.lilithchat_sdk_tv_loading_text)).setText(textRes);
        }

        // Unlike showErrorNow, this hides the content whatever its current visibility is.
        contentView.setVisibility(View.GONE);
        if (animate) {
            contentView.startAnimation(FadeAnimations.getFadeOut());
        }
        loadingView.setVisibility(View.VISIBLE);
    }

    private void showErrorNow(@StringRes final int msgId, final boolean showRetryButton, @StringRes int retryBtnTextResId, @DrawableRes int bgImage) {
        if (errorView == null) {
            errorView = ((ViewStub)findViewById(R.id.lilithchat_sdk_layout_stub_error)).inflate();
        }

        // The retry listener is replaced on every call. A button hidden by an earlier call becomes
        // visible again here.
        if (showRetryButton) {
            final Button retryButton = (Button) errorView.findViewById(R.id.lilithchat_sdk_btn_retry);
            retryButton.setVisibility(View.VISIBLE);
            if (retryBtnTextResId != 0) {
                retryButton.setText(retryBtnTextResId);
            }

            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The boolean returned by onRetry is ignored here.
                    onRetry();
                }
            });
        } else {
            // The button is hidden here. A later call with showRetrButton set to true makes it
            // visible again.
            errorView.findViewById(R.id.lilithchat_sdk_btn_retry).setVisibility(View.GONE);
        }

        if (bgImage != 0) {
            final ImageView errorImg = (ImageView)errorView.findViewById(R.id.lilithchat_sdk_iv_error);
            errorImg.setImageResource(bgImage);
        }

        if (loadingView != null && loadingView.getVisibility() != View.GONE) {
            loadingView.setVisibility(View.GONE);
            // This method has no animate flag, so the loading view always fades out here.
            loadingView.startAnimation(FadeAnimations.getFadeOut());
        }

        // No network takes priority over msgId. For example, showError(someMsg, …) while offline
        // shows the network-unavailable text. With msgId 0 and a working network, the previous
        // text stays.
        if (NetworkUtils.getNetworkType(getContext()) == NetworkType.UNAVAILABLE) {
            ((TextView) errorView.findViewById(R.id.lilithchat_sdk_tv_error_text)).setText(R.string.lilithchat_sdk_network_unavailable);
        } else if (msgId != 0) {
            ((TextView) errorView.findViewById(R.id.lilithchat_sdk_tv_error_text)).setText(msgId);
        }

        if (contentView.getVisibility() != View.GONE) {
            contentView.setVisibility(View.GONE);
            contentView.startAnimation(FadeAnimations.getFadeOut());
        }

        errorView.setVisibility(View.VISIBLE);
        errorView.startAnimation(FadeAnimations.getFadeIn());
    }

    private void showContentNow(final boolean animate) {
        if (loadingView != null && loadingView.getVisibility() != View.GONE) {
            loadingView.setVisibility(View.GONE);
            if (animate) {
                loadingView.startAnimation(FadeAnimations.getFadeOut());
            }
        }

        if (errorView != null && errorView.getVisibility() != View.GONE) {
            errorView.setVisibility(View.GONE);
            if (animate) {
                errorView.startAnimation(FadeAnimations.getFadeOut());
            }
        }

        contentView.setVisibility(View.VISIBLE);
        if (animate) {
            contentView.startAnimation(FadeAnimations.getFadeIn());
        }
    }

    /**
     * Only VISIBLE counts as shown. INVISIBLE content makes showContent run its full switch.
     */
    protected boolean isContentShown() {
        return contentView.getVisibility() == View.VISIBLE;
    }

    /**
     * Default hook for the retry button, which does nothing. Subclasses override it to reload.
     */
    protected boolean onRetry() {
        return false;
    }
}
