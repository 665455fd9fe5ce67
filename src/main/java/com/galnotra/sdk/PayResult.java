/*
 * Value object holding a price, an item id and a PayType, all final and set only by the
 * constructor; it is declared Serializable so it can travel as a Serializable extra.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.common.constant.PayType;

import java.io.Serializable;

/**
 * A finished payment as the game's observers see it: price, item id and pay channel.
 */
public class PayResult implements Serializable {
    private final int price;
    private final String itemId;
    private final PayType payType;

    public PayResult(int price, String itemId, PayType payType) {
        this.price = price;
        this.itemId = itemId;
        this.payType = payType;
    }

    public int getPrice() {
        return price;
    }

    public String getItemId() {
        return itemId;
    }

    public PayType getPayType() {
        return payType;
    }
}
