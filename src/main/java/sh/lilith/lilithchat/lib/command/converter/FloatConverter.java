/*
 * Parses trimmed text as a Float; unparsable text throws NumberFormatException, failing the
 * command.
 */
package sh.lilith.lilithchat.lib.command.converter;

/** Converts command arguments to float values. */
public class FloatConverter implements Converter {
    @Override
    public Object convert(String value) {
        return Float.valueOf(value.trim());
    }
}
