/*
 * Exposes text setters for the refresh header and load-more footer of an OverScrollListView. Each
 * setter forwards its string to the matching header or footer view. When that view is null, the
 * setter does nothing, so a call made before the view is set has no effect and is not replayed
 * later.
 */
package sh.lilith.lilithchat.common.ui;

import android.content.Context;
import android.util.AttributeSet;

import sh.lilith.lilithchat.lib.ui.OverScrollListView;
import sh.lilith.lilithchat.lib.ui.PullToLoadMoreFooterView;
import sh.lilith.lilithchat.lib.ui.PullToRefreshHeaderView;

public class OverScrollListViewWrapper extends OverScrollListView {
    /**
     * Both fields start null, and every setter below checks its field before forwarding.
     */
    private PullToRefreshHeaderView refreshHeader;
    private PullToLoadMoreFooterView loadMoreFooter;

    public OverScrollListViewWrapper(Context context) {
        super(context);
    }

    public OverScrollListViewWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverScrollListViewWrapper(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The header setters cover the states of the refresh gesture: pulling, release-ready,
     * refreshing and finished.
     */
    public void setPTRPullText(String text) {
        if(refreshHeader!=null) {
            refreshHeader.setPullText(text);
        }
    }

    public void setPTRReleaseText(String text) {
        if(refreshHeader!=null) {
            refreshHeader.setReleaseText(text);
        }
    }

    public void setPTRRefreshText(String text) {
        if(refreshHeader!=null) {
            refreshHeader.setRefreshText(text);
        }
    }

    public void setPTRFinishText(String text) {
        if(refreshHeader!=null) {
            refreshHeader.setFinishText(text);
        }
    }

    /**
     * The footer setters cover pulling, clicking, release-ready and loading.
     */
    public void setPTLMPullText(String text) {
        if(loadMoreFooter!=null) {
            loadMoreFooter.setPullText(text);
        }
    }

    public void setPTLMClickText(String text) {
        if(loadMoreFooter!=null) {
            loadMoreFooter.setClickText(text);
        }
    }

    public void setPTLMReleaseText(String text) {
        if(loadMoreFooter!=null) {
            loadMoreFooter.setReleaseText(text);
        }
    }

    public void setPTLMLoadingText(String text) {
        if(loadMoreFooter!=null) {
            loadMoreFooter.setLoadingText(text);
        }
    }

}
