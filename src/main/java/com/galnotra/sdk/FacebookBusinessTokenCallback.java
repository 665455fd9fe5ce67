/*
 * Graph request callback. When the returned JSON object has a token_for_business field, it passes
 * that string to the SDK singleton's reporting method under the key business_token.
 */
package com.galnotra.sdk;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.galnotra.sdk.base.strategy.login.facebook.FacebookLoginStrategy;

import org.json.JSONObject;

public class FacebookBusinessTokenCallback implements GraphRequest.GraphJSONObjectCallback
{
    final FacebookLoginStrategy strategy;

    public FacebookBusinessTokenCallback(FacebookLoginStrategy s)
    {
        strategy = s;
    }

    @Override
    public void onCompleted(JSONObject object, GraphResponse response)
    {
        try
        {
            if (object != null && object.has("token_for_business"))
            {
                String token = object.getString("token_for_business");
                LilithSDK.getInstance().reportToLilith("business_token", token);
            }
        }
        catch (Exception e)
        {
            // A JSON read failure is only printed. Nothing is reported and the callback returns
            // normally.
            e.printStackTrace();
        }
    }
}
