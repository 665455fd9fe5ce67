/*
 * Returns one of two merchant-name string resources from the SDK context, chosen on every call by
 * a boolean flag from the SdkRuntime singleton.
 */
package com.galnotra.sdk;

public class MerchantNameHelper {

    public static final String getMerchantName() {
        if (SdkRuntime.getInstance().isShowLilith()) {
            return SdkRuntime.getInstance().getContext().getString(
                    R.string.lilith_sdk_abroad_merchant_name_lilith);
        } else {
            return SdkRuntime.getInstance().getContext().getString(
                    R.string.lilith_sdk_abroad_merchant_name_banana_dog);
        }
    }
}
