/*
 * Picks an app locale from a language and region, stores both in default shared preferences, and
 * returns a Context whose resources use that locale. wrap and wrapWithLanguage fill in missing
 * values from the stored choice or the device default, then go through wrapWithLocale, which saves
 * first and then chooses a path by API level. From Android O a new configuration context is
 * created. Below O the existing resources are updated in place and the same context is returned.
 * Both paths also replace the JVM default Locale.
 */
package sh.lilith.lilithchat.common.locale;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Locale;

public class LocaleHelper {
    public static Context wrap(Context context) {
        // The device default language is used only if no language was stored earlier.
        String language = getSavedLanguage(context, Locale.getDefault().getLanguage());
        return wrapWithLanguage(context, language);
    }

    public static Context wrapWithLanguage(Context context, String language) {
        // The passed language wins; a previously saved language is used only when none is passed.
        language = language != null ? language : getSavedLanguage(context, null);
        // The region always comes from storage, falling back to the default country.
        String region = getSavedRegion(context, Locale.getDefault().getCountry());
        return wrapWithLocale(context, language, region);
    }

    /**
     * Reads without saving; the region can be empty when neither storage nor the default country
     * supplies one, which gives a language-only locale.
     */
    public static Locale getSavedLocale(Context context) {
        String language = getSavedLanguage(context, Locale.getDefault().getLanguage());
        String region = getSavedRegion(context, Locale.getDefault().getCountry());
        Locale locale = new Locale(language, region);
        return locale;
    }

    public static Context wrapWithLocale(Context context, String language, String region) {
        // Saving first means the next wrap call restores this same choice.
        saveLocale(context, language, region);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return createContextForLocale(context, language, region);
        } else {
            return updateResourcesLocale(context, language, region);
        }
    }

    private static String getSavedLanguage(Context context, String currentLanguage) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("Locale.Helper.Selected.Language", currentLanguage);
    }

    private static String getSavedRegion(Context context, String currentRegion) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("Locale.Helper.Selected.Region", currentRegion);
    }

    private static void saveLocale(Context context, String language, String region) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("Locale.Helper.Selected.Language", language);
        // The old region is cleared before writing, so an empty or null region removes any stored
        // one; for example ("en", "") leaves only the language stored.
        editor.remove("Locale.Helper.Selected.Region");
        if (region != null && region.length() > 0) {
            editor.putString("Locale.Helper.Selected.Region", region);
        }
        editor.apply();
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static Context createContextForLocale(Context context, String language, String region) {
        Locale locale = null;
        if (region != null && region.length() > 0) {
            locale = new Locale(language, region);
        } else {
            locale = new Locale(language);
        }
        // Changing the JVM default also changes what later fallbacks to Locale.getDefault()
        // return.
        Locale.setDefault(locale);

        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        config.setLocale(locale);
        config.setLayoutDirection(locale);

        // The returned context carries the new locale for resource lookups.
        return context.createConfigurationContext(config);
    }

    private static Context updateResourcesLocale(Context context, String language, String region) {
        Locale locale = null;
        if (region != null && region.length() > 0) {
            locale = new Locale(language, region);
        } else {
            locale = new Locale(language);
        }
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;

        // Layout direction needs API 17, so older devices get only the locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLayoutDirection(locale);
        }

        // updateConfiguration changes the shared resources in place, which is why the original
        // context can be returned.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        return context;
    }
}
