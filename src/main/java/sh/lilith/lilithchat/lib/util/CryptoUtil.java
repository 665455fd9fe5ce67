/*
 * Both methods encode the text as UTF-8, digest it, and return lower-case hex. MD5 gives 32
 * characters and SHA-1 gives 40.
 */
package sh.lilith.lilithchat.lib.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Hex digests: MD5 for cache keys, SHA-1 for request signatures. */
public final class CryptoUtil {
    private CryptoUtil() {
    }

    public static String md5(String text) {
        return digest("MD5", text);
    }

    public static String sign(String text) {
        return digest("SHA-1", text);
    }

    private static String digest(String algorithm, String text) {
        try {
            // A null text is digested as the four characters "null".
            byte[] d = MessageDigest.getInstance(algorithm).digest(String.valueOf(text).getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d) {
                // The masks undo sign extension. For example, byte 0xAB (-85) shifted right by 4
                // is -6, and masking with 0xF turns that into 0xA, which prints as "a".
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // The unchecked exception stands in for NoSuchAlgorithmException, which is a checked
            // exception.
            throw new IllegalStateException(e);
        }
    }
}
