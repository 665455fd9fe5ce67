/*
 * Static helpers that turn text into the hex form of its MD5 digest; hash is only another name for
 * digest, and a null input gives null rather than throwing.
 */
package com.galnotra.sdk;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Password digest sent instead of the password: the MD5 of the UTF-8 text as 32 lower-case hex
 * digits. Callers pass the password with the "PassHandler" suffix.
 */
public final class CryptoUtils {

    private CryptoUtils() {
    }

    public static String digest(String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] bytes = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // Each byte gives two hex digits, high nibble first; masking with 0xf drops the
                // sign bits a negative byte brings, so byte 0xAB gives "ab" rather than a minus
                // sign.
                builder.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The same digest under the name the register request uses.
     */
    public static String hash(String text) {
        return digest(text);
    }
}
