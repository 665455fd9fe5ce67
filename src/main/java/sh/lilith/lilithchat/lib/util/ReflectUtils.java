/*
 * Reads a public static int constant by name, or -1 on failure.
 */
package sh.lilith.lilithchat.lib.util;

/** Reads static fields by name. */
public final class ReflectUtils {
    private ReflectUtils() {
    }

    /** The static int field's value, or -1 when the class has no such field. */
    public static int getIntField(Class<?> cls, String name) {
        try {
            // getField finds only public fields, inherited ones included. A field that is not
            // static or not int also ends in the catch and returns -1, and so does a field whose
            // value really is -1.
            return cls.getField(name).getInt(null);
        } catch (Exception e) {
            return -1;
        }
    }
}
