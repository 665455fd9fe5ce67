/*
 * Provides stream helpers and fixed-width reads from byte arrays. Multi-byte values are
 * little-endian, and no method checks bounds.
 */
package sh.lilith.lilithchat.lib.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/** Stream helpers and little-endian reads from byte buffers. */
public final class IoUtils {
    private IoUtils() {
    }

    /**
     * Swallows IOException from close, so it can be used in finally blocks without hiding the
     * first error.
     */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Copies all of in to out; false on an IO error. */
    public static boolean copy(InputStream in, OutputStream out) {
        byte[] buf = new byte[8192];
        try {
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static int readUInt8(byte[] buf, int pos) {
        return buf[pos] & 0xFF;
    }

    public static int readUInt16(byte[] buf, int pos) {
        // The low byte comes first. For example, bytes 0x34 0x12 give 0x1234.
        return (buf[pos] & 0xFF) | (buf[pos + 1] & 0xFF) << 8;
    }

    public static long readInt64(byte[] buf, int pos) {
        long v = 0;
        // Starts from the most significant byte at pos + 7 and shifts each lower byte in. Bytes 01
        // 00 00 00 00 00 00 00 give 1.
        for (int i = 7; i >= 0; i--) {
            v = (v << 8) | (buf[pos + i] & 0xFF);
        }
        return v;
    }

    /** length bytes from pos as UTF-8. */
    public static String readString(byte[] buf, int pos, int length) {
        return new String(buf, pos, length, Charset.forName("UTF-8"));
    }
}
