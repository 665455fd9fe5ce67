/*
 * Reports events to Google AdWords conversion and remarketing tracking. onCreateInSdkProcess reads
 * a conversion id and the install, launch and purchase labels from app config, reports the
 * install, then loads a JSON file from assets that maps event names to per-event settings. report
 * and reportWithRevenue consult only that JSON, so any event it does not list is ignored. Each
 * entry's flag chooses conversion reporting, remarketing, or both, and reportResume sends usage
 * and launch reports on each resume.
 */
package com.galnotra.sdk.base.report.adwords;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.ads.conversiontracking.AdWordsAutomatedUsageReporter;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.ads.conversiontracking.AdWordsRemarketingReporter;
import com.galnotra.sdk.BaseReporter;
import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.common.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdwordsReporter extends BaseReporter {

    /**
     * Bit flags tested against an entry's flag value: 1 sends a conversion, 2 sends remarketing,
     * and 3 sends both.
     */
    private static final int FLAG_CONVERSION = 1;
    private static final int FLAG_REMARKETING = 2;

    private String conversionId;
    private String installLabel;
    private String launchLabel;
    private String purchaseLabel;
    /**
     * Null when the asset is missing, empty or not valid JSON; in that case report and
     * reportWithRevenue send nothing.
     */
    private JSONObject config;

    @Override
    public void onCreateInMainProcess() {
    }

    @Override
    public void onCreateInSdkProcess() {
        conversionId = AppUtils.getConfigValue(SdkRuntime.getInstance().getContext(),
                "lilith_sdk_adwords_conversion_id", String.class, null);
        installLabel = AppUtils.getConfigValue(SdkRuntime.getInstance().getContext(),
                "lilith_sdk_adwords_install_label", String.class, null);
        launchLabel = AppUtils.getConfigValue(SdkRuntime.getInstance().getContext(),
                "lilith_sdk_adwords_launch_label", String.class, null);
        purchaseLabel = AppUtils.getConfigValue(SdkRuntime.getInstance().getContext(),
                "lilith_sdk_adwords_purchase_label", String.class, null);
        // Install reporting uses only the config values, so it runs before the asset JSON is
        // loaded.
        reportInstall();

        String configContent = AppUtils.readStringFromAssets(LilithSDK.getInstance().getApplication(),
                "lilith_sdk_adwords_report.json");
        if (!TextUtils.isEmpty(configContent)) {
            try {
                config = new JSONObject(configContent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroyInSdkProcess() {

    }

    private void reportInstall() {
        if (!TextUtils.isEmpty(conversionId) && !TextUtils.isEmpty(installLabel)) {
            // Sent with value 0.00 and marked not repeatable, unlike the event and launch
            // conversions, which pass true.
            AdWordsConversionReporter.reportWithConversionId(SdkRuntime.getInstance().getContext(),
                    conversionId, installLabel, "0.00", false);
        }
    }

    @Override
    public void report(String eventName, String eventToken, Map<String, String> params) {
        if (TextUtils.isEmpty(eventName)) return;
        // An entry looks like {"flag":3,"label":"L","params":["item","level"]}. Here label is
        // needed before a conversion is sent, and params renames the caller's values for
        // remarketing.
        if (config != null && config.has(eventName)) {
            JSONObject eventConfig = config.optJSONObject(eventName);
            if (eventConfig.has("flag")) {
                int flag = eventConfig.optInt("flag");
                if ((flag & FLAG_CONVERSION) == FLAG_CONVERSION) {
                    if (eventConfig.has("label")) {
                        AdWordsConversionReporter.reportWithConversionId(SdkRuntime.getInstance().getContext(),
                                conversionId, eventConfig.optString("label"), "0.00", true);
                    }
                }
                if ((flag & FLAG_REMARKETING) == FLAG_REMARKETING) {
                    Map<String, Object> remarketingMap = new HashMap<>();
                    // action_type starts as the event name.
                    remarketingMap.put("action_type", eventName);
                    if (eventConfig.has("params")) {
                        JSONArray paramsArray = eventConfig.optJSONArray("params");
                        if (paramsArray != null && paramsArray.length() > 0
                                && params != null && params.size() > 0) {
                            int index = 0;
                            // Params names are matched by position in the map's iteration order.
                            // With keys k1, k2, k3 and params ["a","b"], k1's value goes under a
                            // and k2's under b, and the loop stops at k3 because index 2 reaches
                            // the array length. A key with an empty value is skipped but still
                            // uses up a position.
                            for (String key : params.keySet()) {
                                if (!TextUtils.isEmpty(key)) {
                                    String value = params.get(key);
                                    if (index < paramsArray.length() && !TextUtils.isEmpty(value)) {
                                        remarketingMap.put(paramsArray.optString(index, key), value);
                                    } else if (index >= paramsArray.length()) {
                                        break;
                                    }
                                }
                                index++;
                            }
                        }
                    }
                    // Remarketing is sent even when no params were mapped, carrying at least
                    // action_type.
                    AdWordsRemarketingReporter.reportWithConversionId(SdkRuntime.getInstance().getContext(),
                            conversionId, remarketingMap);
                }
            }
        }
    }

    @Override
    public void reportWithRevenue(String eventName, String eventToken, String currency,
                                  double revenue, Map<String, String> params) {
        if (TextUtils.isEmpty(eventName)) return;
        if (config != null && config.has(eventName)) {
            JSONObject eventConfig = config.optJSONObject(eventName);
            if (eventConfig.has("flag")) {
                int flag = eventConfig.optInt("flag");
                if ((flag & FLAG_CONVERSION) == FLAG_CONVERSION) {
                    // The config label wins. Only an event named Purchase with no label falls back
                    // to purchaseLabel, and a null label skips the conversion while remarketing
                    // may still be sent.
                    String label = null;
                    if (eventConfig.has("label")) {
                        label = eventConfig.optString("label");
                    } else if ("Purchase".equals(eventName)) {
                        label = purchaseLabel;
                    }
                    if (label != null) {
                        // The revenue is sent as its String.valueOf text, so 4.99 becomes "4.99"
                        // and 5 becomes "5.0", together with the currency.
                        AdWordsConversionReporter.reportWithConversionId(
                                SdkRuntime.getInstance().getContext(),
                                conversionId, label, String.valueOf(revenue), currency, true);
                    }
                }
                if ((flag & FLAG_REMARKETING) == FLAG_REMARKETING) {
                    Map<String, Object> remarketingMap = new HashMap<>();
                    remarketingMap.put("action_type", eventName);
                    // value and currency are put before the params mapping, so a params name equal
                    // to value or currency replaces them.
                    remarketingMap.put("value", String.valueOf(revenue));
                    remarketingMap.put("currency", currency);
                    if (eventConfig.has("params")) {
                        JSONArray paramsArray = eventConfig.optJSONArray("params");
                        if (paramsArray != null && paramsArray.length() > 0
                                && params != null && params.size() > 0) {
                            int index = 0;
                            // Uses the same positional renaming as report.
                            for (String key : params.keySet()) {
                                if (!TextUtils.isEmpty(key)) {
                                    String value = params.get(key);
                                    if (index < paramsArray.length() && !TextUtils.isEmpty(value)) {
                                        remarketingMap.put(paramsArray.optString(index, key), value);
                                    } else if (index >= paramsArray.length()) {
                                        break;
                                    }
                                }
                                index++;
                            }
                        }
                    }
                    AdWordsRemarketingReporter.reportWithConversionId(SdkRuntime.getInstance().getContext(),
                            conversionId, remarketingMap);
                }
            }
        }
    }

    @Override
    public void reportResume(Bundle params) {
        // Nothing happens on resume without a conversion id.
        if (!TextUtils.isEmpty(conversionId)) {
            AdWordsAutomatedUsageReporter.enableAutomatedUsageReporting(SdkRuntime.getInstance().getContext(),
                    conversionId);
            // The intent is read from the bundle's "intent" parcelable, and its data URI is
            // registered as the referrer.
            if (params != null && params.containsKey("intent")) {
                Intent intent = params.getParcelable("intent");
                AdWordsConversionReporter.registerReferrer(SdkRuntime.getInstance().getContext(),
                        intent.getData());
            }
            // The launch conversion is repeatable, so one is sent on each resume that has a launch
            // label.
            if (!TextUtils.isEmpty(launchLabel)) {
                AdWordsConversionReporter.reportWithConversionId(SdkRuntime.getInstance().getContext(),
                        conversionId, launchLabel, "0.00", true);
            }
        }
    }
}
