package com.galnotra.sdk;

import android.view.View;

import com.galnotra.sdk.special.uiless.SwitchChannelView;

/**
 * 切换账户点击监听，将点击转发给SwitchChannelView的切换监听器
 *
 */
public class SwitchChannelActionClickListener implements View.OnClickListener {

    final SwitchChannelView switchChannelView;

    public SwitchChannelActionClickListener(SwitchChannelView switchChannelView) {
        this.switchChannelView = switchChannelView;
    }

    @Override
    public void onClick(View v) {
        // This matches the item listener. Both forward to the same switch listener with the view's
        // channel type.
        if (SwitchChannelView.getSwitchListener(switchChannelView) != null) {
            SwitchChannelView.getSwitchListener(switchChannelView).onSwitchClick(
                    v, SwitchChannelView.getChannelType(switchChannelView)
            );
        }
    }
}
