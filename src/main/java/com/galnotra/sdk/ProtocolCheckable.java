package com.galnotra.sdk;

import android.widget.CompoundButton;

/**
 * 注册协议是否打勾选定的接口。
 */
public interface ProtocolCheckable {

    /**
     * 设置监听器，用来实现所选状态是发生变化。
     */
    void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener l);

    /**
     * 设置协议勾选布局的缩放系数。
     *
     * @param scale 要设置的缩放系数。
     */
    void setProtocolActivityScale(float scale);

    /**
     * 返回协议是否已经勾选。
     *
     * @return 协议已经勾选，返回true；否则返回false。
     */
    boolean getChecked();

    /**
     * 设置是否勾选状态
     * @param b
     */
    void setChecked(boolean b);
}
