/*
 * Shows a web page in a WebBrowserPanel under a title bar whose container NotchActivity keeps
 * clear of display cutouts. The intent can fix the screen orientation and supplies the title and
 * URL; after recreation, the saved state supplies them instead. Back steps through page history
 * before leaving.
 */
package com.galnotra.sdk.base.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.galnotra.sdk.R;
import com.galnotra.sdk.WebBrowserPanel;

public class SDKBrowserActivity extends NotchActivity implements View.OnClickListener {
	public static final String EXTRA_URL = "extra_url";
	public static final String EXTRA_TITLE = "extra_title";
	/**
	 * 设置当前Activity的orientation，传入时按设定值来设置
	 */
	public static final String EXTRA_ORIENTATION = "extra_orientation";

	// 安全区域容器
	private FrameLayout titleBarContainer;
	// 返回按键
	private ImageButton backButton;
	// WebBrowser
	private WebBrowserPanel browserController;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			if (intent.hasExtra(EXTRA_ORIENTATION)) {
				setRequestedOrientation(intent.getIntExtra(EXTRA_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
			}
			initViews();
			// Saved state takes precedence over the intent, so a recreated activity reopens the
			// page last shown rather than the first URL. Both bundles use the same keys.
			applyExtras((savedInstanceState == null) ? intent.getExtras() : savedInstanceState);
			backButton = (ImageButton) findViewById(R.id.ib_back);
			backButton.setOnClickListener(this);
		}
	}

	private void initViews() {
		View parentView = getLayoutInflater().inflate(R.layout.lilith_sdk_browser, null);
		titleBarContainer = (FrameLayout) parentView.findViewById(R.id.ll_common_web_safe);
		// Registers the title bar container for safe-area margins, with the browser title bar
		// colour for notch overlays.
		super.initNotch(titleBarContainer,R.color.lilith_sdk_common_browser_title_bar);

		browserController = new WebBrowserPanel(parentView);
		setContentView(parentView);
	}

	private void applyExtras(Bundle arguments) {
		if (arguments == null) {
			return;
		}
		// 设置标题
		browserController.setTitle(arguments.getString(EXTRA_TITLE));
		// 设置网址
		browserController.loadUrl(arguments.getString(EXTRA_URL));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (browserController != null) {
			// 保存当前url
			outState.putString(EXTRA_URL, browserController.getUrl());
			// 保存当前title
			outState.putString(EXTRA_TITLE, browserController.getTitle());
		}
	}

	@Override
	public void onBackPressed() {
		// Uses the default back handling only when the panel's goBack returns false.
		if (!browserController.goBack()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		if(v == backButton){
			finish();
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		browserController.destroy();
	}
}
