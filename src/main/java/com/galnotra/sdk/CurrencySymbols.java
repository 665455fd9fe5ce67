/*
 * Exposes one static, publicly reassignable String-to-String map, initialised with a
 * CurrencySymbolMap.
 */
package com.galnotra.sdk;

import java.util.Map;

public class CurrencySymbols {
    //符号

    public static Map<String, String> currencySymbols = new CurrencySymbolMap();
}
