/*
 * The router passes only non-null text; a thrown runtime exception rejects the value.
 */
package sh.lilith.lilithchat.lib.command.converter;

/** Turns a command argument's text into the parameter's type. */
public interface Converter {
    Object convert(String value);
}
