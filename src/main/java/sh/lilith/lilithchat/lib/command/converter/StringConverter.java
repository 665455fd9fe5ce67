/*
 * Passes the text through unchanged, without the trimming the numeric converters apply.
 */
package sh.lilith.lilithchat.lib.command.converter;

/** Converts command arguments to string values. */
public class StringConverter implements Converter {
    @Override
    public Object convert(String value) {
        return value;
    }
}
