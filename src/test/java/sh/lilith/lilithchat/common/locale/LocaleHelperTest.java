/*
 * Checks that the locale helper wraps a context in a chosen locale and saves it. Later wraps with
 * no locale, or with only a language, reuse the saved parts. The JVM default locale is captured
 * when the test instance is made and restored after each test.
 */
package sh.lilith.lilithchat.common.locale;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocaleHelperTest {
    private final Locale defaultLocale = Locale.getDefault();

    @After
    public void restoreDefault() {
        Locale.setDefault(defaultLocale);
    }

    private static Locale localeOf(Context context) {
        // The wrapped context's first configured locale is the one the helper applied.
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    @Test
    public void savedLocaleIsAppliedToLaterWraps() {
        Context app = RuntimeEnvironment.getApplication();
        Context wrapped = LocaleHelper.wrapWithLocale(app, "fr", "CA");
        assertEquals(new Locale("fr", "CA"), localeOf(wrapped));
        assertEquals(new Locale("fr", "CA"), LocaleHelper.getSavedLocale(app));

        // a passed language replaces the saved one, and the saved region stays
        assertEquals(new Locale("de", "CA"), localeOf(LocaleHelper.wrapWithLanguage(app, "de")));
        // wrap with no arguments gives de_CA, so the language passed to wrapWithLanguage was saved
        // as well.
        assertEquals(new Locale("de", "CA"), localeOf(LocaleHelper.wrap(app)));
    }

    @Test
    public void emptyRegionClearsTheSavedRegion() {
        Context app = RuntimeEnvironment.getApplication();
        LocaleHelper.wrapWithLocale(app, "pt", "BR");
        Context wrapped = LocaleHelper.wrapWithLocale(app, "ja", "");
        // An empty region gives a locale with no country, and the earlier saved region BR is
        // dropped.
        assertEquals(new Locale("ja"), localeOf(wrapped));
        assertEquals(new Locale("ja"), LocaleHelper.getSavedLocale(app));
    }
}
