/*
 * Keeps one lazily created reporter per integer code from 1 to 13 and fans SDK events and
 * lifecycle calls out to them. A static registry maps each code to a reporter class. The class is
 * loaded by name, so absent modules are simply skipped. A code yields a reporter only if its class
 * is registered and isReporterEnabled finds its configuration. Named events are first translated
 * per code through the reportJson mapping that initReporters loads. initReporters must therefore
 * run before any event method, or each of them returns early. The latest deep link URI is also
 * tracked here and broadcast to SDK observers.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.report.CommonReporter;
import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.common.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

public class ReportCenter extends KeyedCache {

	/**
	 * Filled only by the static initializer. A code missing from it has no class that could be
	 * loaded.
	 */
	private static final Map<Integer, Class<? extends BaseReporter>> reporterClasses =
			new HashMap<Integer, Class<? extends BaseReporter>>();

	static {
		// Code 1 is referenced directly; every other code is loaded by class name so that a build
		// without that module still loads this class.
		registerReporter(1, CommonReporter.class);

		registerReporterByName(11, "com.galnotra.sdk.base.report.toutiao.ToutiaoReporter");

		registerReporterByName(3, "com.galnotra.sdk.base.report.adjust.AdjustReporter");
		registerReporterByName(13, "com.galnotra.sdk.base.report.firebase.FirebaseReporter");
		registerReporterByName(4, "com.galnotra.sdk.base.report.facebook.FacebookReporter");
		registerReporterByName(5, "com.galnotra.sdk.base.report.appsflyer.AppsFlyerReporter");
		registerReporterByName(6, "com.galnotra.sdk.base.report.playphone.PlayPhoneReporter");
		registerReporterByName(7, "com.galnotra.sdk.base.report.adwords.AdwordsReporter");
		registerReporterByName(8, "com.galnotra.sdk.base.report.talkingdata.TalkingDataReporter");
		registerReporterByName(9, "com.galnotra.sdk.domestic.reporter.GDTReporter");
		registerReporterByName(10, "com.galnotra.sdk.base.report.reyun.ReyunReporter");
		registerReporterByName(2, "com.galnotra.sdk.base.report.mat.MATReporter");
		registerReporterByName(12, "com.galnotra.sdk.base.report.gdt.GDTReport");
	}

	/**
	 * Supplies the object for a key through createReporter, so a disabled or unloadable code gives
	 * null.
	 */
	@Override
	protected Object create(int key) {
		return createReporter(key);
	}

	/**
	 * A class name that cannot be loaded prints a stack trace and leaves its code unregistered;
	 * the static initializer carries on with the next code.
	 */
	private static void registerReporterByName(int reporterCode, String reporterClassPath) {
		if (TextUtils.isEmpty(reporterClassPath)) {
			return;
		}
		try {
			Class<?> reporterClass = Class.forName(reporterClassPath);
			registerReporter(reporterCode, (Class<? extends BaseReporter>) reporterClass);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	private static void registerReporter(int reporterCode, Class<? extends BaseReporter> clazz) {
		if (clazz != null) reporterClasses.put(reporterCode, clazz);
	}

	/**
	 * Returns null for a code that is not registered.
	 */
	public static final Class<? extends BaseReporter> getReporterClass(int i) {
		return reporterClasses.get(i);
	}

	/**
	 * check if this reporter is available.
	 */
	public static boolean isReporterEnabled(int reporterCode) {
		// Without an Application no configuration can be read, so every code is treated as
		// disabled.
		Application application = LilithSDK.getInstance().getApplication();
		if (application == null) {
			return false;
		}

		// Most codes are enabled by one non-empty config value; for example, code 5 needs
		// "lilith_sdk_apps_flyer_token". Codes 1 and 13 are always enabled. Code 9 has no case and
		// falls to default, so it is always disabled.
		switch (reporterCode) {
			case 5:
				return !TextUtils.isEmpty(AppUtils.getConfigValue(application, "lilith_sdk_apps_flyer_token", String.class, null));
			case 8:
				return !TextUtils.isEmpty(AppUtils.getConfigValue(application, "lilith_sdk_talking_data_app_id", String.class, null));
			case 4: {
				// The Facebook reporter also needs API level 15 or higher, whatever its config
				// holds.
				if (Build.VERSION.SDK_INT < 15) {
					return false;
				}

				if (TextUtils.isEmpty(AppUtils.getConfigValue(application, "lilith_sdk_facebook_app_id", String.class, null))) {
					return false;
				}
				return true;
			}
			case 1: {
				return true;
			}
			case 3: {
				return !TextUtils.isEmpty(AppUtils.getConfigValue(application, "lilith_sdk_adjust_app_token", String.class, null));
			}
			// Both MAT values must be present; either one empty disables it.
			case 2: {
				if (TextUtils.isEmpty(AppUtils.getConfigValue(application, "lilith_sdk_mat_ad_id", String.class, null))) {
					return false;
				}

				if (TextUtils.isEmpty(AppUtils.getConfigValue(application, "lilith_sdk_mat_conversation_key", String.class, null))) {
					return false;
				}

				return true;
			}
			case 6: {
				return !TextUtils.isEmpty(AppUtils.getConfigValue(application, "lilith_sdk_playphone_secret_key", String.class, null));
			}
			case 13: {
				return true;
			}
			case 12: {
				if (TextUtils.isEmpty(AppUtils.getConfigValue(application, "lilith_sdk_gdt_app_secret", String.class, null))) {
					return false;
				}
				if (TextUtils.isEmpty(AppUtils.getConfigValue(application, "lilith_sdk_gdt_app_id", String.class, null))) {
					return false;
				}
				return true;
			}
			case 7: {
				return !TextUtils.isEmpty(AppUtils.getConfigValue(application, "lilith_sdk_adwords_conversion_id", String.class, null));
			}
			case 11: {
				return !TextUtils.isEmpty(AppUtils.getConfigValue(application, "lilith_sdk_toutiao_app_id", String.class, null));
			}
			case 10: {
				return !TextUtils.isEmpty(AppUtils.getConfigValue(application, "lilith_sdk_reyun_app_key", String.class, null));
			}
			default: {
				return false;
			}
		}
	}

	/**
	 * Overwritten on every resume and new intent, so it holds only the most recent intent's data
	 * and may be null.
	 */
	private Uri deepLinkUri;

	public final Uri getDeepLinkUri() {
		return deepLinkUri;
	}

	public final void setDeepLinkUri(Uri deepLinkUri) {
		this.deepLinkUri = deepLinkUri;
		// Observers are notified with the pair {14, uri string} only for a non-null URI; clearing
		// to null is silent.
		if (this.deepLinkUri != null) {
			Object[] params = new Object[]{14, deepLinkUri.toString()};
			LilithSDK.getInstance().notifySDKObservers(params);
		}
	}


	// mapping of standard events to each reporter's own event names, read from assets
	private String reportJson;


	/**
	 * Each enabled reporter is created on first access, then gets onCreate before setOwner.
	 * Disabled codes are skipped.
	 */
	public void initReporters() {
		for (int i = 1; i <= 13; ++i) {
			BaseReporter reporter = (BaseReporter) get(i);
			if (reporter != null) {
				reporter.onCreate();
				reporter.setOwner(this);
			}
		}

		// Inside the SDK process the asset is read through SdkRuntime's context; elsewhere it is
		// read through the Application.
		Context context = LilithSDK.getInstance().isSDKProcess() ? SdkRuntime.getInstance().getContext() : LilithSDK.getInstance().getApplication();
		try {
			// If the read fails, reportJson stays null and every mapped event method returns
			// without reporting.
			reportJson = AppUtils.readStringFromAssets(context, "reportJson.txt");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Besides forwarding the resume, this takes the deep link from the activity's intent; a null
	 * activity clears it.
	 */
	public void onActivityResumed(Activity activity) {
		if (activity != null) {
			this.setDeepLinkUri(activity.getIntent().getData());
		} else {
			this.setDeepLinkUri((Uri) null);
		}

		for (int i = 1; i <= 13; ++i) {
			BaseReporter reporter = (BaseReporter) get(i);
			if (reporter != null) {
				reporter.doOnResumeInMainProcess(activity);
			}
		}
	}

	/**
	 * A null intent clears the deep link, and reporters still receive the call with the null
	 * intent.
	 */
	public void onNewIntent(Activity activity, Intent intent) {
		if (intent != null) {
			this.setDeepLinkUri(intent.getData());
		} else {
			this.setDeepLinkUri((Uri) null);
		}
		for (int i = 1; i <= 13; ++i) {
			BaseReporter reporter = (BaseReporter) get(i);
			if (reporter != null) {
				reporter.onActivityNewIntent(activity, intent);
			}
		}
	}

	/**
	 * Forwarded to every enabled reporter, including code 1.
	 */
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		for (int i = 1; i <= 13; ++i) {
			BaseReporter reporter = (BaseReporter) get(i);
			if (reporter != null) {
				reporter.onRestoreState(savedInstanceState);
			}
		}
	}

	public void onSaveInstanceState(Bundle savedInstanceState) {
		for (int i = 1; i <= 13; ++i) {
			BaseReporter reporter = (BaseReporter) get(i);
			if (reporter != null) {
				reporter.onSaveState(savedInstanceState);
			}
		}
	}

	/**
	 * @param standardEventId 标准事件
	 * @param dataType        事件类型
	 * @param args            参数
	 */
	public void reportEvent(String standardEventId, String dataType, String... args) {
		// For each code from 2 to 13, the standard event id is mapped to that reporter's own token
		// and name and dispatched. For example, an id mapped only for code 3 reaches only the
		// Adjust reporter.
		for (int i = 1; i <= 13; ++i) {
			if (i == 1) {//lilith不处理
				continue;
			}

			// Checked on the first pass (i == 2), so a missing mapping ends the whole call before
			// any reporter is reached.
			if (TextUtils.isEmpty(reportJson)) {//reportJson is null,cant report any
				LogUtils.e("ReportCenter", "reportJson is null,cant report any");
				return;
			}
			Pair<String, String> eventIdAndDataType = AppUtils.getRealName(reportJson, standardEventId, i);
			// A code without a mapping is skipped; only both token and name empty counts as missing.
			if (eventIdAndDataType == null || (TextUtils.isEmpty(eventIdAndDataType.first) && TextUtils.isEmpty(eventIdAndDataType.second))) {//realToken or realName is null,cant report any
				LogUtils.e("ReportCenter", "realToken or realName is null,cant report any " + i);
				continue;
			}

			String realToken = eventIdAndDataType.first;
			String realName = eventIdAndDataType.second;

			reportEventTo(i, realToken, realName, args);
		}
	}

	/**
	 * Sends already-resolved token and name to one reporter without consulting reportJson; it does
	 * nothing for a disabled code.
	 */
	public void reportEventTo(int collectorType, String realToken, String realName, String... args) {
		BaseReporter reporter = (BaseReporter) get(collectorType);
		if (reporter != null) {
			reporter.report(realToken, realName, args);
		}
	}

	/**
	 * This and the single-code dispatchers below do nothing when the code's reporter is disabled
	 * or not registered.
	 */
	public void initReporter(int type) {
		BaseReporter reporter = (BaseReporter) get(type);
		if (reporter != null) {
			reporter.reportInit();
		}
	}

	public void getReporterVersion(int type) {
		BaseReporter reporter = (BaseReporter) get(type);
		if (reporter != null) {
			reporter.reportGetVersion();
		}
	}

	public void reportBeginLogin(int type, int from, String code) {
		BaseReporter reporter = (BaseReporter) get(type);
		if (reporter != null) {
			reporter.reportBeginLogin(from, code);
		}
	}

	public void reportEndLogin(int type, int from, String event, String code, boolean success) {
		BaseReporter reporter = (BaseReporter) get(type);
		if (reporter != null) {
			reporter.reportEndLogin(from, event, code, success);
		}
	}

	/**
	 * @param type 标准渠道
	 */
	public void reportDownload(int type, String event, int retCode, String url, String error, boolean success) {
		BaseReporter reporter = (BaseReporter) get(type);
		if (reporter != null) {
			reporter.reportDownload(event, retCode, url, error, success);
		}
	}

	public void dispatchPrePay(int type) {
		BaseReporter reporter = (BaseReporter) get(type);
		if (reporter != null) {
			reporter.reportPrePay();
		}
	}

	public void dispatchPayFailed(int type) {
		BaseReporter reporter = (BaseReporter) get(type);
		if (reporter != null) {
			reporter.reportPayFailed();
		}

	}

	public void dispatchPaySuccess(int type) {
		BaseReporter reporter = (BaseReporter) get(type);
		if (reporter != null) {
			reporter.reportPaySuccess();
		}
	}

	public void dispatchErrorLog(int type, String log) {
		BaseReporter reporter = (BaseReporter) get(type);
		if (reporter != null) {
			reporter.reportErrorLog(log);
		}
	}

	/**
	 * Uses the same per-code mapping and skipping rules as reportEvent, and passes currency and
	 * revenue along.
	 */
	public void reportEventWithRevenue(String standardEventId, String dataType, String currency, double revenue, String... args) {
		for (int i = 1; i <= 13; ++i) {
			if (i == 1) {//lilith不处理
				continue;
			}

			if (TextUtils.isEmpty(reportJson)) {//reportJson is null,cant report any
				LogUtils.e("ReportCenter", "reportJson is null,cant report any");
				return;
			}
			Pair<String, String> eventIdAndDataType = AppUtils.getRealName(reportJson, standardEventId, i);
			if (eventIdAndDataType == null || (TextUtils.isEmpty(eventIdAndDataType.first) && TextUtils.isEmpty(eventIdAndDataType.second))) {//realToken or realName is null,cant report any
				LogUtils.e("ReportCenter", "realToken or realName is null,cant report any " + i);
				continue;
			}


			String realToken = eventIdAndDataType.first;
			String realName = eventIdAndDataType.second;

			dispatchWithRevenue(i, realToken, realName, currency, revenue, args);
		}
	}


	/**
	 * @param type     标准渠道
	 */
	public void dispatchWithRevenue(int type, String realToken, String realName, String currency, double revenue, String... args) {
		BaseReporter reporter = (BaseReporter) get(type);
		if (reporter != null) {
			reporter.reportWithRevenue(realToken, realName, currency, revenue, args);
		}
	}

	/**
	 * The game activity's new intent, sent over from the game process: its data becomes the deep
	 * link, as in onNewIntent.
	 */
	public void reportExit(Bundle bundle) {
		onNewIntent(null, bundle == null ? null : (Intent) bundle.getParcelable("intent"));
	}

	/**
	 * Unlike onActivityResumed, this leaves the deep link untouched and passes only the Bundle.
	 */
	public void onResume(Bundle bundle) {
		for (int i = 1; i <= 13; ++i) {
			BaseReporter reporter = (BaseReporter) get(i);
			if (reporter != null) reporter.doOnResume(bundle);
		}
	}

	public void onPause(Bundle bundle) {
		for (int i = 1; i <= 13; ++i) {
			BaseReporter reporter = (BaseReporter) get(i);
			if (reporter != null) reporter.doOnPause(bundle);
		}
	}

	public void onResumeInMainProcess(Activity activity) {
		for (int i = 1; i <= 13; ++i) {
			BaseReporter reporter = (BaseReporter) get(i);
			if (reporter != null) reporter.doOnResumeInMainProcess(activity);
		}
	}

	public void onPauseInMainProcess(Activity activity) {
		for (int i = 1; i <= 13; ++i) {
			BaseReporter reporter = (BaseReporter) get(i);
			if (reporter != null) reporter.doOnPauseInMainProcess(activity);
		}
	}


	/**
	 * Uses the same mapping and skipping rules as reportEvent, but calls each reporter's
	 * main-process entry point.
	 */
	public void reportEventInMainProcess(String standardEventId, String dataType, String... args) {
		for (int i = 1; i <= 13; ++i) {
			if (i == 1) {//lilith不处理
				continue;
			}

			if (TextUtils.isEmpty(reportJson)) {//reportJson is null,cant report any
				LogUtils.e("ReportCenter", "reportJson is null,cant report any");
				return;
			}
			Pair<String, String> eventIdAndDataType = AppUtils.getRealName(reportJson, standardEventId, i);
			if (eventIdAndDataType == null || (TextUtils.isEmpty(eventIdAndDataType.first) && TextUtils.isEmpty(eventIdAndDataType.second))) {//realToken or realName is null,cant report any
				LogUtils.e("ReportCenter", "realToken or realName is null,cant report any" + i);
				continue;
			}

			String realToken = eventIdAndDataType.first;
			String realName = eventIdAndDataType.second;
			dispatchInMainProcess(i, realToken, realName, args);
		}
	}


	/**
	 * @param type     标准渠道
	 */
	public void dispatchInMainProcess(int type, String realToken, String realName, String... args) {
		BaseReporter reporter = (BaseReporter) get(type);
		if (reporter != null) {
			reporter.reportInMainProcess(realToken, realName, args);
		}
	}

	/**
	 * Uses the same mapping and skipping rules, and passes currency and revenue to each reporter's
	 * main-process revenue method.
	 */
	public void reportRevenueInMainProcess(String standardEventId, String dataType, String currency, double revenue, String... args) {
		for (int i = 1; i <= 13; ++i) {
			if (i == 1) {//lilith不处理
				continue;
			}

			if (TextUtils.isEmpty(reportJson)) {//reportJson is null,cant report any
				LogUtils.e("ReportCenter", "reportJson is null,cant report any");
				return;
			}
			Pair<String, String> eventIdAndDataType = AppUtils.getRealName(reportJson, standardEventId, i);
			if (eventIdAndDataType == null || (TextUtils.isEmpty(eventIdAndDataType.first) && TextUtils.isEmpty(eventIdAndDataType.second))) {//realToken or realName is null,cant report any
				LogUtils.e("ReportCenter", "realToken or realName is null,cant report any " + i);
				continue;
			}


			String realToken = eventIdAndDataType.first;
			String realName = eventIdAndDataType.second;

			dispatchRevenueInMainProcess(i, realToken, realName, currency, revenue, args);
		}
	}


	/**
	 * @param dataType 标准渠道
	 */
	public void dispatchRevenueInMainProcess(int dataType, String realToken, String realName, String currency, double revenue, String... args) {
		BaseReporter reporter = (BaseReporter) get(dataType);
		if (reporter != null) {
			reporter.reportWithRevenueInMainProcess(realToken, realName, currency, revenue, args);
		}
	}

	/**
	 * Unlike the mapped event methods, this and the methods below also reach code 1 and need no
	 * reportJson.
	 */
	public void dispatchRegister() {
		for (int i = 1; i <= 13; ++i) {
			BaseReporter reporter = (BaseReporter) get(i);
			if (reporter != null) {
				reporter.reportRegister();
			}
		}
	}

	public void dispatchLogin() {
		for (int i = 1; i <= 13; ++i) {
			BaseReporter reporter = (BaseReporter) get(i);
			if (reporter != null) {
				reporter.reportLogin();
			}
		}
	}

	/**
	 * Hands the User to each reporter's main-process register method.
	 */
	public void dispatchRegisterUser(User user) {
		for (int i = 1; i <= 13; ++i) {
			BaseReporter reporter = (BaseReporter) get(i);
			if (reporter != null) {
				reporter.reportRegisterInMainProcess(user);
			}
		}
	}

	public void dispatchLoginUser(User user) {
		for (int i = 1; i <= 13; ++i) {
			BaseReporter reporter = (BaseReporter) get(i);
			if (reporter != null) {
				reporter.reportLoginInMainProcess(user);
			}
		}
	}

	/**
	 * Returns null when the code is disabled. For example, code 3 with an empty
	 * "lilith_sdk_adjust_app_token" gives null, while with a token it gives a reflected
	 * AdjustReporter. Code 1 is constructed directly.
	 */
	protected BaseReporter createReporter(int i) {
		if (!isReporterEnabled(i)) {
			return null;
		} else {
			return i != 1 ? newReporterInstance(reporterClasses.get(i)) : new CommonReporter();
		}
	}

	/**
	 * Needs an accessible no-argument constructor; a null class or any instantiation exception
	 * yields null after printing the trace.
	 */
	private static final BaseReporter newReporterInstance(Class<? extends BaseReporter> clazz) {
		if (clazz == null) {
			return null;
		} else {
			try {
				return clazz.newInstance();
			} catch (Exception exp) {
				exp.printStackTrace();
				return null;
			}
		}
	}
}
