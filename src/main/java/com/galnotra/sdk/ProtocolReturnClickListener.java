/*
 * Subclass that adds no behaviour: every click goes through ProtocolV2DismissListener, built with
 * the same ProtocolActivity.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.abroad.activity.ProtocolActivity;

/**
 * "Return" button of ProtocolActivity's decline warning: the same as ProtocolV2DismissListener,
 * closes the warning and stays on the terms.
 */
public class ProtocolReturnClickListener extends ProtocolV2DismissListener {

    public ProtocolReturnClickListener(ProtocolActivity activity) {
        super(activity);
    }
}
