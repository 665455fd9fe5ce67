/*
 * A clickable span on ProtocolV2Activity that opens the terms URL in the SDK's browser activity.
 * It passes the terms label and the activity's orientation, both read when the span is clicked.
 */
package com.galnotra.sdk;

import android.support.annotation.NonNull;
import android.view.View;

import com.galnotra.sdk.abroad.activity.ProtocolV2Activity;

public class ProtocolV2AgreementClickListener extends PlainLinkSpan {
    final ProtocolV2Activity activity;

    public ProtocolV2AgreementClickListener(ProtocolV2Activity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(@NonNull View view) {
        LilithSDK.getInstance().startBrowserActivity(
                activity, ProtocolV2Activity.getTermsUrl(activity),
                ProtocolV2Activity.getTermsLabel(activity), ProtocolV2Activity.getOrientation(activity));
    }
}
