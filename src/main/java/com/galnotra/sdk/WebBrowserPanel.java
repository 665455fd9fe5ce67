/*
 * Binds an inflated browser layout to behaviour. The constructor finds the header, scroll view,
 * error views, title, BrowserView and progress bar, and sets placeholder texts. It then installs a
 * gesture detector, the scroll-top and retry listeners, and the PageLoadClient and
 * ProgressChromeClient pair. Those listener classes change the package-private fields directly and
 * reach the private helpers through the static apply methods. The showing and hiding flags are
 * shared with both animation listeners and keep header animations from overlapping.
 */
package com.galnotra.sdk;

import android.content.res.Resources;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galnotra.sdk.base.web.BrowserView;

/**
 * 浏览器控件
 */
public class WebBrowserPanel {
    private static final String TAG = "SDKBrowser";

    /**
     * Set by PageLoadClient on a load error and cleared at each page start. It decides whether
     * titles go to the error text and whether a finished page hides the error layout.
     */
    boolean hasError;
    private View errorLayout;
    TextView errorText;
    private Button retryButton;

    private ScrollView scrollView;

    /**
     * True while the slide-up runs; set by HideAnimationListener.
     */
    boolean hiding = false;

    /**
     * True while the slide-down runs; set by ShowAnimationListener.
     */
    boolean showing = false;

    View header;

    /**
     * Set only through setTitle. While it is non-null, page titles leave the header text alone,
     * except after an error.
     */
    String title;

    /**
     * Holds the last address given to loadUrl or the last http page start. While it is null, retry
     * keeps the error layout shown.
     */
    String url;

    /**
     * While true, animateHeader returns at once and the header stays as setHeaderLocked left it.
     */
    private boolean headerLocked = false;

    BrowserView browserView;

    /**
     * 进度条
     */
    ProgressBar progressBar;

    /**
     * 标题栏
     */
    TextView titleText;
    /**
     * PageLoadClient sets this to true on each finished page; no code shown here sets it back to
     * false.
     */
    public boolean pageFinished = false;
    private GestureDetector gestureDetector;

    // Lets the separate listener classes reach the private helpers below.
    static void applyErrorVisibility(WebBrowserPanel panel, int visibility) {
        panel.setErrorVisibility(visibility);
    }

    static void applyHeaderAnimation(WebBrowserPanel panel, boolean show) {
        panel.animateHeader(show);
    }


    public WebBrowserPanel(View container) {

        header = container.findViewById(R.id.layout_header);
        // The header starts GONE, so the first page start triggers the slide-down animation.
        header.setVisibility(View.GONE);
        scrollView = container.findViewById(R.id.layout_scroll);



        errorLayout = container.findViewById(R.id.layout_error);
        errorText = errorLayout.findViewById(R.id.tv_error_msg);
        retryButton = errorLayout.findViewById(R.id.btn_retry);
        titleText = container.findViewById(R.id.tv_title);



        browserView = (BrowserView) container.findViewById(R.id.view_browser_view);
        progressBar = (ProgressBar) container.findViewById(R.id.view_loading_progress);
        // Matches the 0 to 100 range that WebChromeClient reports progress in.
        progressBar.setMax(100);

        Resources resources = container.getResources();
        int toolbarHeight = resources.getDimensionPixelSize(R.dimen.lilith_sdk_common_browser_title_height);

        // Each label picks one of two string resource names according to SdkRuntime's isForeign
        // flag.
        titleText.setText(ResourceUtil.resolveStringResource(SdkRuntime.getInstance().getContext(), SdkRuntime.getInstance().isForeign(), "lilith_sdk_abroad_connecting", "lilith_sdk_domestic_loading"));
        errorText.setText(ResourceUtil.resolveStringResource(SdkRuntime.getInstance().getContext(), SdkRuntime.getInstance().isForeign(), "lilith_sdk_abroad_err_connection", "lilith_sdk_domestic_err_connection"));
        retryButton.setText(ResourceUtil.resolveStringResource(SdkRuntime.getInstance().getContext(), SdkRuntime.getInstance().isForeign(), "lilith_sdk_abroad_retry", "lilith_sdk_domestic_retry"));

        gestureDetector = new GestureDetector(browserView.getContext(), new BrowserGestureListener(this));
        // The detector watches the page's touches; the page still handles them itself.
        browserView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });

        browserView.setOnScrollTopListener(new PanelScrollTopListener(this));

        retryButton.setOnClickListener(new RetryClickListener(this));

        bindWebListeners();


    }

    /**
     * Locking hides the header at once. Unlocking only clears the flag; the header reappears on
     * the next slide-down.
     */
    public void setHeaderLocked(boolean locked) {
        if (locked) {
            headerLocked = true;
            header.setVisibility(View.GONE);
        } else {
            this.headerLocked = false;
        }
    }

    /**
     * With show true it slides the header up by its own height, but only when the scroll view is
     * scrolled past that height, the header is visible or showing, and no slide-up is running. For
     * example, with a 48 px header a scrollY of 100 starts the slide, while 30 does nothing. With
     * show false it slides down from minus that height to 0, if the header is GONE or hiding and
     * no slide-down is running.
     */
    private void animateHeader(boolean show) {
        Resources resources = header.getResources();
        int toolbarHeight = resources.getDimensionPixelSize(R.dimen.lilith_sdk_common_browser_title_height);

        if (headerLocked) {
            return;
        }
        if (show) {

            if (scrollView.getScrollY() > toolbarHeight) {
                if (header.getVisibility() == View.VISIBLE || showing) {
                    if (!hiding) {
                        TranslateAnimation animation = new TranslateAnimation(0,0,0,-toolbarHeight);
                        // Fill-after keeps the final translation after the animation ends, so the
                        // header stays shifted up until HideAnimationListener makes it GONE.
                        animation.setFillBefore(true);
                        animation.setFillEnabled(true);
                        animation.setFillAfter(true);
                        animation.setDuration(400);
                        animation.setAnimationListener(new HideAnimationListener(this));
                        header.startAnimation(animation);
                    }
                }
            }

        } else {
            if (header.getVisibility() == View.GONE || hiding ) {
                if (!showing) {
                    TranslateAnimation animation = new TranslateAnimation(0,0,-toolbarHeight, 0);
                    animation.setFillBefore(true);
                    animation.setFillEnabled(true);
                    animation.setFillAfter(true);
                    animation.setDuration(400);
                    animation.setAnimationListener(new ShowAnimationListener(this));
                    header.startAnimation(animation);
                }
            }
        }

    }

    /**
     * A null title is ignored. Returns this, so calls can be chained.
     */
    public WebBrowserPanel setTitle(String title) {
        if (title != null) {
            titleText.setText(title);
            this.title = title;
        }

        return this;
    }

    /**
     * The address is stored before loading, so a failed first load can still be retried.
     */
    public void loadUrl(String url) {
        if (url != null){
            this.url = url;
            browserView.loadUrl(url);
        }

    }

    /**
     * Each call installs new PageLoadClient and ProgressChromeClient instances, replacing whatever
     * clients the browser view held.
     */
    public void bindWebListeners() {
        browserView.setWebViewClient( new PageLoadClient(this));
        browserView.setWebChromeClient( new ProgressChromeClient(this));
    }



    private void setErrorVisibility(int visibility) {
        errorLayout.setVisibility(visibility);
    }

    /**
     * Returns false when there is no history to go back to, leaving the caller to handle the back
     * action.
     */
    public boolean goBack() {
        if (browserView.canGoBack()) {
            browserView.goBack();
            return true;
        }
        return false;
    }

    public BrowserView getBrowserView() {
        return browserView;
    }

    public void destroy() {
        browserView.destroy();
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }
}
