/*
 * Horizontal row built in code: a label that takes all spare width and a button on the right. The
 * whole row and the button each get their own click listener class, which is given the view
 * itself. The static getters give access to the channel type and switch listener stored at
 * construction.
 */
package com.galnotra.sdk.special.uiless;

import android.content.Context;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnotra.sdk.R;
import com.galnotra.sdk.SwitchChannelActionClickListener;
import com.galnotra.sdk.SwitchChannelItemClickListener;
import com.galnotra.sdk.common.constant.LoginType;

/**
 * One account channel row of the switch/link screen: the channel's name and an action button; a tap on
 * either goes to the listener with the channel's login type.
 */
public class SwitchChannelView extends LinearLayout {
    public interface OnSwitchListener {
        void onSwitchClick(android.view.View view, LoginType type);
    }

    private final LoginType channelType;
    private final OnSwitchListener switchListener;

    public SwitchChannelView(Context context, LoginType channelType, String name, OnSwitchListener listener) {
        super(context);
        this.channelType = channelType;
        this.switchListener = listener;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        TextView label = new TextView(context);
        label.setText(name);
        // Width 0 with weight 1 makes the label fill whatever space the button leaves, so a long
        // name cannot push the button out.
        addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        Button action = new Button(context);
        // Every row's button shows the same confirm text, so rows differ only by their label.
        action.setText(R.string.lilith_sdk_abroad_common_confirm);
        addView(action);
        setOnClickListener(new SwitchChannelItemClickListener(this));
        // The button consumes its own taps, so a tap on it reaches only this listener and not the
        // row's.
        action.setOnClickListener(new SwitchChannelActionClickListener(this));
    }

    public static OnSwitchListener getSwitchListener(SwitchChannelView view) {
        return view.switchListener;
    }

    public static LoginType getChannelType(SwitchChannelView view) {
        return view.channelType;
    }
}
