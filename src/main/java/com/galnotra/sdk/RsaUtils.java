package com.galnotra.sdk;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.regex.Pattern;

// 从raw资源加载key内容(文件能用BufferedReader读)
public final class RsaUtils {
    // 从raw资源加载key字符串，key_id为raw资源id
    public final static String loadKeyFromRaw(Context ctx, int key_id) {
        // Resource ids are positive, so 0 or a negative id is treated as "no key".
        if (ctx == null || key_id <= 0) {
            return null;
        }

        BufferedReader reader = null;

        try {
            StringBuilder sb = new StringBuilder("");
            // The header and footer patterns accept PEM lines such as "-----BEGIN PUBLIC KEY-----"
            // and also variants with spaces or commas in the label.
            Pattern header_matcher = Pattern.compile("-+\\s*BEGIN[\\s,\\w]+KEY\\s*-+");
            Pattern footer_matcher = Pattern.compile("-+\\s*END[\\s,\\w]+KEY\\s*-+");

            InputStream is = ctx.getResources().openRawResource(key_id);
            reader = new BufferedReader(new InputStreamReader(is));

            String line;
            while ((line = reader.readLine()) != null) {
                if (header_matcher.matcher(line).matches()) {
                    continue;
                }

                // Reading stops at the footer, so anything after the first key block is ignored.
                if (footer_matcher.matcher(line).matches()) {
                    break;
                }

                // Lines are trimmed and joined with no separator, which leaves one Base64 string
                // for the decode calls in this class.
                sb.append(line.trim());
            }

            // A file with no header still returns all of its trimmed lines, and an empty file
            // returns an empty string.
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * The public key must be Base64 of an X.509 SubjectPublicKeyInfo block, and the signature must
     * be Base64 of a SHA1withRSA signature over the UTF-8 bytes of the text.
     */
    public static boolean verifySignature(String text, String pubKey, String sign) {
        if (text == null || pubKey == null || sign == null)
            return false;
        try {
            byte[] keyBytes = Base64.decode(pubKey, Base64.DEFAULT);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey key = keyFactory.generatePublic(keySpec);
            Signature signature = Signature.getInstance("SHA1WithRSA");
            signature.initVerify(key);
            signature.update(text.getBytes("utf-8"));
            // A malformed key or Base64 input throws and ends in false, the same result as a
            // signature that does not match.
            return signature.verify(Base64.decode(sign, Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The private key must be Base64 PKCS#8. The result is Base64 with DEFAULT flags, so it
     * includes line breaks. Returns null when signing fails.
     */
    public final static String sign(String text, String priKey) {
        if (text == null || priKey == null) {
            return null;
        }

        String result = null;

        try {
            byte[] decoded = Base64.decode(priKey, Base64.DEFAULT);

            PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(decoded);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");

            Signature signature = Signature.getInstance("SHA1WithRSA");
            PrivateKey privateKey = keyFactory.generatePrivate(pkcs8EncodedKeySpec);
            signature.initSign(privateKey);
            signature.update(text.getBytes("utf-8"));
            // Base64.DEFAULT wraps the output at 76 characters and ends it with a newline, so
            // callers comparing strings must allow for that.
            result = new String(Base64.encode(signature.sign(), Base64.DEFAULT), "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }
}
