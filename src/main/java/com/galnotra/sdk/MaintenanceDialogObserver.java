/*
 * Runs the code-1 login callbacks through a maintenance check. If the payload carries a maint
 * object with is_maint equal to 0, a broadcast is sent and a notice dialog is shown instead of
 * calling the subclass. Otherwise the result reaches onMaintenanceAbsent or
 * onMaintenanceCheckFailed unchanged.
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

public class MaintenanceDialogObserver extends LoginObserver {
	/**
	 * A weak reference lets the activity be collected. Once it is gone, no dialog is shown and
	 * results go straight to the subclass hooks.
	 */
	private WeakReference<Activity> activityRef;

	public MaintenanceDialogObserver(Activity activity) {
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
		// The value -1 matches the optInt fallback, so a missing or non-numeric is_maint never
		// counts as maintenance.
		int maintStatus = -1;
		String url = null;
		String msg = null;
		String btnText = null;
		boolean maintFlag = false;

		if (payload.has("maint")) {
			maintPayload = payload.optJSONObject("maint");

			if (maintPayload != null) {
				maintStatus = maintPayload.optInt("is_maint", -1);
				// optString yields an empty string for an absent key, which the isEmpty test below
				// treats as no link.
				url = maintPayload.optString("url");
				msg = maintPayload.optString("msg");
				btnText = maintPayload.optString("button");
				maintFlag = (maintStatus == 0);
			}
		}

		if (maintFlag) {
			SdkRuntime runtime = SdkRuntime.getInstance();
			// The broadcast with type 16 goes out before the dialog is built.
			Intent intent = new Intent(ActionRegistry.ExtraKeys.getSdkPackageName(SdkRuntime.getInstance().getContext()));
			intent.putExtra("type", 16);
			activity.sendBroadcast(intent);
			NoticeDialog dialog = new NoticeDialog(activity);
			dialog.setCancelable(false);
			dialog.setTitleRightVisibility(View.GONE);
			dialog.setTitleText(ResourceUtil.resolveStringResource(activity, runtime.isForeign(), "lilith_sdk_abroad_title_announcement", "lilith_sdk_domestic_title_announcement"));
			dialog.setContentText(msg);

			// For example, a url with no button text hides the left button, so no link is offered.
			if (TextUtils.isEmpty(url) || TextUtils.isEmpty(btnText)) {
				dialog.setLeftButtonVisibility(View.GONE);
			} else {
				Uri uri = Uri.parse(url);

				dialog.setLeftButtonVisibility(View.VISIBLE);
				dialog.setLeftButton(btnText, new MaintenanceLinkClickListener(this, uri, activity));
			}

			dialog.setRightButtonVisibility(View.GONE);
			dialog.show();
			return true;
		}

		return false;
	}

	@Override
	protected final void onSuccess(int statusCode, Map<String, String> params, JSONObject payload) {
		if (!showMaintenanceDialog(payload)) {
			onMaintenanceAbsent(statusCode, params, payload);
		}
	}

	@Override
	protected final void onFailure(int statusCode, Map<String, String> params, JSONObject payload) {
		// A failure whose payload still announces maintenance shows the dialog and skips
		// onMaintenanceCheckFailed.
		if (!showMaintenanceDialog(payload)) {
			onMaintenanceCheckFailed(statusCode, params, payload);
		}
	}

	protected void onMaintenanceAbsent(int statusCode, Map<String, String> params, JSONObject payload) {
		
	}

	protected void onMaintenanceCheckFailed(int statusCode, Map<String, String> params, JSONObject payload) {
		
	}
}
