/*
 * Parses trimmed text as an Integer; non-numeric or out-of-range text throws
 * NumberFormatException.
 */
package sh.lilith.lilithchat.lib.command.converter;

/** Converts command arguments to int values. */
public class IntConverter implements Converter {
    @Override
    public Object convert(String value) {
        return Integer.valueOf(value.trim());
    }
}
