/*
 * Mutable holder with public fields and no checks, filled in field by field by its users.
 */
package sh.lilith.lilithchat.im.storage;

/** Where a record lies in its ChatMessageFile: offset, length, CRC-8, flags and the message key. */
public class RecordIndex {
    public long offset;
    public int length;
    public byte crc;
    public long flags;
    public MessageKey key;
}
