/*
 * A WebView that its constructors set up for non-zooming, single-column HTML that prefers cached
 * content. Its loader injects a stylesheet link into an HTML string before displaying it, reading
 * the link's URL from Cache under "faq_css_url".
 */
package com.teldevo.support.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.teldevo.support.fs.Cache;

public class DKWebView extends WebView{
    private static final String TAG = "DaiKe";

    public DKWebView(Context context) {
        super(context);
        init();
    }

    public DKWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DKWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Leaves the WebView settings untouched while the view is rendered in the layout editor.
        if (isInEditMode()) return;

        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        getSettings().setDefaultTextEncodingName("UTF-8");
        getSettings().setSupportZoom(false);
        getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    }

    public void loadUrlData(String data) {
        // Null or empty data returns early without loading anything.
        if (TextUtils.isEmpty(data)) {
            return;
        }

        String cssUrl = Cache.getInstance().get("faq_css_url");
        final String HEADER = "<head>";
        String split_tag = "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + cssUrl + "\">";
        // With no "<head>" the stylesheet link goes before the content.
        int inserIndex = data.indexOf(HEADER) == -1 ? 0 : data.indexOf(HEADER) + HEADER.length();
        // For "<html><head><title>" the link lands right after "<head>", at index 12.
        StringBuilder builder = new StringBuilder(data);
        data = builder.insert(inserIndex, split_tag).toString();

        loadDataWithBaseURL("https://", data, "text/html","UTF-8", null);
    }
}
