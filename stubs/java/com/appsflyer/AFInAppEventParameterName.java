/* Stand-in for AppsFlyer's event parameter names (see AppsFlyerLib). */
package com.appsflyer;

public class AFInAppEventParameterName {
    public static final String CURRENCY = "af_currency";
    public static final String REVENUE = "af_revenue";
}
