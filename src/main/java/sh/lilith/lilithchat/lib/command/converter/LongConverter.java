/*
 * Parses trimmed text as a Long; non-numeric or out-of-range text throws NumberFormatException.
 */
package sh.lilith.lilithchat.lib.command.converter;

/** Converts command arguments to long values. */
public class LongConverter implements Converter {
    @Override
    public Object convert(String value) {
        return Long.valueOf(value.trim());
    }
}
