/*
 * Builds a network and log diagnosis report and uploads it. The lifecycle methods start and stop
 * the three helpers, and onCreate must run first because NetDiagnoser needs its worker thread to
 * run commands. sendDiagnose gathers target URLs (the engine's resolved IP, the main server host
 * and any extra URLs) and traces each one. It joins the device and app context, the network lines,
 * the log tail and the recent logs into four text lines. These go into a JSON body with the base
 * fields and app uid, which is posted to /log/debug on the backup host.
 */
package com.galnotra.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.common.util.DeviceUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DiagnoseReporter implements Lifecycle {
	/**
	 * Grows with each addExtraUrl call and is never cleared, so every added URL is diagnosed in
	 * every later report.
	 */
	private final List<URL> extraUrls = new ArrayList<URL>();
	
	public DiagnoseReporter() {
	}
	
	private NetDiagnoser netDiagnoser = new NetDiagnoser();
	private LogTailReader logTailReader = new LogTailReader();
	private LogCollector logCollector = new LogCollector();

	@Override
	public void onCreate() {
		netDiagnoser.onCreate();
		logTailReader.onCreate();
		logCollector.onCreate();
	}

	@Override
	public void onDestroy() {
		netDiagnoser.onDestroy();
		logTailReader.onDestroy();
		logCollector.onDestroy();
	}

	public void addExtraUrl(URL url) {
		extraUrls.add(url);
	}

	/**
	 * Runs entirely on the calling thread and blocks through DNS lookups, per-URL traces (each
	 * command time-limited, up to 30 s for traceroute) and the upload.
	 */
	public boolean sendDiagnose() {
		Context context = SdkRuntime.getInstance().getContext();
		final List<URL> diagnoseUrls = new ArrayList<URL>();
		HttpRequestEngine httpEngine = SdkRuntime.getInstance().getHttpsEngine();
		String resolvedIP = httpEngine.getResolvedIp();
		// The resolved IP is skipped when empty; a malformed URL is only logged, so that target is
		// left out.
		if (!TextUtils.isEmpty(resolvedIP)) {
			try {
				diagnoseUrls.add(new URL("https", resolvedIP, ""));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		try {
			diagnoseUrls.add(new URL("https", ActionRegistry.ApiConstants.getServerHost(), ""));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		diagnoseUrls.addAll(extraUrls);
		
		// Fields are joined with '|' in this fixed order; the final empty string leaves an extra
		// separator at the end.
		final List<String> context_value = Arrays.asList(
				"android",
				DeviceUtils.getOSVersion(),
				AppUtils.getVersionName(context),
				"" + AppUtils.getVersionCode(context),
				"" + AppUtils.getSDKVersionCode(context),
				DeviceUtils.getLocalLanguage(context),
				DeviceUtils.getDeviceModel(),
				DeviceUtils.getAndroidId(context),
				DeviceUtils.getGoogleAdId(context),
				"");

		List<String> net = netDiagnoser.diagnoseAddresses(context, diagnoseUrls);
        
		// 生成诊断信息
        List<String> ss = Arrays.asList(
        		join(context_value, '|'),
        		join(net, '|'),
        		join(logTailReader.readLogTail(), '|'),
        		join(logCollector.collectRecentLogs(), '|')
        		);
        // Each of the four sections already ends with '|' from join, and joining them with '\n'
        // also leaves a trailing newline.
        String diagnoseMsg = join(ss, '\n');

        JSONObject jsonObject = new JSONObject();
        try {
            SdkRuntime.getInstance().fillBaseJson(jsonObject);
            // app_uid
            UserSessionManager userSessionManager = (UserSessionManager)SdkRuntime.getInstance().getManager(0);
            // A missing session manager or user simply leaves app_uid out of the body.
            if (userSessionManager != null) {
                User user = userSessionManager.getUser();
                if (user != null) {
                    jsonObject.put("app_uid", "" + user.getAppUid());
                }
            }

            jsonObject.put("context", diagnoseMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpRequestEngine.HttpResult result = SdkRuntime.getInstance().getHttpsEngine().requestHttpRaw(
                ActionRegistry.ApiConstants.getBackupHost(),
                ActionRegistry.ApiConstants.getBackupPort(),
                "/log/debug",
                jsonObject.toString(), null,
                1, true);

        boolean success = false;
        if (result != null && result.isSuccess() && !TextUtils.isEmpty(result.getBody())) {
            // Only a body of "success" (ignoring case and surrounding whitespace) counts; any
            // other body returns false even when the HTTP result succeeded.
            if ("success".equalsIgnoreCase(result.getBody().trim())) {
                success = true;
            }
        }

        return success;
	}
	
	/**
	 * Appends the separator after every element, including the last: ["a","b"] with '|' gives
	 * "a|b|", and null or empty input gives "".
	 */
	private String join(List<String> data, char separator) {
		StringBuilder sb = new StringBuilder();
		if (data != null && !data.isEmpty()) {
			for(String s : data) {
				sb.append(s);
				sb.append(separator);
			}
		}
		return sb.toString();
	}

}
