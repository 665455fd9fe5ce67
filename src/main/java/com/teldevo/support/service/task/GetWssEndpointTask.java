/*
 * Asks the chat API for a websocket endpoint for the current user and retries every 5 seconds
 * until it gets a response. The only way out without a response is a 403 whose JSON body has
 * reason no_ongoing_tickets. In that case the has_ongoing_ticket and has_tickets flags are cleared
 * and null is returned, which makes ChattingWorker stop instead of connecting.
 */
package com.teldevo.support.service.task;

import com.teldevo.support.Support;
import com.teldevo.support.fs.Cache;
import com.teldevo.support.net.Request;
import com.teldevo.support.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GetWssEndpointTask extends Completable<String> {

    private static final String ENDPOINT = "/api/chats";

    @Override
    public String execute() throws Exception {
        JSONObject response;
        Request.HttpResponseWrapper wrapper;
        while (true) {
            // A fresh wrapper per attempt, so the status code and error body checked below come
            // from this request only.
            wrapper = new Request.HttpResponseWrapper();
            JSONObject params = new JSONObject();
            String uid = Support.isNewInfo ? Support.appUid : Support.userId;
            params.put("user_id", uid);
            response = Request.getInstance().post(ENDPOINT, params, wrapper);
            if (null != response) {
                break;
            }
            if (wrapper.statusCode == 403 && null != wrapper.errorMessage) {
                try {
                    // An error body that is not JSON is printed, and the attempt is retried like
                    // any other failure.
                    JSONObject object = new JSONObject(wrapper.errorMessage);
                    if ("no_ongoing_tickets".equals(object.optString("reason"))) {
                        Cache cache = Cache.getInstance();
                        cache.putBoolean("has_ongoing_ticket", false);
                        cache.putBoolean("has_tickets", false);
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            LogUtils.d("get ws endpoint failed, will retry in 5 seconds.");
            synchronized (this) {
                try {
                    wait(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return (null != response) ? response.optString("endpoint") : null;
    }
}
