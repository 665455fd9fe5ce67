/*
 * Yields true for "true" in any letter case or for "1", after trimming; every other text gives
 * false.
 */
package sh.lilith.lilithchat.lib.command.converter;

/** Converts command arguments to boolean values. */
public class BooleanConverter implements Converter {
    @Override
    public Object convert(String value) {
        return Boolean.valueOf(value.trim()) || "1".equals(value.trim());
    }
}
