/*
 * Fixed mapping from each pay channel to a unique numeric code, with TYPE_NONE carrying -1.
 */
package com.galnotra.sdk.common.constant;

/**
 * Pay channels; the pay type is the code sent to the server as "pay_type".
 */
public enum PayType {
    TYPE_NONE(-1),
    TYPE_GOOGLE(1),
    TYPE_PLAY_PHONE(2),
    TYPE_MY_CARD(3),
    TYPE_HUAWEI_ABROAD(4),
    TYPE_SAMSUNG(5),
    TYPE_ALI(6),
    TYPE_WECHAT(7),
    TYPE_UNION(8),
    TYPE_PAYSSION(9),
    TYPE_PAYPAL(10);

    private final int payType;

    PayType(int payType) {
        this.payType = payType;
    }

    public int getPayType() {
        return payType;
    }
}
