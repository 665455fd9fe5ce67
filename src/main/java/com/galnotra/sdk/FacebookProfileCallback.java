/*
 * Fills a ThirdPartyUserInfo from a Facebook Graph profile reply and passes it to the caller's
 * GoogleClient callback. Fields are copied only when present, so values already in the userInfo
 * survive if the reply leaves them out. Transport errors report code -2 with the userInfo as it
 * stood.
 */
package com.galnotra.sdk;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

class FacebookProfileCallback implements HttpRequestEngine.ResponseCallback {
    final FacebookProfileRequestRunnable outer;

    FacebookProfileCallback(final FacebookProfileRequestRunnable outer){
        this.outer = outer;
    }

    @Override
    public void onSuccess(int status_code, String respData, Bundle extras) {
        int error = 0;
        try {
            JSONObject object = new JSONObject(respData);
            if(object.has("error")){
                // A reply that carries an error key is reported with code 40, and none of its
                // fields are copied.
                error = 40;
            } else {
                if (object.has("name")) {
                    outer.userInfo.setName(object.optString("name"));
                }

                if (object.has("gender")) {
                    String gender = object.optString("gender");
                    // The gender match ignores case: female is 1, male is 2, and any other value
                    // leaves the existing gender untouched.
                    if ("female".equalsIgnoreCase(gender)) {
                        outer.userInfo.setGender(1);
                    } else if ("male".equalsIgnoreCase(gender)) {
                        outer.userInfo.setGender(2);
                    }
                }

                if (object.has("email")) {
                    outer.userInfo.setEmail(object.optString("email"));
                }

                // The avatar URL sits at picture.data.url. Each level is checked, so a partial
                // object only skips the avatar.
                if (object.has("picture")) {
                    JSONObject picture = object.optJSONObject("picture");
                    if (picture != null) {
                        if (picture.has("data")) {
                            JSONObject data = picture.optJSONObject("data");
                            if (data != null) {
                                if (data.has("url")) {
                                    outer.userInfo.setAvatarUrl(data.optString("url"));
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A body that is not JSON leaves error at 0, so the callback still reports success
            // with the userInfo as it was.
            e.printStackTrace();
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("ThirdPartyUserInfo", outer.userInfo);
        if(outer.callback != null){
            outer.callback.onCallback((error == 0), error, bundle);
        }
    }

    @Override
    public void onError(int status_code, Exception e, Bundle extras) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("ThirdPartyUserInfo", outer.userInfo);
        if(outer.callback != null){
            outer.callback.onCallback(false, -2, bundle);
        }
    }
}
