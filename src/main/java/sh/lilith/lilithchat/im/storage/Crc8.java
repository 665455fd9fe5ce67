/*
 * Table-driven CRC-8 shared as one singleton. The 256-entry table is built once in the
 * constructor, and compute then needs one lookup per byte.
 */
package sh.lilith.lilithchat.im.storage;

/** CRC-8 (polynomial 0x07, initial value 0) over the first len bytes of a buffer. */
public final class Crc8 {
    private static final Crc8 INSTANCE = new Crc8();
    private final byte[] table = new byte[256];

    private Crc8() {
        for (int i = 0; i < 256; i++) {
            int c = i;
            for (int b = 0; b < 8; b++) {
                // Shifts one bit at a time and folds in 0x07 when the top bit falls out; the &
                // 0xFF keeps c within a byte.
                c = (c & 0x80) != 0 ? ((c << 1) ^ 0x07) & 0xFF : (c << 1) & 0xFF;
            }
            table[i] = (byte) c;
        }
    }

    public static Crc8 getInstance() {
        return INSTANCE;
    }

    public byte compute(byte[] data, int len) {
        int crc = 0;
        for (int i = 0; i < len; i++) {
            // The & 0xFF on the index turns the signed byte into 0–255. A len above data.length
            // throws.
            crc = table[(crc ^ data[i]) & 0xFF] & 0xFF;
        }
        return (byte) crc;
    }
}
