/*
 * Exposes ByteArrayOutputStream's protected buf. A later write that grows the buffer replaces the
 * array, so a previously returned reference no longer sees new bytes.
 */
package sh.lilith.lilithchat.lib.util;

import java.io.ByteArrayOutputStream;

/** A growable byte buffer whose backing array can be read without a copy. */
public class ByteArrayStream extends ByteArrayOutputStream {
    public ByteArrayStream(int size) {
        super(size);
    }

    /** The backing array; only the first size() bytes are valid. */
    public byte[] getBuffer() {
        return buf;
    }
}
