/*
 * A clickable span on ProtocolV2Activity that opens the privacy URL in the SDK's browser activity.
 * It passes the policy label and the activity's orientation, both read when the span is clicked.
 */
package com.galnotra.sdk;

import android.support.annotation.NonNull;
import android.view.View;

import com.galnotra.sdk.abroad.activity.ProtocolV2Activity;

public class ProtocolV2PolicyClickListener extends PlainLinkSpan {
    final ProtocolV2Activity activity;

    public ProtocolV2PolicyClickListener(ProtocolV2Activity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(@NonNull View view) {
        LilithSDK.getInstance().startBrowserActivity(
                activity, ProtocolV2Activity.getPrivacyUrl(activity),
                ProtocolV2Activity.getPolicyLabel(activity), ProtocolV2Activity.getOrientation(activity));
    }
}
