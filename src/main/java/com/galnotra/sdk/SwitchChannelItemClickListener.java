package com.galnotra.sdk;

import android.view.View;

import com.galnotra.sdk.special.uiless.SwitchChannelView;

/**
 * 切换账户点击监听，将点击转发给SwitchChannelView的切换监听器
 *
 */
public class SwitchChannelItemClickListener implements View.OnClickListener {

    final SwitchChannelView switchChannelView;

    public SwitchChannelItemClickListener(SwitchChannelView switchChannelView) {
        this.switchChannelView = switchChannelView;
    }

    @Override
    public void onClick(View v) {
        // The listener is looked up on every click, so it can be set or cleared after this object
        // is built.
        if (SwitchChannelView.getSwitchListener(switchChannelView) != null) {
            SwitchChannelView.getSwitchListener(switchChannelView).onSwitchClick(
                    v, SwitchChannelView.getChannelType(switchChannelView)
            );
        }
    }
}
