/*
 * Shows one web page in a notch-aware activity. onCreate applies the optional orientation and
 * hide-title extras, reads the URL and builds the web view. The web view is set up with
 * JavaScript, wide viewport, zoom, app cache, and DOM and database storage under the app's files
 * directory. setupWebView loads the URL, binds a WebViewClientImpl, then passes the layout to
 * initNotch. The back button finishes the activity; the static helpers let other classes read the
 * progress bar and replace the stored URL.
 */
package com.galnotra.sdk.base.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.galnotra.sdk.R;
import com.galnotra.sdk.WebViewClientImpl;

/**
 * 类功能说明：html页展示
 */
public class NormalWebActivity extends NotchActivity implements View.OnClickListener {
    /**
     * LilithSDK web view
     */
    private WebView webView;

    /**
     * LilithSDK common back button
     */
    private ImageButton backButton;

    /**
     * LilithSDK web view loading progress bar
     */
    private ProgressBar progressBar;
    /**
     * Container handed to initNotch so content is padded around display cutouts.
     */
    private LinearLayout safeLayout;

    /**
     * LilithSDK common web view url，required
     */
    public static final String urlExtra = "extra_url";

    /**
     * LilithSDK common web view title
     */
    public static final String titleExtra = "extra_title";

    /**
     * LilithSDK common web view orientation , default screenOrientation
     */
    public static final String orientationExtra = "extra_orientation";

    /**
     * 隐藏标题栏
     */
    public static final String hideTitleExtra = "extra_hide_title";

    /**
     * Changes only when the extra is present; true makes the back button invisible.
     */
    private boolean hideTitle;

    private String url;
    private String title;

    public static ProgressBar getProgressBar(NormalWebActivity activity) {
        return activity.progressBar;
    }

    /**
     * Returns the same URL so a caller can use it inline; only the field changes, and nothing is
     * reloaded here.
     */
    public static String setUrl(NormalWebActivity activity, String url) {
        activity.url = url;
        return url;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (null != intent) {
            // Without this extra, the orientation is left as the activity already has it.
            if (intent.hasExtra(orientationExtra)) {
                setRequestedOrientation(intent.getIntExtra(orientationExtra, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
            }
            if (intent.hasExtra(hideTitleExtra)) {
                hideTitle = intent.getBooleanExtra(hideTitleExtra, false);
            }
            if (intent.hasExtra(urlExtra)) {
                url = intent.getStringExtra(urlExtra);
            } else {
                // finish() only schedules closing, so setupWebView below still runs, with url left
                // null.
                finish();
            }
            // Skipped when there is no intent, which leaves every view field unset.
            setupWebView();
        }
    }

    private void setupWebView() {
        setContentView(R.layout.lilith_sdk_normal_web);
        safeLayout = (LinearLayout) findViewById(R.id.ll_normal_web_safe);
        backButton = (ImageButton) findViewById(R.id.ib_normal_back);
        backButton.setOnClickListener(this);
        progressBar = (ProgressBar) findViewById(R.id.pb_normal_loading);
        webView = (WebView) findViewById(R.id.wb_normal_web);
        if (hideTitle) {
            // INVISIBLE rather than GONE, so the button's space in the layout is kept.
            backButton.setVisibility(View.INVISIBLE);
        }
        WebSettings webSettings = webView.getSettings();
        webSettings.setDatabaseEnabled(false);
        // 允许使用JavaScript，否则网页上的按钮就不会有响应
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 与页面的适应性有关，在加载html的时候，有些html页面设置了viewport属性,需要将该属性值设置为TRUE。来增强WebView对HTML页面的支持。
        webSettings.setUseWideViewPort(true);
        // 用于设置缩放控制
        webSettings.setSupportZoom(true);
        //  设置应用缓存存放路径，关联下面的应用缓存策略
        webSettings.setAppCachePath(getFilesDir() + "/webcache");
        //  启动或禁止WebView使用应用缓存
        webSettings.setAppCacheEnabled(true);
        //设置是否自动加载图片,设置为true为默认值，否则图片无法加载
        webSettings.setLoadsImagesAutomatically(true);
        // 调用setLightTouchEnabled(true)时，轻触屏幕(tap类型)激活元素，将会有一个"pressd"类被动态的添加到元素上，进而使CSS的selector有效
        // 轻触激活(light touch)被启用，应当小心使用该方法，以免因为双重激活而导致'click' 事件被抑制
        webSettings.setLightTouchEnabled(false);
        // 允许开启H5网页Cache(ios上对应WebKit的DOM storage API)
        webSettings.setDomStorageEnabled(true);
        // 允许存储文件,ios需要跟DOM storage同时打开
        webSettings.setDatabaseEnabled(true);
        // Both the app-cache and database paths sit under getFilesDir, inside the app's private
        // storage.
        webSettings.setDatabasePath(getFilesDir()
                + "/localstorage");
        webView.loadUrl(url);
        bindWebViewClient();
        // The safe-area container and a background colour are handed to NotchActivity for cutout
        // padding.
        super.initNotch(safeLayout, R.color.pickerview_bgColor_default);
    }

    @Override
    public void onClick(View v) {
        // Only backButton registers this listener; other clicks are ignored.
        if (v == backButton) {
            finish();
        }
    }

    /**
     * Replaces any earlier client with a WebViewClientImpl built around this activity.
     */
    public void bindWebViewClient() {
        webView.setWebViewClient(new WebViewClientImpl(this));
    }
}
