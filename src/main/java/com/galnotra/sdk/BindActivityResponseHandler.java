package com.galnotra.sdk;

import com.galnotra.sdk.abroad.activity.BindActivity;

import java.util.Map;

import org.json.JSONObject;

/**
 * Success reports the bind to the game. Failure ends the bind flow, passing true to finishBind.
 */
public class BindActivityResponseHandler extends AccountObserver {

    final BindActivity activity;

    public BindActivityResponseHandler(BindActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    protected void onSuccessWithData(int requestCode, Map<String, String> reqParams,
                                     JSONObject successData) {
        activity.onBindSuccess();
    }

    @Override
    protected void onFailureWithData(int requestCode, Map<String, String> reqParams,
                                     JSONObject responseData) {
        // The request code is passed through, so finishBind can tell which request failed.
        activity.finishBind(requestCode, true);
    }
}
