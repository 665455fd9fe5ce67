/*
 * Looks up a system property through reflection on the platform's SystemProperties class, so any
 * lookup or invocation failure becomes null rather than an exception.
 */
package sh.lilith.lilithchat.lib.util;

/** Reads Android system properties (android.os.SystemProperties) by name; null when unavailable. */
public final class SystemPropertyUtil {
    private SystemPropertyUtil() {
    }

    public static String get(String name) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            String value = (String) c.getMethod("get", String.class).invoke(null, name);
            // An empty value counts as unset and also yields null.
            return value == null || value.length() == 0 ? null : value;
        } catch (Exception e) {
            return null;
        }
    }
}
