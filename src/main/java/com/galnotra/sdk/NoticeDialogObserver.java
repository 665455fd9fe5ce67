/*
 * Wraps the code-2 payload callbacks with a maintenance check. A payload whose maint object has
 * is_maint equal to 0 triggers a broadcast and a notice dialog, and the subclass callback is then
 * skipped. Any other payload, including null, reaches onMaintenanceAbsent on success or
 * onMaintenanceCheckFailed on failure.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

public class NoticeDialogObserver extends PayloadObserver {
	/**
	 * Held weakly so the activity can be collected. After that, every result goes to the subclass
	 * hooks with no dialog.
	 */
	private WeakReference<Activity> activityRef;

	public NoticeDialogObserver(Activity activity) {
		super();

		activityRef = new WeakReference<Activity>(activity);
	}

	// Shows the maintenance notice when the payload reports is_maint == 0
	private boolean showMaintenanceDialog(JSONObject payload) {
		Activity activity = activityRef.get();

		if (activity == null || payload == null) {
			return false;
		}

		JSONObject maintPayload = null;
		int maintStatus = -1;
		String url = null;
		String msg = null;
		String btnText = null;
		boolean maintFlag = false;

		if (payload.has("maint")) {
			maintPayload = payload.optJSONObject("maint");

			if (maintPayload != null) {
				// The default of -1 keeps a missing or non-numeric is_maint from being read as 0.
				maintStatus = maintPayload.optInt("is_maint", -1);
				url = maintPayload.optString("url");
				msg = maintPayload.optString("msg");
				// Absent keys come back from optString as empty strings, which the isEmpty check
				// below handles.
				btnText = maintPayload.optString("button");
				maintFlag = (maintStatus == 0);
			}
		}

		if (maintFlag) {
			SdkRuntime runtime = SdkRuntime.getInstance();
			// The broadcast carrying type 16 is sent before the dialog is created.
			Intent intent = new Intent(ActionRegistry.ExtraKeys.getSdkPackageName(SdkRuntime.getInstance().getContext()));
			intent.putExtra("type", 16);
			activity.sendBroadcast(intent);
			NoticeDialog dialog = new NoticeDialog(activity);
			dialog.setCancelable(false);
			dialog.setTitleRightVisibility(View.GONE);
			dialog.setTitleText(ResourceUtil.resolveStringResource(activity, runtime.isForeign(), "lilith_sdk_abroad_title_announcement", "lilith_sdk_domestic_title_announcement"));
			dialog.setContentText(msg);

			// For example, an empty url with button text set still hides the left button, because
			// both values are required.
			if (TextUtils.isEmpty(url) || TextUtils.isEmpty(btnText)) {
				dialog.setLeftButtonVisibility(View.GONE);
			} else {
				Uri uri = Uri.parse(url);

				dialog.setLeftButtonVisibility(View.VISIBLE);
				dialog.setLeftButton(btnText, new NoticeLinkClickListener(this, uri, activity));
			}

			dialog.setRightButtonVisibility(View.GONE);
			dialog.show();
			return true;
		}

		return false;
	}

	@Override
	protected final void onSuccess(int statusCode, Map<String, String> params, JSONObject payload) {
		// The subclass hears of the success only when no dialog was shown.
		if (!showMaintenanceDialog(payload)) {
			onMaintenanceAbsent(statusCode, params, payload);
		}
	}

	@Override
	protected final void onFailure(int statusCode, Map<String, String> params, JSONObject payload) {
		if (!showMaintenanceDialog(payload)) {
			onMaintenanceCheckFailed(statusCode, params, payload);
		}
	}

	protected void onMaintenanceAbsent(int statusCode, Map<String, String> params, JSONObject payload) {
		
	}

	protected void onMaintenanceCheckFailed(int statusCode, Map<String, String> params, JSONObject payload) {
		
	}
}
